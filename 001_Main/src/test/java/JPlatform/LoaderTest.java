package JPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final StringBuffer output = new StringBuffer();

	@Test
	public void helpPrintsUsageAndEnds() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			Loader.main(new String[] { "help" });
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("inifile=NameOfIniFile"));
	}

	@Test
	public void bootsFromMadeIniRestartsAndQuits() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File dir = tmp.getRoot();
		Files.write(new File(dir, "made.ini").toPath(), ("[pluginlist]\n"
				+ "timer=Main.Classes.Util.CommonTimer\n"
				+ "tcp=Main.Classes.nioTCPServer\n"
				+ "responder=Protocols.ConnectivityTestResponder.ConnectResponder\n"
				+ "missing=No.Such.Plugin\n\n"
				+ "[tcpprovider]\nport=" + port + "\nipaddress=127.0.0.1\n").getBytes(StandardCharsets.UTF_8));
		Files.copy(Paths.get("log4j.properties"), new File(dir, "log4j.properties").toPath());
		Process loader = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "JPlatform.Loader",
				"inifile=made.ini", "workpathfull=" + new File(dir, "work").getAbsolutePath())
				.directory(dir).redirectErrorStream(true).start();
		try {
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(loader.getInputStream()))) {
					for (String line; (line = in.readLine()) != null;)
						output.append(line).append('\n');
				} catch (Exception e) {
				}
			});
			reader.start();
			waitFor("Supported commands", 1);
			assertTrue(output.toString().contains("Starting (5) nioTCPServer"));
			assertTrue(output.toString().contains("Starting (31) ConnectResponder"));
			assertTrue(output.toString().contains("Can't load class No.Such.Plugin"));
			new Socket("127.0.0.1", port).close();

			OutputStream commands = loader.getOutputStream();
			commands.write("r\n".getBytes());
			commands.flush();
			waitFor("Starting (31) ConnectResponder", 2);
			waitFor("Listening TCP/IP port", 2);
			Thread.sleep(200);
			assertFalse(output.toString().contains("Error opening listening socket"));
			new Socket("127.0.0.1", port).close();

			commands.write("q\n".getBytes());
			commands.flush();
			assertTrue(loader.waitFor(20, TimeUnit.SECONDS));
			reader.join(5000);
			assertTrue(output.toString().contains("Stopping (5) nioTCPServer"));
			assertEquals(0, loader.exitValue());
		} finally {
			loader.destroyForcibly();
		}
	}

	private void waitFor(String text, int times) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			String s = output.toString();
			int count = 0;
			for (int at = s.indexOf(text); at >= 0; at = s.indexOf(text, at + 1))
				count++;
			if (count >= times)
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("no \"" + text + "\" in:\n" + output);
	}
}
