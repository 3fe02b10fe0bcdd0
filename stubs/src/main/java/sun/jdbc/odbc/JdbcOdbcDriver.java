package sun.jdbc.odbc;

import standin.H2HandOnDriver;

/**
 * Stand-in for the JDBC-ODBC bridge, which is gone from the JDK and no registry serves:
 * jdbc:odbc:DSN opens the in-memory H2 database "DSN" in its SQL Server mode.
 */
public class JdbcOdbcDriver extends H2HandOnDriver {
	static {
		register(new JdbcOdbcDriver());
	}

	public JdbcOdbcDriver() {
		super("jdbc:odbc:");
	}

	@Override
	protected String h2Url(String rest) {
		return "jdbc:h2:mem:" + rest + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
	}
}
