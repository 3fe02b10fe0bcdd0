/*
 * A static slot for one shared iChangesMonitor; getMonitor returns null until setMonitor is
 * called.
 */
package Main.Classes.DBConnector.monitor;

public class ChangesMonitorHolder {

	private static iChangesMonitor monitor = null;
	
	public static void setMonitor(iChangesMonitor monitor) {
		ChangesMonitorHolder.monitor = monitor;
	}
	
	public static iChangesMonitor getMonitor() {
		return monitor;
	}
	
}
