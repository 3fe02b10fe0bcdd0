/*
 * Imports pipe-separated table files into the SAMPLE table of the test SampleDatabase plugin,
 * which is stored in an H2 file and starts with rows 1 and 2. One test runs FileParserRunner in
 * its own JVM with a written ini. The other runs the FileParser plugin inside a platform process.
 * After each run, the H2 file is opened directly over JDBC and the rows, ordered by ID, are
 * compared.
 */
package Main.Classes.Util.FileParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformProcess;

/**
 * Table files imported into the SAMPLE table of the test's SampleDatabase plugin (an H2 file).
 */
public class FileParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both tests use this plugin list: timer, connector factory, H2 connector and the sample
	 * database.
	 */
	private static final String PLUGINS = "timer=Main.Classes.Util.CommonTimer\nfactory=Main.Classes.DBConnectorFactory\n"
			+ "h2=Main.Classes.DBConnector.H2Connector\nsample=Main.Classes.SampleDatabase\n";

	private String sections() {
		// usefullpath=true makes dbname an absolute path, so the database file is tmp/db.
		return "[sampledb]\ndbtype=H2\nusefullpath=true\ndbname=" + new File(tmp.getRoot(), "db").getAbsolutePath() + "\n";
	}

	private String tableFile(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Writes the table file and returns the "tablefile=" argument that points to it.
		return "tablefile=" + f.getAbsolutePath();
	}

	/**
	 * Each row becomes "id name amount"; for example, row 1 after the update reads "1 uno 1.25".
	 */
	private List<String> rows(String dbPath) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + new File(tmp.getRoot(), dbPath).getAbsolutePath());
				ResultSet rs = c.createStatement().executeQuery("SELECT ID, NAME, AMOUNT FROM SAMPLE ORDER BY ID")) {
			while (rs.next())
				rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getDouble(3));
		}
		return rows;
	}

	/** The database lies at the default H2 path, in the work folder that the runner sets up. */
	@Test
	public void runnerUpdatesKeyedRowsAddsNewOnesAndSkipsMalformed() throws Exception {
		// Without usefullpath, the relative dbname "db" ends up as h2database/db under the work
		// path.
		Files.write(new File(tmp.getRoot(), "made.ini").toPath(), ("[pluginlist]\n" + PLUGINS + "\n[sampledb]\ndbtype=H2\ndbname=db\n")
				.getBytes(StandardCharsets.UTF_8));
		Process runner = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"Main.Classes.Util.FileParser.FileParserRunner", "workpath=" + tmp.getRoot().getAbsolutePath(),
				"inifile=" + new File(tmp.getRoot(), "made.ini"),
				tableFile("keyed.txt", "Table=SAMPLE=Key=1\n1|uno|1.25\n4|four|4.5\nbad|row\n"))
				.redirectErrorStream(true).start();
		// With standard input closed, any read from it sees end of stream instead of waiting.
		runner.getOutputStream().close();
		// All output is read before waitFor, so the child cannot stall on a full output pipe.
		String out = new String(runner.getInputStream().readAllBytes());
		assertEquals(out, 0, runner.waitFor());
		assertTrue(out, out.contains("Problem parse file"));
		// With a Key header, row 1 is updated in place, row 2 is left alone and row 4 is added;
		// "bad|row" is only reported, and the exit code stays 0.
		assertEquals(Arrays.asList("1 uno 1.25", "2 two 2.5", "4 four 4.5"), rows("h2database/db"));
	}

	@Test
	public void pluginReloadsAnUnkeyedTableAtStart() throws Exception {
		try (PlatformProcess platform = new PlatformProcess(tmp.getRoot(), PLUGINS + "parser=Main.Classes.Util.FileParser.FileParser\n",
				sections(), tableFile("whole.txt", "Table=SAMPLE\n7|seven|7.5\n8|eight|8.5\n"))) {
			// The command prompt shows that startup, including the import, has finished; "q" then
			// ends the platform.
			platform.waitFor("Supported commands", 1);
			platform.command("q");
			assertTrue(platform.ends());
			assertTrue(platform.output(), !platform.output().contains("Problem parse file"));
		}
		// Without a Key header the table is reloaded whole, so the seeded rows 1 and 2 are gone.
		assertEquals(Arrays.asList("7 seven 7.5", "8 eight 8.5"), rows("db"));
	}
}
