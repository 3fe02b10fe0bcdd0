package JPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;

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
			platform.waitFor("Starting (31) ConnectResponder", 2);
			platform.waitFor("Listening TCP/IP port", 2);
			Thread.sleep(200);
			assertFalse(platform.output().contains("Error opening listening socket"));
			new Socket("127.0.0.1", platform.port).close();

			platform.command("q");
			assertTrue(platform.ends());
			assertTrue(platform.output().contains("Stopping (5) nioTCPServer"));
			assertEquals(0, platform.process.exitValue());
		}
	}
}
