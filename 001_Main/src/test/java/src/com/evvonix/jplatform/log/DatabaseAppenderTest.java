/*
 * Configures log4j from Properties so the dbtest logger writes through a database appender, logs
 * two events, shuts logging down and polls server_log until both rows appear. One test uses JDBC
 * URLs against in-memory H2, with buffer sizes 1 and 5, and a MySQL-protocol server on local port
 * 3306 through the timestamp appender. The other starts the platform in this JVM and gives an INI
 * reference instead of a JDBC URL. reset clears log4j and stops any platform, so each test starts
 * unconfigured.
 */
package src.com.evvonix.jplatform.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformInProcess;
import Main.Classes.PluginHolder;

/**
 * Log events configured in a log4j file land in server_log, for both appenders and both URL forms, even when
 * logging is shut down right after them.
 */
public class DatabaseAppenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set only by the INI-form test; reset stops it only when present.
	 */
	private PluginHolder holder;

	@After
	public void reset() {
		LogManager.resetConfiguration();
		if (holder != null)
			holder.Stop();
	}

	private void logThrough(String appender, String url, String driver, String user) throws Exception {
		logThrough(appender, url, driver, user, "1");
	}

	/**
	 * bufferSize becomes the appender's BufferSize property; the shorter overload fixes it at 1.
	 */
	private void logThrough(String appender, String url, String driver, String user, String bufferSize) throws Exception {
		Properties p = new Properties();
		p.setProperty("log4j.appender.db.BufferSize", bufferSize);
		p.setProperty("log4j.logger.dbtest", "INFO, db");
		// With additivity off, dbtest events do not also reach root appenders, so only db receives
		// them.
		p.setProperty("log4j.additivity.dbtest", "false");
		p.setProperty("log4j.appender.db", appender);
		p.setProperty("log4j.appender.db.URL", url);
		p.setProperty("log4j.appender.db.layout", "org.apache.log4j.PatternLayout");
		// Driver, user and password are set only when a driver is given; in the INI form only the
		// URL is passed.
		if (driver != null) {
			p.setProperty("log4j.appender.db.Driver", driver);
			p.setProperty("log4j.appender.db.User", user);
			p.setProperty("log4j.appender.db.Password", "");
		}
		PropertyConfigurator.configure(p);
		Logger log = Logger.getLogger("dbtest");
		log.info("first event");
		log.warn("second event");
		// Closing the appender at once writes what its timer has not yet written.
		LogManager.shutdown();
	}

	private static int rowsIn(String url, String pattern) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 seconds), since rows may land after
		// shutdown returns; errors such as a missing table are swallowed and the poll retries.
		for (int i = 0; i < 100; i++) {
			try (Connection c = DriverManager.getConnection(url);
					PreparedStatement count = c.prepareStatement("SELECT COUNT(*) FROM server_log WHERE logmessage LIKE ?")) {
				count.setString(1, pattern);
				ResultSet rs = count.executeQuery();
				rs.next();
				if (rs.getInt(1) >= 2)
					return rs.getInt(1);
			} catch (Exception e) {
			}
			Thread.sleep(100);
		}
		// Returning 0 when two rows never appear makes the caller's equality assertion fail.
		return 0;
	}

	@Test
	public void jdbcUrlFormWritesToH2AndMariaDb() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the appender closes its
		// connection, so rowsIn can still see the rows.
		String h2 = "jdbc:h2:mem:applog;DB_CLOSE_DELAY=-1";
		logThrough("src.com.evvonix.jplatform.log.DatabaseAppender", h2, "org.h2.Driver", "sa");
		assertEquals(2, rowsIn(h2 + ";USER=sa", "% event"));
		// both events still in the appender's buffer when it closes
		String buffered = "jdbc:h2:mem:bufferedlog;DB_CLOSE_DELAY=-1";
		// Reset before reconfiguring so the previous appender's settings do not carry over into
		// this run.
		LogManager.resetConfiguration();
		logThrough("src.com.evvonix.jplatform.log.DatabaseAppender", buffered, "org.h2.Driver", "sa", "5");
		assertEquals(2, rowsIn(buffered + ";USER=sa", "% event"));

		String mariaDb = "jdbc:mysql://127.0.0.1:3306/test?user=root";
		try (Connection c = DriverManager.getConnection(mariaDb)) {
			// Drops the table first so the count covers only rows from this run.
			c.createStatement().execute("DROP TABLE IF EXISTS server_log");
		}
		LogManager.resetConfiguration();
		logThrough("src.com.evvonix.jplatform.log.TimestampDatabaseAppender", "jdbc:mysql://127.0.0.1:3306/test",
				"com.mysql.jdbc.Driver", "root");
		assertEquals(2, rowsIn(mariaDb, "% event"));
	}

	@Test
	public void iniFormWritesThroughThePlatformsDatabaseServices() throws Exception {
		File db = new File(tmp.getRoot(), "logdb");
		holder = PlatformInProcess.start(tmp.getRoot(), "[pluginlist]\ntimer=Main.Classes.Util.CommonTimer\nfactory=Main.Classes.DBConnectorFactory\n"
				+ "h2=Main.Classes.DBConnector.H2Connector\n\n[logdb]\ndbtype=H2\nusefullpath=true\nautoservermode=true\ndbname="
				+ db.getAbsolutePath() + "\n");
		logThrough("src.com.evvonix.jplatform.log.DatabaseAppender", "SystemParameters.ini:logdb", null, null);
		// AUTO_SERVER=TRUE matches the autoservermode set in the INI, letting this connection open
		// the file the in-process platform holds.
		assertEquals(2, rowsIn("jdbc:h2:" + db.getAbsolutePath() + ";AUTO_SERVER=TRUE", "% event"));
	}
}
