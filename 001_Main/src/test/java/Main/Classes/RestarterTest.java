package Main.Classes;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformProcess;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iremoteRestarter;

/**
 * Restarts: a caller plugin asks the platform's remoteRestarter to restart, which runs the
 * [Restarter] Run command and ends the platform; Tools.RemoteRestarter runs its script.
 */
public class RestarterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The caller's plugin that asks for the restart. */
	public static class Caller extends BasePlugin {
		public void Start(iPluginHolder ph) throws Exception {
			super.Start(ph);
			((iremoteRestarter) ph.GetFirstObjByInterface("iremoteRestarter", getShortName())).RestartNow();
		}
		public int getPriority() {
			return 20;
		}
		public String getShortName() {
			return "Caller";
		}
	}

	private static void waitForFile(File file) throws InterruptedException {
		for (int i = 0; i < 100 && !file.exists(); i++)
			Thread.sleep(100);
		assertTrue(file.toString(), file.exists());
	}

	@Test
	public void pluginRunsItsCommandAndTheToolRunsItsScript() throws Exception {
		// The script prints after its starter has ended, and must live on to write its file.
		File script = tmp.newFile("script.sh"), ran = new File(tmp.getRoot(), "ran");
		Files.write(script.toPath(), ("sleep 1; echo restarting; touch " + ran.getAbsolutePath() + "\n").getBytes());
		try (PlatformProcess platform = new PlatformProcess(tmp.newFolder("platform"),
				"restarter=Main.Classes.remoteRestarter\ncaller=Main.Classes.RestarterTest$Caller",
				"[Restarter]\nRun=sh " + script.getAbsolutePath() + "\n")) {
			assertTrue(platform.ends());
			assertEquals(1, platform.process.exitValue());
		}
		waitForFile(ran);
		assertTrue(ran.delete());

		Process tool = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"Tools.RemoteRestarter.src.Restarter", script.getAbsolutePath()).directory(tmp.getRoot())
				.redirectOutput(new File(tmp.getRoot(), "tool.out")).start();
		assertTrue(tool.waitFor(20, TimeUnit.SECONDS));
		waitForFile(ran);
	}

	@Test
	public void missingCommandIsReported() throws Exception {
		try (PlatformProcess platform = new PlatformProcess(tmp.getRoot(),
				"restarter=Main.Classes.remoteRestarter\ncaller=Main.Classes.RestarterTest$Caller", "")) {
			platform.waitFor("Unable to run Restarter.jar. Please check ini file. Section Restarter", 1);
		}
	}
}
