/*
 * Plugin that starts or reuses the local RMI registry, then builds a DBView, runs its Start with
 * the same plugin holder and binds it under iDBView.rmiPath. If the registry cannot start, nothing
 * is bound. A binding failure is only logged. Stop shuts down the registry and then stops the base
 * plugin.
 */
package Main.Remote.TableView.Module;

import Main.Classes.BasePlugin;
import Main.Interfaces.iPluginHolder;
import Main.Remote.rmiRegistry.RegistryStarter;

import java.rmi.Naming;

import org.apache.log4j.Logger;

public class DBViewStarter extends BasePlugin {
	private static final Logger Log4 = Logger.getLogger(DBViewStarter.class); 

	@Override
	public int getPriority () {return 20;}
	
	@Override
	public String getShortName() {return "RMI entrance starter";}
	
	@Override
	public void Start (iPluginHolder ph) throws Exception {
		super.Start(ph);
		
		try {
            RegistryStarter.Start();
			Log4.debug("RMI registry started");
        } catch (Exception e) {
			Log4.error("Failed to start RMI registry", e);
			return;
        }

		try {
			DBView robj = new DBView ();
			robj.Start(ph);
            // rebind replaces any object already bound under that name.
            Naming.rebind(iDBView.rmiPath, robj);
			Log4.debug("RMI entrance " + iDBView.rmiPath + " registered");
		} catch (Exception e) {
			Log4.error("Failed to register RMI entrance. No remote objects/GUI will work", e);
		}
	}

	@Override
	public void Stop () {
		RegistryStarter.Stop();
		super.Stop();
	}
}
