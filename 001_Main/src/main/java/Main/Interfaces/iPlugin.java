/*
 * Declares the contract each plugin implements: Start receives an iPluginHolder, alongside Stop
 * and Restart, a started flag, a priority, a short name, and reading or replacing its iPlugParam
 * parameters.
 */
package Main.Interfaces;

import Main.Classes.MustOverloadException;
import Main.Classes.ParamNotFoundException;

import java.util.LinkedList;

public interface iPlugin
{
	public void Start(iPluginHolder holder) throws Exception;

	public void Stop();

	public void Restart() throws Exception;
	/**
	 * plugin might want to restart
	 */
	public boolean needRestart();
	public boolean isStarted();
	public int getPriority();
	public String getDescription() throws MustOverloadException;
	public LinkedList<iPlugParam> getParams() throws MustOverloadException;
	public boolean setParams(LinkedList<iPlugParam> params) throws MustOverloadException;
	public iPlugParam getParam(String name) throws ParamNotFoundException;
	public String getShortName();
	public void setStarted(boolean started);
}
