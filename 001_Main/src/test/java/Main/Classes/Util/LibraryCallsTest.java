/*
 * Checks utility and infrastructure classes from a caller's side: each test builds its inputs,
 * calls one library entry point and asserts what comes back. The fixed-width test uses a small
 * subclass whose field table drives both parsing and rebuilding. The host-module test plays the
 * remote host on a loopback ServerSocket and checks length-prefixed framing in both directions,
 * including frames split across reads. The file and path tests work inside a per-test temporary
 * folder. The tests share only the OperationManager instance returned by getInstance and the value
 * given to DiskTools.setPath.
 */
package Main.Classes.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Main.Classes.DBConnector.monitor.ChangesMonitor;
import Main.Classes.Network.AbstractHostModule;
import Main.Classes.OperationManagement.OperationManager;
import Main.Classes.OperationManagement.OperationStatus;

/**
 * The library calls a caller's code makes: fixed-width messages, card masking, the operation
 * registry, the host-module base, the change monitor, file and time utilities.
 */
public class LibraryCallsTest {
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so file tests never
	 * see each other's output.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A caller's message: a 4-character name, then a 4-digit amount. */
	static class NameAndAmount extends FieldDefinedMessage {
		/**
		 * The test reads a field straight after construction, so the bytes must already be parsed
		 * once this super call returns.
		 */
		NameAndAmount(byte[] data) throws FieldDefinitionException {
			super(data);
		}

		@Override
		protected FieldDefinition[] getFiledDefinitionTable(byte[] message) {
			// The two four-byte widths add up to the eight bytes of the test messages; the first
			// field is text padded with spaces, the second is four digits.
			return new FieldDefinition[] { new FixedWidthStringFieldDefinition(4, "", (byte) ' ', 0),
					new FixedWidthNumericFieldDefinition(4, 0, 0) };
		}

		/**
		 * Index 1 is the amount field; index 0 is the name.
		 */
		Object field(int n) {
			return getField(n);
		}

		/**
		 * The new value is re-encoded as four zero-padded digits, so 1234 fills the field exactly.
		 */
		void amount(int value) {
			setField(1, value);
		}
	}

	@Test
	public void fixedWidthMessageParsesAndBuildsBack() throws Exception {
		// The name is "AB" plus two spaces, and the amount digits 0042 come back as the integer
		// 42.
		NameAndAmount m = new NameAndAmount("AB  0042".getBytes());
		assertEquals(42, m.field(1));
		assertArrayEquals("AB  0042".getBytes(), m.getMessage());
		// Only the amount changes; the rebuilt bytes keep the name exactly as it was parsed.
		m.amount(1234);
		assertArrayEquals("AB  1234".getBytes(), m.getMessage());
	}

	@Test
	public void cardNumbersAreMaskedBetweenTheVisibleEnds() {
		// Sixteen digits keep the first two and the last two, and the twelve in between become
		// '*'; a four-digit input is returned unchanged, and null gives an empty string.
		assertEquals("45************34", CardNumberObfuscator.obfuscate("4512345678901234"));
		assertEquals("1234", CardNumberObfuscator.obfuscate("1234"));
		assertEquals("", CardNumberObfuscator.obfuscate(null));
	}

	@Test
	public void operationsAreKeptPerUser() {
		OperationManager manager = OperationManager.getInstance();
		// The status is registered under user 7 and gets its operation id on registration.
		OperationStatus status = manager.addOperation(7, new OperationStatus() {
		});
		long id = status.getOperationId();
		assertSame(status, manager.getOperationStatus(7, id));
		// The same id under another user is not found, so lookups need both the user id and the
		// operation id.
		assertNull(manager.getOperationStatus(8, id));
		manager.removeOperationStatus(7, id);
		assertNull(manager.getOperationStatus(7, id));
	}

