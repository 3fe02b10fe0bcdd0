/*
 * A plugin that, after the base Start, starts the RMI registry through RegistryStarter. It then
 * builds a ParamEditor, starts it with the same holder and binds it under the name held in
 * iParamEditor.rmiPath. If the registry fails to start, the error is logged and binding is
 * skipped. A binding failure is also only logged, so neither failure leaves this Start. Stop shuts
 * the registry before the base Stop.
 */
package Main.Remote.ParamModification.Module;

import Main.Classes.BasePlugin;
import Main.Interfaces.iPluginHolder;
import Main.Remote.rmiRegistry.RegistryStarter;

import java.rmi.Naming;

import org.apache.log4j.Logger;

public class ParamEditorStarter extends BasePlugin
{
	private static final Logger Log4 = Logger.getLogger(ParamEditorStarter.class);

	@Override
	public int getPriority()
	{
		return 20;
	}

	@Override
	public String getShortName()
	{
		return	"RMI entrance starter";
	}

	@Override
	public void Start(iPluginHolder ph) throws Exception{
		super.Start(ph);
		try
		{
			RegistryStarter.Start();
			Log4.debug("RMI registry started");
		}catch(Exception e)
		{
			Log4.error("Failed to start RMI registry",e);
			return;
		}		
		try
		{
			ParamEditor robj = new ParamEditor();
			robj.Start(ph);
			// rebind replaces any object already bound under this name instead of failing.
			Naming.rebind("//localhost/paramEditor", robj); 
			Log4.debug("RMI entrance //localhost/paramEditor registered");
		}catch(Exception e)
		{
			Log4.error("Failed to register RMI entrance. No remote objects/GUI will work",e);
		}
			
	}
	
	@Override
	public void Stop() 
	{
		RegistryStarter.Stop();
		super.Stop();
	}
}
