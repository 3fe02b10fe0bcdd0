/*
 * Command-line entry point: it starts a plugin holder with the program arguments, parses the
 * listed table files once, then exits without waiting.
 */
package Main.Classes.Util.FileParser;

import JPlatform.Loader;
import Main.Classes.PluginHolder;
import Main.Classes.Util.systemExit;

public class FileParserRunner {

	public static void main(String[] args) {
		Loader.configureWorkingDirectory(args);
		PluginHolder ph = new PluginHolder();
		ph.setStartArguments(args);
		ph.Start();
		try {
			new FileParser().forceParse(ph);
		} catch (Exception e) {
			systemExit.exit("Could not parse", e);
		}
		systemExit.setDoWait(false);
		systemExit.exit();
	}
}