	@Test
	public void hostModuleSendsFramedAndHandsTheAnswerToItsCaller() throws Exception {
		// Carries answers from the module's receiving side to the test thread; each poll has a
		// timeout, so a missing answer fails the test instead of hanging it.
		BlockingQueue<byte[]> answers = new ArrayBlockingQueue<byte[]>(10);
		// Port 0 lets the system pick a free port.
		try (ServerSocket host = new ServerSocket(0)) {
			AbstractHostModule module = new AbstractHostModule("127.0.0.1", host.getLocalPort()) {
				@Override
				protected void processData(byte[] data) {
					answers.add(data);
				}

				@Override
				protected void resendLastTransactions() {
				}
			};
			// Sending before accept works because the connection waits in the server socket's
			// backlog until accept takes it.
			module.SendMsg(true, "ping".getBytes());
			try (Socket peer = host.accept()) {
				InputStream in = peer.getInputStream();
				// Two length bytes 0,4 plus the four bytes of "ping" make six bytes.
				byte[] got = new byte[6];
				// A single read may return fewer bytes than asked for, so the loop keeps reading
				// until all six have arrived.
				for (int n = 0; n < 6;)
					n += in.read(got, n, 6 - n);
				assertArrayEquals(new byte[] { 0, 4, 'p', 'i', 'n', 'g' }, got);
				peer.getOutputStream().write(new byte[] { 0, 4, 'p', 'o', 'n', 'g' });
				byte[] answer = answers.poll(10, TimeUnit.SECONDS);
				// endsWith accepts the answer whether or not the handed data still carries its
				// length prefix.
				assertTrue(answer != null && new String(answer).endsWith("pong"));
				// A length prefix that arrives alone is handed on with the rest of its frame.
				peer.getOutputStream().write(new byte[] { 0, 4 });
				// The pause makes the prefix and the payload arrive in separate reads.
				Thread.sleep(300);
				peer.getOutputStream().write("four".getBytes());
				answer = answers.poll(10, TimeUnit.SECONDS);
				assertTrue(answer != null && new String(answer).endsWith("four"));
				// A frame, then the start of the next, whose rest comes more than a second later.
				peer.getOutputStream().write(new byte[] { 0, 4, 'a', 'b', 'c', 'd', 0, 4, 'e' });
				answer = answers.poll(10, TimeUnit.SECONDS);
				assertTrue(answer != null && new String(answer).endsWith("abcd"));
				// The expected answer "efgh" means the pending prefix and 'e' must survive this
				// 1500 ms pause.
				Thread.sleep(1500);
				peer.getOutputStream().write("fgh".getBytes());
				answer = answers.poll(10, TimeUnit.SECONDS);
				assertTrue(answer != null && new String(answer).endsWith("efgh"));
			}
			// Releases the module's connection before the server socket is closed by the try.
			module.freeHostConnectorAndCloseSocket();
		}
	}

	@Test
	public void changesMonitorKeepsARevisionPerId() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the creating connection
		// closes, so the monitor's own connections still see the table.
		ds.setURL("jdbc:h2:mem:revisions;DB_CLOSE_DELAY=-1");
		try (Connection c = ds.getConnection()) {
			c.createStatement().execute("CREATE TABLE datarevisions (id VARCHAR(50), lastupdate BIGINT)");
		}
		ChangesMonitor monitor = new ChangesMonitor(ds);
		// An id that was never revised has no revision.
		assertNull(monitor.getRevision("orders"));
		String revision = monitor.revise("orders");
		assertEquals(revision, monitor.getRevision("orders"));
		// The test expects a second revise right after the first to return the same revision
		// string.
		assertEquals(revision, monitor.revise("orders"));
		// clear drops the stored revisions, so the id reads as unknown again.
		monitor.clear();
		assertNull(monitor.getRevision("orders"));
	}

	@Test
	public void filesMoveIntoTheArchive() throws Exception {
		File pub = tmp.newFolder("public");
		Files.write(new File(pub, "report.txt").toPath(), "data".getBytes());
		// The archive root is given as a relative path, yet the returned path is absolute, and the
		// source file is removed.
		String moved = FileUtil.moveFileToArchive("report.txt", pub.getPath(), new File(tmp.getRoot(), "archive").getPath(), false);
		assertEquals(new File(tmp.getRoot(), "archive/report.txt").getAbsolutePath(), moved);
		assertFalse(new File(pub, "report.txt").exists());
		// trim makes the comparison ignore any whitespace around the content that
		// getContectsOfFile returns.
		assertEquals("data", FileUtil.getContectsOfFile(moved).trim());
		// an absolute archive root with dated folders
		Files.write(new File(pub, "report.txt").toPath(), "data".getBytes());
		// Only the prefix of the result is checked, because dated folders sit between the root and
		// the file.
		String copied = FileUtil.copyFileToArchive("report.txt", pub.getPath(), new File(tmp.getRoot(), "dated").getAbsolutePath());
		assertTrue(copied, copied.startsWith(new File(tmp.getRoot(), "dated").getAbsolutePath()));
		assertEquals("data", FileUtil.getContectsOfFile(copied).trim());
	}

	@Test
	public void diskPathsExpandProgramRoot() {
		// Sets the value that %PROGRAM_ROOT% expands to.
		DiskTools.setPath(tmp.getRoot().getAbsolutePath());
		assertEquals(tmp.getRoot().getAbsolutePath() + "/db", DiskTools.checkEnvInString("%PROGRAM_ROOT%/db"));
		// An unknown variable expands to nothing, which leaves "/x".
		assertEquals("/x", DiskTools.checkEnvInString("%NO_SUCH_VARIABLE_HERE%/x"));
		// A doubled percent sign with nothing between the two is dropped, giving "a/b".
		assertEquals("a/b", DiskTools.checkEnvInString("a/%%b"));
	}

	@Test
	public void alarmIsDueOnlyWhenTheLastRunWasBeforeIt() throws Exception {
		long now = System.currentTimeMillis();
		long hour = 3600 * 1000;
		// The alarm is two hours ago and the last run three hours ago, so the run came before the
		// alarm and it is due.
		assertTrue(TimeUtils.isItTimeToDoSmth(now - 2 * hour, now - 3 * hour));
		// Here the last run, one hour ago, came after the alarm two hours ago, so it is not due.
		assertFalse(TimeUtils.isItTimeToDoSmth(now - 2 * hour, now - hour));
	}
}
