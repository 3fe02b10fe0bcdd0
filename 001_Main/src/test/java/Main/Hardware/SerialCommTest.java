/*
 * Runs SerialComm against a pseudo-terminal pair made by the external socat program: the platform
 * opens one end, and the test reads and writes the other end as a file. Bytes written through
 * iSerialComm must appear at the test's end. Bytes the test writes must reach the Receiver plugin,
 * which puts them on a static queue that the test polls. The test needs socat installed.
 */
package Main.Hardware;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformInProcess;
import Main.Classes.BasePlugin;
import Main.Classes.PluginHolder;
import Main.Hardware.iSerialManager.iSerialManager;

/**
 * SerialComm started by the platform on one end of a socat pty pair, with the caller's
 * iSerialManager plugin receiving what comes in.
 */
public class SerialCommTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PluginHolder holder;
	private Process socat;

	/** The caller's plugin that takes the received bytes. */
	public static class Receiver extends BasePlugin implements iSerialManager {
		/**
		 * Static, because the platform builds the Receiver itself from the class name in the ini,
		 * so the test holds no reference to the instance.
		 */
		static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		/**
		 * Each call may carry only part of what was sent, so every call's bytes are queued
		 * separately.
		 */
		public boolean DecodeMessage(byte[] data) {
			received.add(new String(data));
			return true;
		}
		public int getPriority() {
			return 7;
		}
		public String getShortName() {
			return "Receiver";
		}
	}

	@After
	public void stop() {
		// The platform is stopped first, while the pty still exists, and socat is killed after it.
		if (holder != null)
			holder.Stop();
		if (socat != null)
			socat.destroyForcibly();
	}

	@Test
	public void writesAndReadsThroughALinuxDevice() throws Exception {
		File emu = new File(tmp.getRoot(), "ttyEMU"), cli = new File(tmp.getRoot(), "ttyCLI");
		// raw with echo=0 passes bytes through unchanged and without echo, and each link= makes a
		// symlink to the pty that socat allocates.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + emu, "pty,raw,echo=0,link=" + cli).start();
		// Waits up to five seconds, in 100 ms steps, for socat to create both links.
		for (int i = 0; i < 50 && !(emu.exists() && cli.exists()); i++)
			Thread.sleep(100);
		// The real device path behind the symlink is what the port is opened by.
		String device = Files.readSymbolicLink(emu.toPath()).toString();
		// RXTX only considers the ports listed in this property, and a pty is not among the ports
		// it finds by default.
		System.setProperty("gnu.io.rxtx.SerialPorts", device);
		holder = PlatformInProcess.start(tmp.getRoot(), "[pluginlist]\nreceiver=Main.Hardware.SerialCommTest$Receiver\nserial=Main.Hardware.SerialComm\n\n"
				+ "[serial]\nCOMPort=" + device + "\nSpeed=9600\nDataBits=8\nStopBits=1\nParity=0\nexitonfail=false\n");

		iSerialComm serial = (iSerialComm) holder.GetFirstObjByInterface("iSerialComm", "test");
		assertTrue(serial.isOpen());
		try (RandomAccessFile tty = new RandomAccessFile(cli, "rw")) {
			assertTrue(serial.writeBytes("PING".getBytes()));
			byte[] buf = new byte[4];
			// readFully blocks until all four bytes have arrived.
			tty.readFully(buf);
			assertEquals("PING", new String(buf));
			tty.write("PONG".getBytes());
			StringBuilder got = new StringBuilder();
			// Joins the pieces because a serial read can split "PONG"; it stops at four characters
			// or after five seconds with nothing new.
			for (String part; got.length() < 4 && (part = Receiver.received.poll(5, TimeUnit.SECONDS)) != null;)
				got.append(part);
			assertEquals("PONG", got.toString());
		}
	}
}
