/*
 * Keeps one static list of plugin objects that all holders share. Class names from the ini
 * "pluginlist" section are instantiated through a licensing factory, and licensed ones are added
 * to the list. Plugins are started in ascending priority and stopped in descending priority. Other
 * modules find plugins by simple interface name through the GetObjByInterface methods, which scan
 * the same list. Stop clears the list, so a restart rebuilds it from scratch.
 */
package Main.Classes;

import Main.Classes.Util.CommonTimer;
import Main.Classes.Util.systemExit;
import Main.Interfaces.iPlugin;
import Main.Interfaces.iPluginHolder;

import com.evvonix.licensing.LicensingObjectFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public abstract class PluginHolderBase extends BasePlugin implements iPluginHolder {
  /**
   * Static but assigned only in the constructor, so a holder must be constructed before any method
   * here logs.
   */
  private static Logger Log4;
  /**
   * Static, so every holder instance shares it; it holds both the base modules added by
   * PluginHolder and the plugins loaded from the ini file.
   */
  protected static LinkedList<iPlugin> allPlugins = new LinkedList<>();
  LinkedList<String> pluginNames;
  /**
   * Static: setStartArguments on any instance changes what every instance returns.
   */
  static String[] startArguments = null;

  public void setStartArguments(String[] args) {
    startArguments = args;
  }

  @Override
  public String[] getStartArguments() {
    return startArguments;
  }
  protected LicenseStorageAndValidator licenseStoragePlugins
          = new LicenseStorageAndValidator();
  /**
   * Null until a PluginHolder is constructed.
   */
  protected static iPluginHolder uniquePluginHolderPointer = null;

  public synchronized void StartLoading() throws Exception {
    // Each row is a key and a value. Only the value at index 1 is used as a class name; the key
    // only goes to the log. For example, the row {"a","pkg.Cls"} loads pkg.Cls.
    String[][] plugs = getParam().getKeysAndValues("pluginlist");
    if (plugs == null) {
      systemExit.exit("Plug-in list is empty. Probably ini file is incorrect.");
    }
    Log4.debug("Reading plugin list from ini file");
    // A fresh list on each call, so names from an earlier load are dropped.
    pluginNames = new LinkedList<>();
    for (int i = 0; i < plugs.length; i++) {
      pluginNames.add(plugs[i][1]);
      Log4.debug("Loading plugins: " + plugs[i][0] + " -->" + plugs[i][1]);
    }
    LoadPlugins();
    StartPlugins();
  }

  /**
   * For each plugin, walks its class and every superclass and compares the simple name of each
   * directly declared interface with interfaceName. The simple name is the text after the last
   * dot, so "interface a.b.iFoo" gives "iFoo". Interfaces that are only inherited through other
   * interfaces are not matched. With onlyTheFirst set, returns a one-element list on the first
   * hit; otherwise returns all hits in list order, or an empty list.
   */
  public synchronized ArrayList<Object> GetObjByInterfaceWorker(String interfaceName,
          String whoIsAsking, boolean onlyTheFirst) {
    if (Log4.isTraceEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("Module [").append(whoIsAsking).append("] requested ");
      if (onlyTheFirst) {
        sb.append("first object");
      } else {
        sb.append("all objects");
      }
      sb.append(", which implements [").append(interfaceName).append("] interface");
      Log4.trace(sb);
    }

    ArrayList<Object> returnArray = new ArrayList<Object>();

    for (Object objectForSearch : allPlugins) {
      Class<?> classForCurrentObject = objectForSearch.getClass();

      while (classForCurrentObject != null) {
        Class[] arrayOfInterfaces = classForCurrentObject.getInterfaces();
        for (Class<?> oneOfInterfaces : arrayOfInterfaces) {
          String foundNameOfAnInterface = oneOfInterfaces.toString();
          int indexOfLastDot = foundNameOfAnInterface.lastIndexOf(".");
          foundNameOfAnInterface = foundNameOfAnInterface.substring(indexOfLastDot + 1);
          // Objects are scanned one at a time, so if the current object was already added it is
          // the last element. This check stops it being added again when a superclass also
          // declares the interface.
          if (foundNameOfAnInterface.equals(interfaceName) && (returnArray.isEmpty()
                  || returnArray.get(returnArray.size() - 1) != objectForSearch)) {
            returnArray.add(objectForSearch);
            if (onlyTheFirst) {
              if (Log4.isTraceEnabled()) {
                Log4.trace("Module [" + ((iPlugin) objectForSearch).getShortName() + "] interface found");
              }
              return returnArray;
            }
          }
        }
        classForCurrentObject = classForCurrentObject.getSuperclass();
      }
    }
    if (Log4.isTraceEnabled()) {
      if (returnArray.size() == 0) {
        Log4.trace("Noting found");
      } else {
        Log4.trace("Some objects found. Count - " + returnArray.size());
      }
    }
    return returnArray;
  }

  @Override
  public synchronized ArrayList<Object> GetObjByInterfaceEx(String interfaceName, String whoIsAsking) {
    // Returns an empty list when nothing matches, instead of exiting.
    return GetObjByInterfaceWorker(interfaceName, whoIsAsking, false);
  }

  @Override
  public synchronized ArrayList<Object> GetObjByInterface(String m_intname, String whoIsAsking) {
    ArrayList<Object> returnArray = GetObjByInterfaceWorker(m_intname, whoIsAsking, false);
    // An empty result counts as a configuration error: it is logged as fatal and systemExit.exit
    // is called.
    if (returnArray.size() == 0) {
      Log4.fatal(composeSearchFileMessage(m_intname, whoIsAsking, true).toString());
      systemExit.exit();
    }
    return returnArray;
  }

  private StringBuilder composeSearchFileMessage(String m_intname, String whoIsAsking, boolean fatal) {
    StringBuilder sb = new StringBuilder();
    sb.append("System Configuration Error. Module [").append(whoIsAsking).
            append("] requested anyone, who implements interface [")
            .append(m_intname).append("] but no object found.");
    if (fatal)
      sb.append("Please check ini file - program cannot continue.");
    return sb;
  }

  /**
   * Each name is created with Class.forName(name).newInstance(), wrapped by LicensingObjectFactory
   * as an iPlugin checked against licenseStoragePlugins, and added to allPlugins only if
   * isLicensed accepts it. An empty name, a missing class, a failed instantiation or access, or a
   * class that is not an iPlugin is logged and skipped, so the remaining names still load.
   */
  private void LoadPlugins() {
    Log4.debug("Instantinating plugins listed in ini file");
    if (!licenseStoragePlugins.isLicenseExists()) {
      Log4.debug("You have no licenses. Only base plugins will be loaded.");
    }
    for (String name : pluginNames) {
      try {
        if (name.length() == 0) {
          Log4.error("Error in parameter file - one of plug-ins is incorrectly written");
          continue;
        }

        LicensingObjectFactory factory = new LicensingObjectFactory();

        iPlugin iplg = (iPlugin) factory.get(Class.forName(name).newInstance(),
                iPlugin.class, licenseStoragePlugins);

        if (licenseStoragePlugins.isLicensed(iplg)) {
          allPlugins.add(iplg);
          Log4.debug("Plug-in " + name + " loaded");
        } else {
          Log4.debug("Plug-in " + name + " not loaded");
        }
      } catch (ClassNotFoundException exception) {
        Log4.error("Can't load class " + name + ". Ignoring it");
        Log4.debug("Exception", exception);
      } catch (InstantiationException exception) {
        Log4.error("Can't Instantinate class " + name + ". Ignoring it.");
        Log4.debug("Exception", exception);
      } catch (IllegalAccessException exception) {
        Log4.error("Bad plugin class " + name + ". Ignoring it.");
        Log4.debug("Exception", exception);
      } catch (ClassCastException exception) {
        System.out.println("Class is not a Plugin " + name + ". Ignoring it.");
        Log4.error("Class is not a Plugin " + name + ". Ignoring it.");
        Log4.debug("Exception", exception);
      }
    }
  }

  private synchronized void StartPlugins() throws Exception {
    Log4.info("Starting all plugins");

    // Same ascending pass over priorities 1 to 99 as in PluginHolder, but a plugin that is already
    // started is stopped and started again. The base modules started earlier are therefore
    // restarted here with this holder.
    for (int i = 1; i < 100; i++) {
      for (iPlugin plugin : allPlugins) {
        if (plugin.getPriority() == i) {
          String foundName = plugin.toString();
          int indexOf = foundName.lastIndexOf(".");
          foundName = foundName.substring(indexOf + 1);
          // Reduces "pkg.Name@1a2b" to "Name". A toString without '@' makes indexOf return -1, and
          // substring then throws StringIndexOutOfBoundsException.
          foundName = foundName.substring(0, foundName.indexOf('@'));
          if (plugin.isStarted()) {
            plugin.Stop();
          }
          Log4.info("Starting (" + plugin.getPriority() + ") " + foundName);
          plugin.Start(this);
          plugin.setStarted(true);
        }
      }
    }
    setStarted(true);
    //Start timer
    if (licenseStoragePlugins.isLicenseExists()) {
      Log4.debug("Start timer");
      CommonTimer ct = (CommonTimer) GetFirstObjByInterface("iCommonTimer", getShortName());
      if (ct == null) {
        Log4.info("CommonTimer object, required for housekeeping work is not instantinated. No scheduling is possible.");
      } else {
        Calendar now = Calendar.getInstance();
        ct.addDailyWork(licenseStoragePlugins, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)); // daily work at the current time of day

      }
    }
  }

  public synchronized void Start() {
    try {
      StartLoading();
    } catch (Exception e) {
      systemExit.exit("Application could not be started", e);
    }

  }

  @Override
  public synchronized void Stop() {
    // Runs from 100 down to 1, the reverse of start order. Every plugin with the current priority
    // is stopped, whether or not it is marked started.
    for (int i = 100; i > 0; i--) {
      for (iPlugin plugin : allPlugins) {
        if (plugin.getPriority() == i) {
          String foundName = plugin.toString();
          int indexOf = foundName.lastIndexOf(".");
          foundName = foundName.substring(indexOf + 1);
          foundName = foundName.substring(0, foundName.indexOf('@'));
          Log4.info("Stopping (" + plugin.getPriority() + ") " + foundName);
          plugin.Stop();
        }
      }
    }
    super.Stop();
    // The base modules are cleared as well. This class's Restart calls only StartLoading, so it
    // reloads just the ini plugins, while PluginHolder's Restart re-adds the base modules.
    allPlugins.clear();
  }

  @Override
  public void Restart() {
    Stop();
    try {
      StartLoading();
    } catch (Exception e) {
      systemExit.exit("Application could not be started", e);
    }
  }

  public static iPluginHolder getPluginHolder() {
    return uniquePluginHolderPointer;
  }

  public PluginHolderBase() {
    // Each construction assigns the same class logger to the static field again.
    Log4 = Logger.getLogger(PluginHolderBase.class);
  }

  @Override
  public synchronized Object GetFirstObjByInterface(String m_intname, String whoIsAsking) {
    // Returns the first match. If there is none, it logs a fatal error and calls systemExit.exit.
    ArrayList<Object> returnArray = GetObjByInterfaceWorker(m_intname, whoIsAsking, true);

    if (returnArray.size() < 1) {
      Log4.fatal(composeSearchFileMessage(m_intname, whoIsAsking, true).toString());
      systemExit.exit();
    }

    return returnArray.get(0);
  }

  @Override
  public synchronized Object GetFirstObjByInterfaceEx(String m_intname, String whoIsAsking) {
    // Returns null when nothing matches, logging the miss only at trace level.
    ArrayList<Object> returnArray = GetObjByInterfaceWorker(m_intname, whoIsAsking, true);
    if (returnArray.size() < 1) {
      Log4.trace(composeSearchFileMessage(m_intname, whoIsAsking, false).toString());
      return null;
    }
    return returnArray.get(0);
  }

  @Override
  public String getDescription() {
    return "Plugin Holder Base";
  }

  @Override
  public int getPriority() {
    return 1;
  }

  @Override
  public String getShortName() {
    return "PluginHolderBase";
  }
} //class
