/*
 * Relaunches the program named by the first argument, through cmd start on Windows or sh on Linux,
 * logging each step to Restarter.log, then ends with System.exit(1). On other systems nothing is
 * started. A missing argument or a failed launch is passed to systemExit.exit.
 */
package Tools.RemoteRestarter.src;

import Main.Classes.Util.systemExit;

public class Restarter {
	static FileLog Log = null;
	
	public static void main(String[] args) {
		try {
			Log = new FileLog();
			Log.Write("Restarter starterd .... ");
			String os = System.getProperty("os.name");
			os = os.toUpperCase();
			Runtime rt = Runtime.getRuntime();
			if (os.contains("WINDOWS")) {
				Log.Write("OS is WINDOWS");
				// args[0] is read with no length check, so calling with no argument throws
				// ArrayIndexOutOfBoundsException into the catch below.
				Log.Write(new StringBuilder("Restarting ").append(args[0]).toString());
				rt.exec(new StringBuilder("cmd /c start ").append(args[0]).toString());
				Log.Write(new StringBuilder("Restarted ").append(args[0]).toString());
			} else if (os.contains("LINUX")) {
				Log.Write("OS is LINUX");
				Log.Write(new StringBuilder("Restarting ").append(args[0]).toString());
				// The script keeps this process's output, so its prints do not end it once this process exits.
				new ProcessBuilder("sh", args[0]).inheritIO().start();
				Log.Write(new StringBuilder("Restarted ").append(args[0]).toString());
			}
		} catch (Exception e) {
			systemExit.exit("Error while restarting ", e);
		}
		System.exit(1);
	}


}
