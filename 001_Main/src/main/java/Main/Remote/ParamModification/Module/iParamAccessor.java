/*
 * Per-plugin parameter access that ParamEditor routes calls to: key listing, typed setters that
 * return a status string, saving, and the save and restart flags.
 */
package Main.Remote.ParamModification.Module;

import Main.Remote.ParamModification.Common.client.SendableParameter;

public interface iParamAccessor {
	public String[] getParameterKeys(String seq);
	public SendableParameter[] getParametersForKey(String seq);
	public String setParameter(String seq, String newVal);
	public String setParameter(String seq, int newVal);
	public String setParameter(String seq, boolean newVal);
	public String Save();
	public boolean needRestart();
	public boolean needSave();
}
