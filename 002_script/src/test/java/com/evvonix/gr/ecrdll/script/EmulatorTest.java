package com.evvonix.gr.ecrdll.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The emulator started as its users start it, answering a cash-register client on loopback (TCP)
 * or on a socat pty pair (serial).
 */
public class EmulatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final List<Process> processes = new ArrayList<Process>();

	@After
	public void stopAll() {
		for (Process p : processes)
			p.destroyForcibly();
	}

	private Process start(List<String> command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		processes.add(p);
		return p;
	}

	private int emulator(String mode) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		start(List.of("java", "-cp", System.getProperty("java.class.path"), "com.evvonix.gr.ecrdll.script.Main_2", mode,
				"-port", Integer.toString(port)));
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return port;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("emulator did not listen");
	}

	/** One exchange: the connection response, then the reply to request ("" when none comes). */
	private static String exchange(int port, String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(8000);
			InputStream in = s.getInputStream();
			byte[] buf = new byte[4000];
			assertTrue(new String(buf, 0, in.read(buf)).startsWith("0014|810|00|"));
			if (request != null)
				s.getOutputStream().write(request.getBytes());
			int n = in.read(buf);
			return n < 0 ? "" : new String(buf, 0, n);
		}
	}

	@Test
	public void cardLinkOverTcpAnswersEachTypeAndOutlivesIdleAndUnknownClients() throws Exception {
		int port = emulator("-cl");
		String fields = "|5000|0|6|7|8|9|10|11";
		assertTrue(exchange(port, "0001|1234|200|00" + fields).contains("|1234|210|00|00|"));
		assertTrue(exchange(port, "0001|1234|200|20" + fields).contains("|1234|210|20|00|"));
		assertTrue(exchange(port, "0001|1234|200|02" + fields).contains("|1234|210|02|00|"));
		String preAuth = exchange(port, "0001|1234|100|40" + fields);
		assertTrue(preAuth, preAuth.contains("|1234|110|40|00|") && preAuth.endsWith("|00012600|"));
		assertTrue(exchange(port, "0001|1234|500|00" + fields).contains("|1234|510|00|"));
		assertTrue(exchange(port, "0001|1234|600|00|1|first chunk|1|2").contains("|1234|610|00|1|"));
		assertTrue(exchange(port, "0001|1234|600|00|1|second chunk|1|2").contains("|1234|610|00|1|"));
		assertTrue(exchange(port, null).contains("|210|00|TO|"));
		assertEquals("", exchange(port, "0001|1234|999|00" + fields));
		assertEquals("", exchange(port, "no pipes"));
		try (Socket closer = new Socket("127.0.0.1", port)) {
			closer.getInputStream().read(new byte[100]);
		}
		try (Socket resetter = new Socket("127.0.0.1", port)) {
			resetter.getInputStream().read(new byte[100]);
			resetter.setSoLinger(true, 0);
		}
		assertTrue(exchange(port, "0001|1234|800|00" + fields).contains("|1234|810|10|00|"));
	}

	@Test
	public void jccOverTcpAnswersWithItsOwnVoidLayout() throws Exception {
		int port = emulator("-jcc");
		String fields = "|5000|0|6|7|8|9|10|11";
		assertTrue(exchange(port, "0001|1234|200|00" + fields).contains("|1234|210|00|"));
		String voidReply = exchange(port, "0001|1234|200|02" + fields);
		assertTrue(voidReply, voidReply.endsWith("|1234|210|02|00|00|6|00012600"));
	}

	private static byte[] frame(String payload) {
		byte[] p = payload.getBytes();
		byte[] f = new byte[p.length + 3];
		f[0] = 0x02;
		System.arraycopy(p, 0, f, 1, p.length);
		f[p.length + 1] = 0x03;
		for (byte b : p)
			f[p.length + 2] ^= b;
		return f;
	}

	private static String reply(RandomAccessFile tty) throws Exception {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			if (new FileInputStream(tty.getFD()).available() > 0) {
				byte[] buf = new byte[4000];
				return new String(buf, 0, tty.read(buf));
			}
		}
		return "";
	}

	@Test
	public void cardLinkOverSerialAnswersWholeAndSplitFramesButNotBadLrc() throws Exception {
		File emu = new File(tmp.getRoot(), "ttyEMU"), cli = new File(tmp.getRoot(), "ttyCLI");
		start(List.of("socat", "pty,raw,echo=0,link=" + emu, "pty,raw,echo=0,link=" + cli));
		for (int i = 0; i < 50 && !(emu.exists() && cli.exists()); i++)
			Thread.sleep(100);
		String device = Files.readSymbolicLink(emu.toPath()).toString();
		start(List.of("java", "-Dgnu.io.rxtx.SerialPorts=" + device, "-cp", System.getProperty("java.class.path"),
				"com.evvonix.gr.ecrdll.script.Main_2", "-comport", device));
		Thread.sleep(3000);
		try (RandomAccessFile tty = new RandomAccessFile(cli, "rw")) {
			tty.write(frame("0001|800|00|x"));
			assertTrue(reply(tty).startsWith("\u00020014|810|00|"));
			tty.write(frame("0001|1234|200|00|5000|0|6|7|8|9|10|11"));
			assertTrue(reply(tty).contains("|1234|210|00|00|"));

			byte[] split = frame("0001|1234|200|20|5000|0|6|7|8|9|10|11");
			tty.write(split, 0, 5);
			Thread.sleep(300);
			tty.write(split, 5, split.length - 5);
			assertTrue(reply(tty).contains("|1234|210|20|00|"));

			byte[] bad = frame("0001|1234|800|00|5000|0|6|7|8|9|10|11");
			bad[bad.length - 1] ^= 0x7f;
			tty.write(bad);
			assertEquals("", reply(tty));
			tty.write(frame("no pipes"));
			assertEquals("", reply(tty));
			tty.write(frame("0001|1234|800|00|5000|0|6|7|8|9|10|11"));
			assertTrue(reply(tty).contains("|1234|810|10|00|"));
		}
	}
}
