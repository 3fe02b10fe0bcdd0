package JPlatform;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import Main.Classes.PluginHolder;
import Main.Classes.Util.DiskTools;

/**
 * The platform's plugin holder started in this JVM, as the Loader starts it, from a made ini in a
 * folder that is also its work path. An ini already there (saved by an earlier start) is kept.
 */
public class PlatformInProcess {
	public static PluginHolder start(File dir, String ini) throws Exception {
		File file = new File(dir, "made.ini");
		if (!file.exists())
			Files.write(file.toPath(), ini.getBytes(StandardCharsets.UTF_8));
		DiskTools.setPath(dir.getAbsolutePath());
		PluginHolder holder = new PluginHolder();
		holder.setStartArguments(new String[] { "inifile=" + file.getAbsolutePath() });
		holder.Start();
		return holder;
	}
}
