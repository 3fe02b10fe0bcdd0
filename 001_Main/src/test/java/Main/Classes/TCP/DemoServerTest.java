package Main.Classes.TCP;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.Test;

public class DemoServerTest {
	@Test
	public void demoAnswersAConnectionOnItsPortAndClosesItAtTheEnd() throws Exception {
		Process demo = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Main.Classes.TCP.Test")
				.redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(demo.getInputStream()))) {
			for (String line = out.readLine(); !"Starting up.".equals(line); line = out.readLine())
				assertTrue("demo ended", line != null);
			try (Socket client = new Socket("127.0.0.1", 9100)) {
				client.getOutputStream().write("hello".getBytes());
				for (String line = out.readLine(); line == null || !line.startsWith("Received: 5 bytes"); line = out.readLine())
					assertTrue("demo ended", line != null);
				// A client that stops sending gets its name echoed and the connection closed, not a flood.
				client.shutdownOutput();
				client.setSoTimeout(10000);
				assertTrue(client.getInputStream().readNBytes(1000).length < 1000);
			}
		} finally {
			demo.destroyForcibly();
		}
	}
}
