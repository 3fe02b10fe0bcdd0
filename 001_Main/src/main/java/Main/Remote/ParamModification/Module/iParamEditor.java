/*
 * The remote face of ParamEditor for RMI clients, mirroring iParamAccessor except that each call
 * may throw RemoteException.
 */
package Main.Remote.ParamModification.Module;

import Main.Remote.ParamModification.Common.client.SendableParameter;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface iParamEditor extends Remote {
	/**
	 * Clients look the server up by this name; it matches the literal that ParamEditorStarter
	 * binds.
	 */
	public static final String rmiPath = "//localhost/paramEditor";
	
	public String[] getParameterKeys(String s) throws RemoteException;
	public SendableParameter[] getParametersForKey(String seq) throws RemoteException;
	public String setParameter(String seq, String newVal) throws RemoteException;
	public String setParameter(String seq, int newVal) throws RemoteException;
	public String setParameter(String seq, boolean newVal) throws RemoteException;
	public String Save() throws RemoteException;
	public boolean needRestart() throws RemoteException;
	public boolean needSave() throws RemoteException;
}
