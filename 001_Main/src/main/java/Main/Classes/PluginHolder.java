/*
 * A concrete holder that registers itself as the instance returned by getPluginHolder, starts six
 * built-in system modules, then loads the plugins listed in the ini file. Start runs
 * AddHighPriorityPlugin before StartLoading, so the base modules are already running when the
 * plugin list is read. Restart stops everything, reconfigures the log4j file location, then runs
 * Start again, which re-adds the base modules to the shared list that Stop cleared.
 */
package Main.Classes;

import JPlatform.Loader;

import Main.Classes.Util.systemExit;
import Main.Interfaces.iPlugin;

public class PluginHolder extends PluginHolderBase {

  public PluginHolder() {
    // The pointer is static, so the most recently constructed holder is the one getPluginHolder
    // returns.
    uniquePluginHolderPointer = this; // returned by getPluginHolder()
  }

  protected ParamStoragePluginProp paramStoragePluginProp
          = new ParamStoragePluginProp();
  SysStat sysStat = new SysStat();
  ProcessIN processIn = new ProcessIN();

  ProtocolHolder protocolHolder = new ProtocolHolder();
  StateManager stateManager = new StateManager();

  public void AddHighPriorityPlugin() throws Exception {
    super.allPlugins.add(paramStoragePluginProp);
    super.allPlugins.add(licenseStoragePlugins);
    super.allPlugins.add(sysStat);
    super.allPlugins.add(processIn);
    super.allPlugins.add(protocolHolder);
    super.allPlugins.add(stateManager);
    System.out.println("Starting base system modules:");
    super.Start(this);
    // Priorities 1 to 99 are visited in ascending order, so lower numbers start first. A plugin
    // whose priority falls outside that range is never started here. Plugins already marked
    // started are skipped, and setStarted(true) keeps later passes from starting one twice.
    for (int i = 1; i < 100; i++) {

      for (iPlugin plugin : super.allPlugins) {
        if (plugin == null) {
          continue;
        }
        if (plugin.getPriority() == i) {
          if (plugin.isStarted()) {
            continue;
          }

          String tmp = plugin.toString();
          tmp = tmp.substring(0, tmp.indexOf('@'));
          plugin.Start(this);
          plugin.setStarted(true);
        }
      }
    }
    licenseStoragePlugins.setListClear(false);
  }

  @Override
  public void Start() {
    try {
      AddHighPriorityPlugin();
      StartLoading();
    } catch (Exception e) {
      systemExit.exit("Application could not be started", e);
      e.printStackTrace();
    }
  }

  @Override
  public void Restart() {
    Stop();
    Loader.configureLog4jFileLocation();
    Start();
  }

  @Override
  public String getDescription() {
    return "Plugin Holder";
  }

  @Override
  public int getPriority() {
    return 1;
  }

  @Override
  public String getShortName() {
    return "PluginHolder";
  }

  public void addPlugin(iPlugin plugin) {
    super.allPlugins.add(plugin);
  }

} //class
