/*
 * Starts the platform in a child process with a TCP server and the connectivity responder, then
 * drives it from outside: a raw socket exchange, the loader run as its own JVM, and a
 * ConnectionTester that checks status, reads and writes the configuration, makes licence calls,
 * restarts and stops. The order of steps matters: the restart must show in the platform output
 * before status is checked again, and the last applyConfigFile runs after the platform has ended,
 * so it must return false.
 */
package Tools.ConnectivityTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformProcess;

public class ConnectionTesterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clientDrivesTheResponderThroughThePlatform() throws Exception {
		try (PlatformProcess platform = new PlatformProcess(tmp.getRoot(), "tcp=Main.Classes.nioTCPServer\n"
				+ "responder=Protocols.ConnectivityTestResponder.ConnectResponder\n", "")) {
			// Waits for the command prompt text so the server socket is listening before anything
			// connects.
			platform.waitFor("Supported commands", 1);
			String port = Integer.toString(platform.port);
			try (Socket raw = new Socket("127.0.0.1", platform.port)) {
				raw.getOutputStream().write("XXXXX1".getBytes());
				InputStream in = raw.getInputStream();
				byte[] reply = new byte[6];
				// read may return fewer bytes than asked for, so it loops until all six reply
				// bytes have arrived.
				for (int got = 0; got < 6;)
					got += in.read(reply, got, 6 - got);
				assertArrayEquals("YYYYY1".getBytes(), reply);
			}
			Process loader = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
					"Tools.ConnectivityTest.ConnectionTestLoader", "127.0.0.1", port).redirectErrorStream(true).start();
			assertTrue(new String(loader.getInputStream().readAllBytes()).contains("Connection status: yes"));
			assertEquals(0, loader.waitFor());

			ConnectionTester tester = new ConnectionTester();
			assertTrue(tester.getConnectionStatus("127.0.0.1", port));
			// With null host and port, the test expects this call and those after it to reach the
			// same platform used by getConnectionStatus.
			String config = new String(tester.requestConfig(null, null), StandardCharsets.UTF_8);
			assertTrue(config, config.contains(">" + port + "<"));
			// Inserts a section before the closing parameters tag; the platform is expected to
			// write it into work/made.ini as a "key = value" line.
			assertTrue(tester.applyConfigFile(config.replace("</parameters>",
					"<section name=\"added\"><key name=\"some.key\">a,b</key></section></parameters>")
					.getBytes(StandardCharsets.UTF_8), null, null));
			String ini = new String(Files.readAllBytes(new File(tmp.getRoot(), "work/made.ini").toPath()));
			assertTrue(ini, ini.contains("some.key = a,b"));

			assertTrue(new String(tester.requestLicense(null, null)).contains("<license/>"));
			assertEquals("no", new String(tester.applyLicenseFile("<license/>".getBytes(), null, null)));
			// 300 zero bytes are expected to fail plugin configuration parsing with exactly this
			// message.
			assertEquals("Error in parsing plugins configuration file!",
					new String(tester.applyWholeLicenseFile(new byte[300], null, null)));

			assertEquals("Server restarting ...", tester.restartServer(null, null));
			// Blocks until the responder is reported started again, so the status check below does
			// not race the restart.
			platform.waitFor("Starting (31) ConnectResponder", 2);
			assertTrue(tester.getConnectionStatus(null, null));

			assertEquals("Server stopping ...", tester.stopServer(null, null));
			assertTrue(platform.ends());
			assertFalse(tester.applyConfigFile(new byte[0], null, null));
		}
	}
}
