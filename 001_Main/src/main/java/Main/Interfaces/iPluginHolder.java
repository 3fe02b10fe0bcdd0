/*
 * Declares the host that plugins receive in Start: it finds objects by interface name, with the
 * caller's name passed along, and also offers start arguments and control of its own lifecycle.
 */
package Main.Interfaces;

import java.util.ArrayList;

public interface iPluginHolder
{
	public ArrayList<Object> GetObjByInterface(String ifaceName, String nameOfCaller);
	public ArrayList<Object> GetObjByInterfaceEx(String ifaceName, String nameOfCaller);
	public Object GetFirstObjByInterface(String ifaceName, String nameOfCaller);
	public Object GetFirstObjByInterfaceEx(String ifaceName, String nameOfCaller);
	public String[] getStartArguments();
	public void Restart();
	public void Stop();
	public boolean isStarted();
}
