/*
 * Checks two connector rules without a running platform: column definitions that H2 accepts, and
 * date text formatted by SampleDatabase and OracleConnector.
 */
package Main.Classes;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Calendar;

import org.junit.Test;

import Main.Classes.Util.FieldDescrBinary;
import Main.Classes.Util.FieldDescrDouble;

public class DatabaseRulesTest {
	@Test
	public void sizedDoubleAndUnsizedBinaryColumnsAreTakenByH2() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:rules")) {
			// Passes if H2 executes the DDL without throwing.
			c.createStatement().execute("CREATE TABLE T(" + new FieldDescrDouble("D", 8, "Double", 0).getFieldCreationStr("H2")
					+ ", " + new FieldDescrBinary("B", "Binary").getFieldCreationStr("H2") + ")");
		}
	}

	@Test
	public void unconnectedPluginStopsAndFormatsMidnightAsHourZero() {
		SampleDatabase db = new SampleDatabase();
		Calendar halfPastMidnight = Calendar.getInstance();
		halfPastMidnight.set(2026, Calendar.JANUARY, 2, 0, 30, 0);
		assertEquals("2026/01/02 00:30:00", db.getFullSQLDate(halfPastMidnight.getTime(), 0));
		// Changes only the date, so the time stays 00:30:00.
		halfPastMidnight.set(2026, Calendar.FEBRUARY, 5);
		assertEquals("05-Feb2026", new Main.Classes.DBConnector.OracleConnector().getFullSQLDate(halfPastMidnight.getTime()));
		// Stop on a plugin that was never started must not throw.
		db.Stop();
	}
}
