/*
 * Checks two TCP servers. In the first test, the nioTCPServer plugin runs in-process on a free
 * loopback port with staletimeout=1, and a client that keeps sending must neither be answered nor
 * be dropped. In the second, the demo class Main.Classes.TCP.Test runs in its own JVM on port 9100
 * and is driven through its console output.
 */
package Main.Classes.TCP;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformInProcess;
import Main.Classes.PluginHolder;

public class DemoServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void platformServerKeepsAClientThatOnlySends() throws Exception {
		int port;
		// The port is found by opening and closing a ServerSocket on port 0; another process could
		// take it before the platform binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		PluginHolder holder = PlatformInProcess.start(tmp.getRoot(), "[pluginlist]\ntcp=Main.Classes.nioTCPServer\n\n"
				+ "[tcpprovider]\nport=" + port + "\nipaddress=127.0.0.1\nstaletimeout=1\n");
		try (Socket client = new Socket("127.0.0.1", port)) {
			// sending for three seconds, past the one-second idle limit, and never answered
			for (int i = 0; i < 12; i++) {
				client.getOutputStream().write('.');
				Thread.sleep(250);
			}
			client.setSoTimeout(500);
			// A closed connection would make read return -1 rather than throw, so a timeout here
			// shows the connection is still open and nothing was sent back.
			assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
		} finally {
			holder.Stop();
		}
	}

	@Test
	public void demoAnswersAConnectionOnItsPortAndClosesItAtTheEnd() throws Exception {
		Process demo = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Main.Classes.TCP.Test")
				.redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(demo.getInputStream()))) {
			// Lines are skipped until the demo prints "Starting up."; a null line means the
			// process ended first.
			for (String line = out.readLine(); !"Starting up.".equals(line); line = out.readLine())
				assertTrue("demo ended", line != null);
			try (Socket client = new Socket("127.0.0.1", 9100)) {
				client.getOutputStream().write("hello".getBytes());
				// The five bytes of "hello" should appear as "Received: 5 bytes".
				for (String line = out.readLine(); line == null || !line.startsWith("Received: 5 bytes"); line = out.readLine())
					assertTrue("demo ended", line != null);
				// A client that stops sending gets its name echoed and the connection closed, not a flood.
				client.shutdownOutput();
				client.setSoTimeout(10000);
				// readNBytes stops at end of stream or at 1000 bytes, so fewer than 1000 means the
				// server closed the connection instead of sending data without end.
				assertTrue(client.getInputStream().readNBytes(1000).length < 1000);
			}
		} finally {
			// Forced, because the demo process is not asked to exit in any other way.
			demo.destroyForcibly();
		}
	}
}
