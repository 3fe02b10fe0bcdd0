/*
 * Runs one test per database configuration. The platform is started in-process with a timer, the
 * connector factory, one connector and SampleDatabase reading its [sampledb] section, and the test
 * creates, fills, alters and queries a SAMPLE table through that plugin. A Derby network server
 * runs in a child process for the whole class, and a database reached by URL has its table dropped
 * first, so each run starts without it.
 */
package Main.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import JPlatform.PlatformInProcess;


/**
 * A caller's DatabaseServices plugin, started by the platform from an ini, on each database that
 * runs here.
 */
@RunWith(Parameterized.class)
public class DatabaseServicesTest {
	@Parameters(name = "{0}")
	public static Collection<Object[]> databases() {
		// Each row holds a display name, the connector class, the [sampledb] text, a JDBC URL used
		// only to drop SAMPLE beforehand (null when not needed), and whether the connector adds a
		// missing column to an existing table.
		return Arrays.asList(new Object[][] {
				{ "H2", "Main.Classes.DBConnector.H2Connector", "dbtype=H2\n", null, true },
				{ "Derby embedded", "Main.Classes.DBConnector.DerbyConnector", "dbtype=Derby\nuseDerbyServer=false\ndbname=%PROGRAM_ROOT%/sampledb\n", null, true },
				{ "Derby server", "Main.Classes.DBConnector.DerbyConnector", "dbtype=Derby\ndbaddress=127.0.0.1\ndbport=1537\n", null, true },
				{ "MariaDB", "Main.Classes.DBConnector.MySQLConnector",
						"dbtype=MySQL\ndbaddress=127.0.0.1\ndbport=3306\ndbname=test\nuser=root\n", "jdbc:mysql://127.0.0.1:3306/test?user=root", true },
				{ "PostgreSQL", "Main.Classes.DBConnector.PostGreConnector",
						"dbtype=PostGreSQL\ndbaddress=127.0.0.1\ndbport=5432\ndbname=test\nuser=root\n", "jdbc:postgresql://127.0.0.1:5432/test?user=root", true },
				{ "PostgreSQL with collation", "Main.Classes.DBConnector.PostGreConnector",
						"dbtype=PostGreSQL\ndbaddress=127.0.0.1\ndbport=5432\ndbname=test\nuser=root\ncharacter=UTF8\ncollate=C\n",
						"jdbc:postgresql://127.0.0.1:5432/test?user=root", true },
				{ "Derby with character set", "Main.Classes.DBConnector.DerbyConnector",
						"dbtype=Derby\nuseDerbyServer=false\ndbname=%PROGRAM_ROOT%/sampledb\ncharacter=UTF8\ncollate=UCS_BASIC\n", null, true },
				{ "JDBC", "Main.Classes.DBConnector.JdbcConnector",
						"dbtype=JDBC\ndriver=com.mysql.jdbc.Driver\ndatabaseurl=jdbc:mysql://127.0.0.1:3306/test\nuser=root\n",
						"jdbc:mysql://127.0.0.1:3306/test?user=root", true },
				{ "Interbase stand-in", "Main.Classes.DBConnector.InterbaseConnector", "dbtype=Interbase\ndbname=ibsample\n", null, false },
				{ "ODBC stand-in", "Main.Classes.DBConnector.ODBCConnector", "dbtype=ODBC\ndbname=odbcsample\n", null, false },
				{ "DBF stand-in", "Main.Classes.DBConnector.TiniSQLConnector",
						"dbtype=DBF\npath=%PROGRAM_ROOT%/dbf\nuser=sa\nencoding=cp1252\nautoenc=false\n", null, false },
		});
	}

	private static Process derbyServer;

	/** Derby's network server, in a process of its own as it runs in use. */
	@BeforeClass
	public static void startDerbyServer() throws Exception {
		derbyServer = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"-Dderby.system.home=" + Files.createTempDirectory("derby"), "org.apache.derby.drda.NetworkServerControl",
				"start", "-h", "127.0.0.1", "-p", "1537").inheritIO().start();
		// Polls up to 100 times at 100 ms, about ten seconds; if the port never answers, the loop
		// ends quietly and the Derby server case fails later.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", 1537).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopDerbyServer() {
		// destroy ends the server process without a shutdown command.
		derbyServer.destroy();
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final String connector;
	private final String section;
	private final String serverUrl;
	/** false for the connectors that only create missing tables */
	private final boolean addsColumns;
	private PluginHolder holder;

	public DatabaseServicesTest(String name, String connector, String section, String serverUrl, boolean addsColumns) {
		this.addsColumns = addsColumns;
		this.connector = connector;
		this.section = section;
		this.serverUrl = serverUrl;
	}

	private SampleDatabase start() throws Exception {
		// PlatformInProcess keeps made.ini once it is written, so a second start in the same test
		// reuses the same text, which is identical anyway.
		holder = PlatformInProcess.start(tmp.getRoot(), "[pluginlist]\ntimer=Main.Classes.Util.CommonTimer\nfactory=Main.Classes.DBConnectorFactory\n"
				+ "connector=" + connector + "\nsample=Main.Classes.SampleDatabase\n\n[sampledb]\n" + section);
		return (SampleDatabase) holder.GetFirstObjByInterface("iDBaccessor", "test");
	}

	@After
	public void stop() {
		if (holder != null)
			holder.Stop();
	}

	private static List<String> rows(ResultSet rs) throws Exception {
		List<String> rows = new ArrayList<String>();
		while (rs.next())
			rows.add(rs.getInt("ID") + " " + rs.getString("NAME") + " " + rs.getDouble("AMOUNT"));
		return rows;
	}

	@Test
	public void createsFillsAltersQueriesAndReconnects() throws Exception {
		if (serverUrl != null) {
			try (Connection c = DriverManager.getConnection(serverUrl); Statement st = c.createStatement()) {
				st.execute("DROP TABLE IF EXISTS SAMPLE");
			}
		}
		// The first start creates SAMPLE without AMOUNT, and the later start with withAmount true
		// must then add the column; connectors that only create tables skip this, so their table
		// is made with AMOUNT at once.
		SampleDatabase.withAmount = false;
		if (addsColumns) {
			start();
			holder.Stop();
		}

		SampleDatabase.withAmount = true;
		SampleDatabase db = start();
		assertEquals(1, db.executeUpdate("UPDATE SAMPLE SET AMOUNT = 1.5 WHERE ID = 1"));
		db.execute("INSERT INTO SAMPLE (ID, NAME, AMOUNT) VALUES (3, 'three', 3.5)");
		// Row 2 reads 2.5 only when the table was created with AMOUNT; when the column was added
		// to existing rows, it reads 0.0.
		assertEquals(Arrays.asList("1 one 1.5", addsColumns ? "2 two 0.0" : "2 two 2.5", "3 three 3.5"),
				rows(db.executeQuery("SELECT ID, NAME, AMOUNT FROM SAMPLE ORDER BY ID")));

		ResultSet own = db.executeQueryOwnStmt("SELECT ID FROM SAMPLE ORDER BY ID");
		// A second query on the shared statement must not close the result set from
		// executeQueryOwnStmt, which the next line checks.
		db.executeQuery("SELECT ID FROM SAMPLE");
		assertTrue(own.next());

		// Closing the connection under the plugin checks that the next query still succeeds, so
		// the plugin must open a new connection.
		db.getConnection().close();
		assertEquals(Arrays.asList("3 three 3.5"), rows(db.executeQuery("SELECT * FROM SAMPLE WHERE ID = 3")));
	}
}
