package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the stand-in JDBC drivers for databases whose drivers no registry serves: each takes its
 * own URLs and hands the connection on to an embedded H2 database.
 */
public abstract class H2HandOnDriver implements Driver {
	private final String prefix;

	protected H2HandOnDriver(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @param rest the URL after the prefix
	 * @return the H2 URL that stands in for it
	 */
	protected abstract String h2Url(String rest);

	protected static void register(Driver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(prefix);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Properties h2 = new Properties();
		for (String key : new String[] { "user", "password" })
			if (info != null && info.getProperty(key) != null)
				h2.setProperty(key, info.getProperty(key));
		return DriverManager.getConnection(h2Url(url.substring(prefix.length())), h2);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
