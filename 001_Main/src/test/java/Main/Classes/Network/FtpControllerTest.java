/*
 * Runs FtpController inside the platform against a MockFtpServer fake server on loopback, whose
 * in-memory Unix file system the test can inspect afterwards. Each test builds an ini text that
 * lists only the controller, plus an optional [ftp] section, and gets the controller back through
 * the plugin holder by interface name. The tests cover listing, downloading (the remote copy is
 * removed), uploading and disconnecting, and also starting with no settings at all. The @After
 * method stops whichever of the platform and the server a test managed to start.
 */
package Main.Classes.Network;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import JPlatform.PlatformInProcess;
import Main.Classes.PluginHolder;

/**
 * FtpController started by the platform against a Java FTP server on loopback: list, download
 * (which removes the remote copy) and upload.
 */
public class FtpControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Both are fields so that stop() can reach them; either can still be null, because
	 * missingSettingsAreReported never creates a server.
	 */
	private PluginHolder holder;
	private FakeFtpServer server;

	@After
	public void stop() {
		if (holder != null)
			holder.Stop();
		if (server != null)
			server.stop();
	}

	/**
	 * The ini is the plugin list with the controller under key "ftp", a blank line, then the given
	 * section text; the controller is fetched as the first "iNetController" for the caller name
	 * "test".
	 */
	private iNetController start(String section) throws Exception {
		holder = PlatformInProcess.start(tmp.getRoot(), "[pluginlist]\nftp=Main.Classes.Network.FtpController\n\n" + section);
		return (iNetController) holder.GetFirstObjByInterface("iNetController", "test");
	}

	@Test
	public void movesFilesBothWays() throws Exception {
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new FileEntry("/in/report.txt", "totals"));
		// The bytes include CR, LF, NUL and 0xFF, so a transfer that rewrote line endings or
		// dropped bytes fails the byte-for-byte comparison below.
		byte[] image = { 'P', 0x0D, 0x0A, 0x00, (byte) 0xFF, 0x0A, 0x0D };
		FileEntry imageEntry = new FileEntry("/in/logo.bmp");
		imageEntry.setContents(image);
		files.add(imageEntry);
		files.add(new DirectoryEntry("/out"));
		server = new FakeFtpServer();
		// Port 0 lets the server choose a free port; getServerControlPort reports the chosen one
		// for the ini below.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("terminal", "secret", "/"));
		server.setFileSystem(files);
		server.start();
		while (!server.isStarted())
			Thread.sleep(10);
		iNetController ftp = start("[ftp]\nhost=127.0.0.1\nport=" + server.getServerControlPort() + "\nuser=terminal\npass=secret\n");
		ftp.connectToServer();
		assertTrue(ftp.isConnected());

		assertEquals(2, ftp.getRemoteDirectoryContent("/in").length);
		File local = tmp.newFolder("local");
		// Names are given relative to the remote directory passed as the last argument, and the
		// return value counts the files fetched.
		assertEquals(2, ftp.download(new String[] { "report.txt", "logo.bmp" }, local.getAbsolutePath(), "/in"));
		assertEquals("totals", new String(Files.readAllBytes(new File(local, "report.txt").toPath())));
		assertArrayEquals(image, Files.readAllBytes(new File(local, "logo.bmp").toPath()));
		// Downloading also deletes the remote file; only the text file is checked for this.
		assertFalse(files.exists("/in/report.txt"));

		File batch = new File(local, "batch.dat");
		Files.write(batch.toPath(), "batch 7".getBytes());
		assertTrue(ftp.upload(batch.getAbsolutePath(), "/out"));
		assertTrue(files.exists("/out/batch.dat"));
		ftp.disconnectFromServer();
		assertFalse(ftp.isConnected());
	}

	@Test
	public void missingSettingsAreReported() throws Exception {
		// An empty section means there is no [ftp] section at all; the message is also passed as
		// the assertion text so a failure shows what was thrown.
		iNetController ftp = start("");
		IOException refused = assertThrows(IOException.class, ftp::connectToServer);
		assertTrue(refused.getMessage(), refused.getMessage().startsWith("FTP parameters are not set in parameters file"));
	}
}
