/*
 * Connects to an InterBase server through the interclient driver and can build missing tables. The
 * first Connect reads host, port, database, credentials and character settings, builds a
 * jdbc:interbase URL and a Properties object, and caches both in fields; later calls reuse them
 * and only open a new connection. recreateTables probes each non-query table with a SELECT and, if
 * that fails, calls createTable (columns, primary key, indexes) and then fillTable (one multi-row
 * INSERT of the description's data). An instance obtained from getInstance clears
 * notInstantinationProtection; on any other instance the first Connect throws.
 */
package Main.Classes.DBConnector;

import Main.Classes.PluginHolder;
import Main.Interfaces.iDBConnector;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class InterbaseConnector extends CommonConnector implements iDBConnector {
	private static final Logger Log4 = Logger.getLogger(InterbaseConnector.class);

	/**
	 * Both are read in Connect; createTable adds CHARACTER SET only when both are non-null.
	 */
	private String character = null;
	private String collate = null;

	/**
	 * Null until the first Connect; once url and settings are set, Connect skips reading
	 * parameters.
	 */
	private Properties settings = null;


    @Override
    public void Start(iPluginHolder ph) throws Exception {
        super.Start(ph);
    }
	@Override
    protected iDBConnector.DBHelper createDbHelper()
    {
    	// Connections are used without any wrapper or SQL correction.
    	return new iDBConnector.DBHelper() {
            @Override
            public Connection decorateConnection(Connection conn) {
                return conn;
            }
        };
    }
	@Override
	public String getType() {
		return "Interbase";
	}

	@Override
    public int getPriority() {
        return 9;
    }
	
	@Override
	public String getShortName() {
		return "Interbase DB Connector";
	}

	/**
	 * While true, the first Connect throws; getInstance sets it to false on the instances it
	 * creates.
	 */
	boolean notInstantinationProtection = true;

	String driver = "interbase.interclient.Driver";

	private String hddDBName = null;

    @Override
	public void Connect(String databaseName) throws Exception {
		// Delegates with number 0, so the unsuffixed parameter keys are read.
		Connect(databaseName, 0);
	}

	@Override
    public void recreateTables(iTableDescr[] tablelist) throws SQLException {
		// Any SQLException from the probe, not only a missing table, leads to creating and filling
		// the table; query-type descriptions are skipped entirely.
		for (int tableIndex = 0; tableIndex < tablelist.length; tableIndex++) {
			String tableName = tablelist[tableIndex].getName();

			if (!tablelist[tableIndex].isAQuery()) {
				//--------------- Checking the existance of the tables in the Db -----------------
				try {
					String req = "SELECT * FROM " + tableName;
					Statement stmt = getDBHelper().makeStatement(null);
					// Only one row is needed to prove the table exists, so the result is limited
					// to one row and then reset to unlimited.
					stmt.setMaxRows(1); //speed up
					stmt.executeQuery(req).next();
					stmt.setMaxRows(0); // set 0 - 'without limitations' by default
				}
				catch (SQLException e) {
					String msg = e.getMessage();

					// No table in database
					Log4.info(new StringBuilder("Table ")
							.append(tableName)
							.append(" not found. ")
							.append(msg == null ? "" : msg + ". ")
							.append("Creating new one.")
							.toString());
					createTable(tableName, tablelist[tableIndex]);
					fillTable(tableName, tablelist[tableIndex]);
				}
            }
		}
	}

	@Override
    public void createTable(String tableName, iTableDescr tableDescr) throws SQLException {
        iFieldDescr[] m_tableField;
		// Assuming the fields produce "ID INTEGER" (primary key) and "NAME VARCHAR(20)", the
		// request becomes "CREATE TABLE T(ID INTEGER NOT NULL, NAME VARCHAR(20), PRIMARY KEY (
		// ID))".
		String req = "CREATE TABLE " + tableName + "(";
		m_tableField = tableDescr.getFields();
            String pk="";

        for (int j = 0; j < m_tableField.length; j++) {
			req += m_tableField[j].getFieldCreationStr("Interbase");
            if(m_tableField[j].isPrimaryKey()) req+=" NOT NULL";
            if(m_tableField[j].isPrimaryKey())pk+=", "+m_tableField[j].getName();
            // The text after the last comma is the column just appended (for the first column, the
            // whole request so far); only if it mentions CHAR or TEXT is the character set added,
            // after any NOT NULL.
            if (character != null && collate != null) {
                // add the configured character set to string columns
                int index = req.lastIndexOf(",");
                String ch = req.substring(index > 0 ? index : 0, req.length() - 1);
                if (ch.contains("CHAR") || ch.contains("TEXT"))
                    req += " CHARACTER SET " + character;
            }

			// No separator after the last column, so the closing parenthesis follows directly.
			if (j != (m_tableField.length - 1))
				req = req + ", ";
		}
            // The primary key list starts with ", ", so substring(1) drops the leading comma and
            // keeps the space.
            if(pk.length()>0)req+=", PRIMARY KEY ("+pk.substring(1)+")";
		req = req + ")";

        System.out.println(req);
		getDBHelper().execute(req);

        String[] indexFields = tableDescr.getIndexFields();

        // Without index fields the table is left with only its primary key.
        if (indexFields == null) return;

            // For table T with index fields {"A", "B"} this runs "CREATE INDEX Tid0 ON T (A)" and
            // "CREATE INDEX Tid1 ON T (B)".
            for(int j = 0; j<indexFields.length; j++ ) {
                // Index names are the table name, "id" and the position, as in CommonConnector.
                req = String.format ( "CREATE INDEX %sid%d ON %s (%s)", tableName, j, tableName, indexFields[j] );
                System.out.println ( req );
                getDBHelper().execute(req );
            }

	}

	@Override
	protected void fillTable(String tableName, iTableDescr tableDescr) throws SQLException {

		// Each data string is inserted verbatim inside parentheses, so it must already be a
		// comma-separated SQL value list in field order. Fields ID, NAME and data {"1,'a'",
		// "2,'b'"} give "INSERT INTO T (ID, NAME) values (1,'a'), (2,'b')".
		String[] dataArray = tableDescr.getData();
		if(dataArray == null) return;

		String exec = "INSERT INTO " + tableName + " (";
		int fMax = tableDescr.getFields().length - 1;

		for(int i = 0; i <= fMax; i++) {
			iFieldDescr fd = tableDescr.getFields()[i];
			exec += fd.getName();
			if(i < fMax) exec += ", ";
		}

		exec += ") values ";
		// fMax is reused, now as the last index of the data rows instead of the fields.
		fMax = dataArray.length - 1;

		for(int i = 0; i <= fMax; i++) {
			String str = dataArray[i];
			exec += "(" + str + ")";
			if(i < fMax) exec += ", ";
		}

		System.out.println(exec);
		getDBHelper().execute(exec);
	}


	@Override
	public iDBConnector getInstance() {
		InterbaseConnector res = new InterbaseConnector();
		// Clears the guard so Connect may run on this instance; the start uses the global
		// PluginHolder rather than the pluginHolder field.
		res.notInstantinationProtection = false;
		try {
			res.Start(PluginHolder.getPluginHolder());
		} catch (Exception e) {
			Log4.error("Cannot start", e);
		}
		return res;
	}

	@Override
	public String unEscape(String sql) {
		// Replaces every double quote with a single quote.
		return sql.replace('\"', '\'');
	}

	@Override
	public String getFullSQLDate() {
		return getFullSQLDate(new Date());
	}

	@Override
	public String getFullSQLDate(Date what) {
		// Local time in 24-hour form with seconds and no fraction; a new formatter is built per
		// call.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(what);
	}



	@Override
	public boolean checkDBConnection() {
		// A connection counts as unusable when it is missing, closed or read-only; any exception
		// during the check also yields false.
		try {
			if (getDBHelper()
                    .getConnection() == null || getDBHelper().getConnection()
                    .isClosed() || getDBHelper().getConnection()
                    .isReadOnly())
				return false;
		} catch (Exception e) {
			Log4.error("Error when check database connection", e);
			return false;
		}

		return true;
	}

	@Override
	public void Connect(String databaseName, int num) throws Exception {
		String snum = num == 0 ? "" : Integer.toString(num);
		try {
			String dbAddr, port, user = "", password = "";
			// Parameters are read only on the first call; later calls, whatever num they pass,
			// reuse the cached URL and settings.
			if (url == null && settings == null) {
				if (notInstantinationProtection)
					throw new Exception("Development problem: need to instantinate " +
							"InterbaseConnector instead of using one, taken from PluginHolder.");
				character = getParam().getKeyValue(databaseName, "character" + snum, null);
				collate = getParam().getKeyValue(databaseName, "collate" + snum, null);
				hddDBName = getParam().getKeyValue(databaseName, "dbname" + snum, "");
				// Defaults when unset: port 3050, address localhost, user root, empty password.
				port = getParam().getKeyValue(databaseName, "dbport" + snum, "3050");
				if (hddDBName == null || hddDBName.length() == 0)
					hddDBName = databaseName;
				dbAddr = getParam().getKeyValue(databaseName, "dbaddress" + snum, "localhost");
				user = getParam().getKeyValue(databaseName, "user" + snum, "root");
				password = getParam().getKeyValue(databaseName, "password" + snum, "");

				Log4.info("Using interbase database. Wait  connection");
				
				Class.forName(driver).newInstance();
				url = new StringBuilder("jdbc:interbase://")
                        .append(dbAddr)
                        .append(":")
                        .append(port)
                        .append("/")
                        .append(hddDBName)
                        .toString();
				Log4.debug(new StringBuilder("Database URL: ")
                        .append(url)
                        .toString());

				settings = new Properties();

				// Empty user or password is left out of the properties instead of being sent as an
				// empty value.
				if (user != null && user.length() > 0)
					settings.put("user", user);

				if (password != null && password.length() > 0)
					settings.put("password", password);
			}

			// Each call opens a new connection from the cached URL and properties.
			setConnection ( DriverManager.getConnection ( url, settings ) );

			getDBHelper().makeStatement(null);


			} catch (ClassNotFoundException e) {
			// A missing driver class is reported as missing libraries; every other failure becomes
			// "Cannot connect" with the cause only in the log.
			Log4.error(new StringBuilder("System Error when loading ")
                    .append(getShortName())
                    .append("- not all required program classes are presented").toString(), e);

			throw new Exception(new StringBuilder("Cannot load ")
                    .append(getShortName())
                    .append(" (no libraries?)")
                    .toString());
		} catch (Exception e) {
			Log4.error(new StringBuilder("System failure wile loading ")
                    .append(getShortName())
                    .toString(), e);

			throw new Exception(new StringBuilder("Cannot connect ")
                    .append(getShortName())
                    .toString());
		}
	}
	@Override
	public String getDriver() {
		return driver;
	}

    @Override
    public String getUrl() {
        return url;
    }

    @Override
	protected String getSQLforChekTable(String tableName) {
		return "SELECT * FROM " + tableName;
	}
}
