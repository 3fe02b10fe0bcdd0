/*
 * Runs JPlatform.Loader once in this JVM with the help argument, and otherwise as a child java
 * process on the test's class path, driving it through its standard input and checking its printed
 * output, the files it creates and its exit code.
 */
package JPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpPrintsUsageAndEnds() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Output is captured by swapping System.out; the finally block restores it even if main
		// throws.
		System.setOut(new PrintStream(captured));
		try {
			Loader.main(new String[] { "help" });
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("inifile=NameOfIniFile"));
	}

	/** Starts Loader with HOME in the temporary folder and quits it; returns its output. */
	private String bootAndQuit(String... arguments) throws Exception {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "SystemParameters.ini").toPath(),
				"[pluginlist]\ntimer=Main.Classes.Util.CommonTimer\n\n[log]\npattern=FROM-INI %m%n\n".getBytes());
		Files.write(new File(dir, "log4j.properties").toPath(), ("log4j.rootLogger=INFO, c\n"
				+ "log4j.appender.c=org.apache.log4j.ConsoleAppender\nlog4j.appender.c.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.c.layout.ConversionPattern=${pattern}\n").getBytes());
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
				"JPlatform.Loader"));
		command.addAll(Arrays.asList(arguments));
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		// HOME points at the temporary root and the two Windows folder variables are removed, so
		// the work path is built under that root.
		pb.environment().put("HOME", tmp.getRoot().getAbsolutePath());
		pb.environment().remove("ProgramData");
		pb.environment().remove("ALLUSERSPROFILE");
		Process loader = pb.start();
		// The quit command is written before reading, because readAllBytes returns only when the
		// process closes its output.
		loader.getOutputStream().write("q\n".getBytes());
		loader.getOutputStream().flush();
		String out = new String(loader.getInputStream().readAllBytes());
		assertTrue(out, loader.waitFor(20, TimeUnit.SECONDS));
		return out;
	}

	@Test
	public void workPathArgumentsAndIniValuesInLog4j() throws Exception {
		String out = bootAndQuit("workpathadd=sub");
		// The root holds the folder made by newFolder and the one Loader created; the filter skips
		// the latter, and the former's name reappears in the path Loader built.
		String folder = tmp.getRoot().listFiles((d, n) -> !n.startsWith("Acme"))[0].getName();
		assertTrue(out, new File(tmp.getRoot(), "Acme-Soft/" + folder + "/sub/SystemParameters.ini").exists());
		assertTrue(out, out.contains("FROM-INI Starting all plugins"));

		File absolute = new File(tmp.getRoot(), "abs");
		bootAndQuit("workpath=" + absolute.getAbsolutePath());
		assertTrue(new File(absolute, "SystemParameters.ini").exists());
	}

	@Test
	public void bootsFromMadeIniRestartsAndQuits() throws Exception {
		try (PlatformProcess platform = new PlatformProcess(tmp.getRoot(), "timer=Main.Classes.Util.CommonTimer\n"
				+ "tcp=Main.Classes.nioTCPServer\n"
				+ "responder=Protocols.ConnectivityTestResponder.ConnectResponder\n"
				+ "missing=No.Such.Plugin\n", "")) {
			platform.waitFor("Supported commands", 1);
			assertTrue(platform.output().contains("Starting (5) nioTCPServer"));
			assertTrue(platform.output().contains("Starting (31) ConnectResponder"));
			assertTrue(platform.output().contains("Can't load class No.Such.Plugin"));
			new Socket("127.0.0.1", platform.port).close();

			platform.command("r");
			// After the restart command, a count of two shows the plugins started again.
			platform.waitFor("Starting (31) ConnectResponder", 2);
			platform.waitFor("Listening TCP/IP port", 2);
			// The pause gives a failed reopen of the listening port time to reach the output
			// before it is checked.
			Thread.sleep(200);
			assertFalse(platform.output().contains("Error opening listening socket"));
			new Socket("127.0.0.1", platform.port).close();

			// two commands in one write, as from a pipe
			platform.command("x\nq");
			// ends waits up to 20 seconds, and exit value 0 shows the quit ended normally.
			assertTrue(platform.ends());
			assertTrue(platform.output().contains("Stopping (5) nioTCPServer"));
			assertEquals(0, platform.process.exitValue());
		}
	}
}
