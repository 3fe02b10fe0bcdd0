/*
 * An RMI-exported object that fronts the plugins the holder returns for iParamAccessor. Start
 * stores the holder, fetches iSysStat and passes any lookup failure to systemExit.exit, then runs
 * loadPlugins. loadPlugins wraps each accessor and flattens all their parameter keys into one
 * array. Each key-based call goes to the first wrapped plugin whose module prefix, the text before
 * the first dot of its first key, matches the key's prefix. Save, needRestart and needSave visit
 * every wrapped plugin. Start must run before any call other than getParameterKeys, because
 * paramablePlugins stays null until loadPlugins first runs.
 */
package Main.Remote.ParamModification.Module;

import Main.Classes.Util.systemExit;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iSysStat;
import Main.Remote.ParamModification.Common.client.SendableParameter;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

import org.apache.log4j.Logger;

// this plugin will be remoted and accessed by the rest of world
// and will get the information from all other plugins by InterfaceByName communication
public class ParamEditor extends UnicastRemoteObject implements iParamEditor
{
	private static final Logger Log4 = Logger.getLogger(ParamEditor.class);
	private static final long serialVersionUID = 1L;
	/**
	 * The UnicastRemoteObject constructor exports the object so it can take remote calls once
	 * bound; being protected, it is built within this package, as ParamEditorStarter does.
	 */
	protected ParamEditor() throws RemoteException {
		super();
	}

	iPluginHolder pluginHolder = null;
	iSysStat Stat = null;
	
	/**
	 * Keys are cached when the wrapper is built, so keys an accessor adds later show up only after
	 * the next loadPlugins.
	 */
	private class paramablePlugin{ // wraps one plugin accessible via iParamAccessor
		private iParamAccessor plugPtr = null;
		private String[] allParameters = null;
		private String moduleName = null;
		
		/**
		 * A first key such as "Net.port" gives the module name "Net", a key without a dot is taken
		 * whole, and an accessor with no keys is named "Unknown"; getParameterKeys(null) must not
		 * return null.
		 */
		public paramablePlugin(Object ptr)
		{
			plugPtr = (iParamAccessor) ptr;
			allParameters = plugPtr.getParameterKeys(null);
			if (allParameters.length > 0){
				String parts[] = allParameters[0].split("\\.");
				moduleName = parts[0];
			}else moduleName = "Unknown";
		}
		
		/**
		 * Only the part of key before the first dot is compared, so an accessor whose keys span
		 * several prefixes is matched only by the prefix of its first key.
		 */
		public boolean isOurs(String key)
		{
			String parts[] = key.split("\\.");
			if (moduleName.compareTo(parts[0]) == 0)
				return true;
			else return false;
		}
		
		public String[] getParamNames()
		{
			return allParameters;
		}
		
		public iParamAccessor getPlugPtr()
		{
			return plugPtr;
		}
	}
	
	public void Start(iPluginHolder ph)
	{
		pluginHolder = ph;
		try{
			Stat = (iSysStat) pluginHolder.GetFirstObjByInterface("iSysStat",getShortName());
		}catch(Exception e){
			systemExit.exit("Cannot get access to base services in RMI entrance class", e);
		}
		
		loadPlugins();
	}
	
	volatile ArrayList<paramablePlugin> paramablePlugins = null;
	volatile String[] allParamNames = null;
	/**
	 * Works in two passes: first it counts all keys to size the array, then copies them in plugin
	 * order. Plugins with 2 and 3 keys give a 5-slot array, with the first plugin's keys in slots
	 * 0 and 1.
	 */
	private void loadPlugins()
	{
		ArrayList<paramablePlugin> newPlugins = new ArrayList<paramablePlugin>();
		ArrayList<Object> alO = pluginHolder.GetObjByInterfaceEx("iParamAccessor",getShortName());
		for (int i = 0; i < alO.size(); i++) 
			newPlugins.add(new paramablePlugin(alO.get(i)));
		// now we need to get a list of all parameter names in all plugins and save them as one array
		int allStrCnt = 0;
		for (int i = 0; i < newPlugins.size(); i++) 
			allStrCnt += newPlugins.get(i).getParamNames().length;
		String[] newNames = new String[allStrCnt];
		int allStrIndex = 0;
		for (int i = 0; i < newPlugins.size(); i++) 
		{
			String[] paramNames = newPlugins.get(i).getParamNames();
			for (int j = 0; j < paramNames.length; j++) 
				newNames[allStrIndex++] = paramNames[j];
		}
		// Each field is swapped whole only after it is fully built, so a concurrent caller never
		// walks a half-filled list.
		paramablePlugins = newPlugins;
		allParamNames = newNames;
		
	}
	
	/**
	 * Sent as the caller name on every holder lookup.
	 */
	public String getShortName() {		
		return "Param Editor RMI host";
	}

	@Override
	public String[] getParameterKeys(String s) throws RemoteException {
		Log4.debug("getParameterKeys");
		loadPlugins();
		return allParamNames;
	}

	@Override
	public SendableParameter[] getParametersForKey(String seq)
			throws RemoteException {
		Log4.debug("Requested Parameter for key - " + seq);
		for (int i = 0; i < paramablePlugins.size(); i++) 
			if (paramablePlugins.get(i).isOurs(seq))
				return paramablePlugins.get(i).getPlugPtr().getParametersForKey(seq);
		return null;
	}

	@Override
	public String setParameter(String seq, String newVal)
			throws RemoteException {
		Log4.debug("Pass string parameter to plug-in" + seq + " value = " + newVal);
		for (int i = 0; i < paramablePlugins.size(); i++) 
			if (paramablePlugins.get(i).isOurs(seq))
				return paramablePlugins.get(i).getPlugPtr().setParameter(seq,newVal);		
		return "Incorrect parameter name";
	}

	@Override
	public String setParameter(String seq, int newVal)
			throws RemoteException {
		Log4.debug("Pass integer parameter to plug-in" + seq + " value = " + newVal);
		for (int i = 0; i < paramablePlugins.size(); i++) 
			if (paramablePlugins.get(i).isOurs(seq))
				return paramablePlugins.get(i).getPlugPtr().setParameter(seq,newVal);		
		return "Incorrect parameter name";
	}

	@Override
	public String setParameter(String seq, boolean newVal)
			throws RemoteException {
		Log4.debug("Pass boolean parameter to plug-in" + seq + " value = " + newVal);
		for (int i = 0; i < paramablePlugins.size(); i++) 
			if (paramablePlugins.get(i).isOurs(seq))
				return paramablePlugins.get(i).getPlugPtr().setParameter(seq,newVal);		
		return "Incorrect parameter name";
	}

	@Override
	public String Save() throws RemoteException {
		Log4.debug("Save parameters to file");
		try
		{
			// all paramPlugins save their part of parameters
			for (int i = 0; i < paramablePlugins.size(); i++) 
				if (paramablePlugins.get(i).getPlugPtr().needSave())
					paramablePlugins.get(i).getPlugPtr().Save();
			return "Parameters saved";
		}catch(Exception ee)
		{
			Log4.error("Parameters were not saved",ee);
			return "Parameters were not saved. " + ee.getMessage();
		}
	}

	@Override
	public boolean needRestart() throws RemoteException {
		for (int i = 0; i < paramablePlugins.size(); i++) 
			if (paramablePlugins.get(i).getPlugPtr().needRestart())
				return true;
		return false;
	}

	@Override
	public boolean needSave() throws RemoteException {
		for (int i = 0; i < paramablePlugins.size(); i++) 
			if (paramablePlugins.get(i).getPlugPtr().needSave())
				return true;
		return false;
	} 

}
