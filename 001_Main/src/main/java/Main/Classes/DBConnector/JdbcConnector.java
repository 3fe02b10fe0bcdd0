/*
 * Connects to any database whose JDBC driver class and URL are given as parameters. Connect
 * requires the driver and databaseurl keys (with the connection-number suffix) and throws before
 * connecting if either is missing; user and password are optional and trimmed. It then sets the
 * default locale, loads the driver and opens the connection through DriverManager. Connections are
 * used without a wrapper.
 */
package Main.Classes.DBConnector;

import Main.Interfaces.iDBConnector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;

import org.apache.log4j.Logger;

public class JdbcConnector extends CommonConnector {
	private Logger log = Logger.getLogger(getClass());
	private String driver;

	
	@Override
	public String getType() {
		return "JDBC";
	}
	
	@Override
	protected iDBConnector.DBHelper createDbHelper()
	{
		return new iDBConnector.DBHelper() {
	            @Override
                public Connection decorateConnection(Connection conn) {
	                return conn;
	            }
	        };
	}
	
	@Override
	public void Connect(String databaseName, int num) throws Exception {
		String snum = num == 0 ? "" : Integer.toString(num);
		// Missing driver or URL throws its own message directly, outside the try block, so it is
		// not turned into "Cannot connect".
		driver = getParam().getKeyValue(databaseName, "driver" + snum, null);
		if (driver == null)
			throw new Exception("No driver parameter");

		url = getParam().getKeyValue(databaseName, "databaseurl" + snum, null);
		if (url == null)
			throw new Exception("No url parameter");

		String user = getParam().getKeyValue(databaseName, "user" + snum, null);
		// A missing user or password stays null and is passed to DriverManager as null.
		if (user != null)
			user = user.trim();

		String password = getParam().getKeyValue(databaseName, "password" + snum, null);
		if (password != null)
			password = password.trim();

		log.info("Using Jdbc data base");

		try {
			// Changes the default locale for the whole JVM, not only for this connector.
			Locale.setDefault(Locale.ENGLISH);
			Class.forName(driver).newInstance();
			log.debug(new StringBuilder("Driver: ").append(driver).toString());
			log.debug(new StringBuilder("Database URL: ").append(url).toString());

			setConnection ( DriverManager.getConnection ( url, user, password ) );

			getDBHelper().makeStatement(null);

			return;

		} catch (ClassNotFoundException e) {
			log.error(new StringBuilder("System Error when loading ")
                    .append(getShortName())
                    .append("- not all required program classes are presented").toString(), e);

			throw new Exception(new StringBuilder("Cannot load ")
                    .append(getShortName())
                    .append(" (no libraries?)")
                    .toString());
		} catch (Exception e) {
			log.error(new StringBuilder("System failure wile loading ")
                    .append(getShortName())
                    .toString(), e);

			throw new Exception(new StringBuilder("Cannot connect ")
                    .append(getShortName())
                    .toString());
		}
	}
	
	@Override
	public iDBConnector getInstance() {
		JdbcConnector res = new JdbcConnector();

		try {
			res.Start(pluginHolder);
		} catch (Exception e) {
			log.error("Could not start connector", e);
			// Unlike the other connectors here, a start failure returns null instead of an
			// unstarted instance.
			res = null;
		}

		return res;
	}

	
	@Override
	public String getShortName() {
		return "JdbcConnector";
	}

	@Override
	public String getDriver() {
		// Null until Connect has read the driver parameter.
		return driver;
	}

	@Override
	protected String getSQLforChekTable(String tableName) {
		return new StringBuilder("select * from ").append(tableName).toString();
	}
}
