/*
 * Writes a zero-filled binary file with values at fixed offsets, starts the plugin in-process and
 * checks that each getter returns the value written there, and that the card range check accepts
 * and rejects sample numbers. The file and its folder are removed after each test.
 */
package Initialisation;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformInProcess;
import Main.Classes.PluginHolder;

/**
 * Terminal parameters: the platform starts terminalInit from a made ini, and it answers from an
 * init.dat made for the run in ./TerminalInit, where it looks.
 */
public class terminalInitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PluginHolder holder;
	/**
	 * Relative to the working directory, not the temporary folder, so stop() has to remove it
	 * itself.
	 */
	private final File dat = new File("TerminalInit/init.dat");

	private static void put(RandomAccessFile file, long offset, byte... bytes) throws Exception {
		file.seek(offset);
		file.write(bytes);
	}

	@After
	public void stop() {
		if (holder != null)
			holder.Stop();
		dat.delete();
		// Deletes the folder only if it is empty, which holds once init.dat is gone.
		dat.getParentFile().delete();
	}

	@Test
	public void answersFromInitDat() throws Exception {
		dat.getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(dat, "rw")) {
			// Zero-fills the file to 700 bytes, enough for the last write: five bytes at offset
			// 693, ending at 698.
			file.setLength(700);
			put(file, 155, "EUR".getBytes());
			put(file, 357, (byte) 7);
			put(file, 368, "ACQUIRER  ".getBytes());
			put(file, 440, (byte) 0x00, (byte) 0x03);
			put(file, 442, "TERM0001".getBytes());
			put(file, 450, "MERCHANT0000001".getBytes());
			put(file, 466, (byte) 0x00, (byte) 0x01, (byte) 0x23, (byte) 0x00, (byte) 0x01, (byte) 0x24);
			put(file, 478, "0123456789ABCDEF".getBytes());
			put(file, 511, "3".getBytes());
			put(file, 637, Main.Classes.Util.Convert.toByteArray("45000000004599999999"));
			put(file, 657, Main.Classes.Util.Convert.toByteArray("51000000005599999999"));
			put(file, 677, "127.0.0.1      ".getBytes());
			put(file, 693, "8001 ".getBytes());
		}
		holder = PlatformInProcess.start(tmp.getRoot(), "[pluginlist]\ninit=Initialisation.terminalInit\n");

		iterminalInit init = (iterminalInit) holder.GetFirstObjByInterface("iterminalInit", "test");
		assertEquals("EUR", init.getCurrency());
		assertEquals(7, (int) init.GetAcquireID());
		assertEquals("ACQUIRER", init.GetAcquireName());
		assertEquals("0003", init.GetNII());
		assertEquals("TERM0001", init.CardAcceptorTerminalID());
		assertEquals("MERCHANT0000001", init.CardAcceptorMerchantID());
		assertArrayEquals("0123456789ABCDEF".getBytes(), init.GetCryptKey());
		assertEquals(3, init.GetMasterKeyIndex());
		assertEquals("127.0.0.1", init.GetPrimaryIP());
		assertEquals("8001", init.GetPort());
		// The numbers starting 45 and 52 are accepted and the one starting 60 is not, against the
		// ranges written at offsets 637 and 657.
		assertTrue(init.CardRangeCheck("4512345678901234"));
		assertTrue(init.CardRangeCheck("5212345678901234"));
		assertFalse(init.CardRangeCheck("6011000000000000"));
	}
}
