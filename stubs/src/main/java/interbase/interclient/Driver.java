package interbase.interclient;

import standin.H2HandOnDriver;

/**
 * Stand-in for the InterClient JDBC driver of Interbase, which no registry serves:
 * jdbc:interbase://host:port/name opens the in-memory H2 database "name".
 */
public class Driver extends H2HandOnDriver {
	static {
		register(new Driver());
	}

	public Driver() {
		super("jdbc:interbase:");
	}

	@Override
	protected String h2Url(String rest) {
		return "jdbc:h2:mem:" + rest.substring(rest.lastIndexOf('/') + 1) + ";DB_CLOSE_DELAY=-1";
	}
}
