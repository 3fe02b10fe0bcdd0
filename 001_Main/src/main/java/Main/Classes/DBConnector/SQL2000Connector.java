/*
 * Opens a JDBC connection to Microsoft SQL Server from named connection parameters and adapts SQL
 * text for that server. Connect reads address, port, database, credentials and driver choice, then
 * setUrl or setUrlAndDriver fill the shared url and driver fields, which Connect uses to load the
 * driver class and call DriverManager. Connect sets the user and password fields before either URL
 * builder runs, because the jTDS URLs embed them. The helper from createDbHelper wraps each
 * connection in SqlServer2000Connection, whose makeValidRequest turns a multi-row INSERT ...
 * VALUES list into INSERT ... SELECT ... UNION ALL and LENGTH(x) into LEN(x).
 */
package Main.Classes.DBConnector;

import Main.Interfaces.iDBConnector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Коннектор для работы с базой Microsoft SQL server 2000
 * <p/>
 */
public class SQL2000Connector extends CommonConnector implements iDBConnector {
    
	/**
	 * Driver class names: setUrl compares the driver parameter against these ignoring case, and
	 * setUrlAndDriver stores one of them in the driver field.
	 */
	private static final String MICROSOFT_JDBC_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
    private static final String JDBC_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private static final String JTDS_DRIVER ="net.sourceforge.jtds.jdbc.Driver" ;
    @SuppressWarnings("unused")
			private static final Logger Log4 = Logger.getLogger(SQL2000Connector.class);
    
    /**
     * Boolean parameter keys, suffixed by the connection number like every other key read here.
     */
    private static final String USE_NEW_DRIVER = "useNewDriver";
    private static final String KEY_DRIVER = "driver";
    
    /**
     * Value of the driver parameter that selects the jTDS URL form and driver class.
     */
    public static final String JTDS = "jtds" ;

    @Override
    public String getShortName() {
        return "MS SQL 2000 Database connector";
    }

    @Override
    public String getType() {
        return "MsSQL";
    }

    /**
     * Connects using parameter group databaseName and suffix num, and wraps any failure in an
     * SQLException. The chained next exception carries dbName as its reason, "Database info" as
     * its SQLState and num as its vendor code.
     */
    @SuppressWarnings("unused")
	@Override
    public void Connect(String databaseName,int num) throws Exception {
        // Suffix for parameter keys: num 0 reads "dbaddress", "dbname" and so on; num 2 reads
        // "dbaddress2", "dbname2".
        String snum = (num!=0)?Integer.toString(num):"";
        String dbName = null;
        String dbaddress;
        try {
            dbaddress = getParam().getKeyValue(databaseName, "dbaddress"+snum, null);
            if ((dbaddress == null)||(dbaddress.length()==0))
                throw new Exception(String.format("parameter %s (database server address) cannot be empty", "dbaddress"));
            
            // Port defaults to 1433 when the parameter is absent.
            int dbport = getParam().getKeyIntValue(databaseName, "dbport"+snum, 1433);
            dbName = getParam().getKeyValue(databaseName, "dbname"+snum, null);
            if ((dbName == null)||(dbName.length()==0))
                throw new Exception(String.format("parameter %s (database name) cannot be empty", "dbname"));
            // With integrated security on, an empty user or password is expected, so the warnings
            // below are skipped.
            boolean useWindowsAuth = getParam().getKeyBoolValue(databaseName, "integratedsecurity"+snum, false);
            user = getParam().getKeyValue(databaseName, "user"+snum, null);
            // A missing user becomes the empty string so the URL builders and connection
            // properties never receive null.
            if ((user == null)||(user.length()==0)){
            	if (!useWindowsAuth) Log4.warn(String.format("database user name is not set (see parameter %s)", "user"));
                user = "";
            }
            password = getParam().getKeyValue(databaseName, "password"+snum, null);
            if ((password == null)||(password.length()==0)){
            	if (!useWindowsAuth) Log4.warn(String.format("database user password is not set (see parameter %s)", "password"));
                password = "";
            }
            
            // Raw driver parameter; it may be the "jtds" keyword or a full class name, and setUrl
            // may replace it with the class actually loaded.
            driver = getParam().getKeyValue(databaseName, KEY_DRIVER+snum, null);
			
			// No driver parameter: the jtds and useNewDriver flags decide the driver instead.
			if (driver == null){				
				Log4.trace("set default driver as it is not set in parameters for " + databaseName + "." + KEY_DRIVER+snum);
				setUrlAndDriver(databaseName, snum, dbName, dbaddress, dbport, useWindowsAuth);
			}
			else {
				Log4.trace(driver + " is driver from parameters " + databaseName + "." + KEY_DRIVER+snum);
				setUrl(driver,databaseName, snum, dbName, dbaddress, dbport, useWindowsAuth);
			}
            
            // Loads whichever class the URL builder left in driver, so the URL form and driver
            // class come from the same branch.
            Class.forName(driver);
            Properties connectionProperties = new Properties();
            // Credentials go in as properties only without integrated security; with it, the
            // driver is left to authenticate the Windows account.
            connectionProperties.put("integratedSecurity",(useWindowsAuth)?"true":"false");
            if (!useWindowsAuth){
            	connectionProperties.put("User", user);
            	connectionProperties.put("Password", password);
            }
            Log4.trace("getting connection for url "+maskPassword(url));
            setConnection(DriverManager.getConnection(url,connectionProperties));
            Log4.trace("extablished connection for url "+maskPassword(url));
            // Asking the helper for a statement right after connecting keeps any failure inside
            // this try, so it is wrapped like connection errors.
            getDBHelper().makeStatement(null);
            DatabaseMetaData dm = getDBHelper().getConnection().getMetaData();
            // Metadata and catalog listing are fetched only when debug logging is on, avoiding the
            // extra round trips otherwise.
            if (Log4.isDebugEnabled()){
            	Log4.debug("Driver Information");
            	Log4.debug("Driver Name: "+ dm.getDriverName()); 
            	Log4.debug("Driver Version: "+ dm.getDriverVersion());
            	          	
            	Log4.debug("Database Information ");
            	Log4.debug("Database Name: "+ dm.getDatabaseProductName());
            	Log4.debug("Database Version: "+ dm.getDatabaseProductVersion());
            	Log4.debug("Avalilable Catalogs ");
            	ResultSet rs = dm.getCatalogs();
            	while (rs.next()){
            		Log4.debug("catalog: " + rs.getString(1));
            		
            	}
            	rs.close();
            	rs = null;
            }
            
        } catch (SQLException sqlEx) {
        	// SQL errors keep the driver's exception as the cause, after logging its error code
        	// and SQLState.
        	Log4.debug(String.format("ErrorCode = %d", sqlEx.getErrorCode()));
        	Log4.debug(String.format("SQLState = %s", sqlEx.getSQLState()));
        	sqlEx.setNextException(new SQLException(dbName, "Database info", num));
            throw new SQLException("Fail to connect", sqlEx);
        } catch (Exception e) {
        	// url may still be null when a parameter check failed first; maskPassword returns null
        	// for that case.
        	SQLException ex =  new SQLException("Error connecting to MS SQL Server. Contact your administrator: "+maskPassword(url),e);
        	ex.setNextException(new SQLException(dbName, "Database info", num));
            throw new SQLException(ex);
        }
    }

	// hides the password embedded in a jTDS url before it is logged
	private static String maskPassword(String connectionUrl) {
		// Null passes through so error messages can be built before a URL exists.
		if (connectionUrl == null)
			return null;
		// Case-insensitive, up to the next semicolon: "...;password=abc;" becomes
		// "...;password=***;".
		return connectionUrl.replaceAll("(?i)password=[^;]*", "password=***");
	}

	/**
	 * Builds url for an explicit driver parameter; the jTDS keyword maps to the jTDS class, the
	 * two Microsoft class names keep their own URL forms, and anything else falls back to
	 * setUrlAndDriver.
	 */
	private void setUrl(String driver, String databaseName, String snum, String dbName, String dbaddress, int dbport, boolean useWindowsAuth) {
		if (driver == null){
			Log4.trace("use driver by sefault as driver is not set ");
			setUrlAndDriver(databaseName, snum, dbName, dbaddress, dbport, useWindowsAuth);			
		}
		// Same URL as the jtds flag branch of setUrlAndDriver: port always included, credentials
		// appended only without integrated security.
		if (driver.equalsIgnoreCase(JTDS)){
			url = "jdbc:jtds:sqlserver://" + dbaddress + ":" + dbport +";"+ "databaseName=" + dbName+";";
			if (!useWindowsAuth) {
				url += "user=" + user + ";" + "password=" + password + ";";
			}
			this.driver = JTDS_DRIVER;
		}
		else if (driver.equalsIgnoreCase(JDBC_DRIVER)){
			// Port is added only when positive; the driver field keeps the configured class name.
			url = String.format(	"jdbc:sqlserver://%s%s;databaseName=%s;",dbaddress,	(dbport > 0) ? ":" + dbport : "", dbName);			
		}
		else if (driver.equalsIgnoreCase(MICROSOFT_JDBC_DRIVER)){
			url = String.format(	"jdbc:microsoft:sqlserver://%s:%d;databaseName=%s",dbaddress,	dbport, dbName);
			
		}
		else{
			// Unrecognised driver names are not loaded; the flag-based default replaces both url
			// and driver.
			Log4.trace("use driver by sefault as unknown driver " + driver);
			setUrlAndDriver(databaseName, snum, dbName, dbaddress, dbport, useWindowsAuth);
		}
	}
	
	/**
	 * Picks URL and driver from flags in order: jtds (default false), then useNewDriver (default
	 * true), else the older com.microsoft.jdbc driver.
	 */
	private void setUrlAndDriver(String databaseName, String snum, String dbName, String dbaddress, int dbport, boolean useWindowsAuth) {
		
		if (getParam().getKeyBoolValue(databaseName, "jtds"+snum, false)){
			url = "jdbc:jtds:sqlserver://" + dbaddress + ":" + dbport +";"+ "databaseName=" + dbName+";";
			if (!useWindowsAuth) {
				url += "user=" + user + ";" + "password=" + password + ";";
			}						
			driver = JTDS_DRIVER;
		}
		else if (getParam().getKeyBoolValue(databaseName, USE_NEW_DRIVER+snum, true)){
			url = String.format(	"jdbc:sqlserver://%s%s;databaseName=%s;",dbaddress,	(dbport > 0) ? ":" + dbport : "", dbName);			
			driver = JDBC_DRIVER;
		}
		else{
			url = String.format(	"jdbc:microsoft:sqlserver://%s:%d;databaseName=%s",dbaddress,	dbport, dbName);
			driver = MICROSOFT_JDBC_DRIVER;
		}		
	}

    
    
    
    /**
     * Builds a fresh connector started with this one's plugin holder; a start failure is logged
     * and the unstarted instance is still returned.
     */
    @Override
    public iDBConnector getInstance() {
        SQL2000Connector ret = new SQL2000Connector();
        try {
            ret.Start(pluginHolder);
        } catch (Exception e) {
        	Log4.error("Could not start Connector", e);
        }
        return ret;
    }

    /**
     * Every connection the helper receives is wrapped so SQL text goes through makeValidRequest.
     */
    @Override
    protected DBHelper createDbHelper() {
        return new DBHelper() {
            @Override
            public Connection decorateConnection(Connection con) {
            	return new SqlServer2000Connection(con);
            }
        };
    }

    /**
     * "top 1" keeps the table-existence probe to at most one row.
     */
    @Override
    protected String getSQLforChekTable(String tableName) {
        return "SELECT top 1 * FROM " + tableName;
    }

    /**
     * Driver class name set by Connect; it is null until Connect has run.
     */
    protected String driver;
    @Override
    public String getDriver() {
        return driver;
    }
    /**
     * Connection wrapper that rewrites SQL in makeValidRequest before the wrapped connection sees
     * it.
     */
    private static class SqlServer2000Connection extends AbstractRequestCorrectorConnection {

        public SqlServer2000Connection(Connection conn) {
            super(conn);
        }

        /**
         * Patterns are compiled on first use and kept in static fields, shared by all wrapper
         * instances.
         */
        private static Pattern multiInsertCorrection = null;
        private static Pattern lengthFunctionCorrection = null;

        @Override
        protected String makeValidRequest(final String sql) {
            String query = sql;
            
            if (lengthFunctionCorrection == null)
                lengthFunctionCorrection = Pattern.compile("length\\(([a-zA-Z0-9_-]+)\\)",
                        Pattern.CASE_INSENSITIVE);
            if (multiInsertCorrection == null)
                multiInsertCorrection = Pattern.compile(
                        "(insert\\s+into\\s+[a-zA-Z0-9_-]+\\s+\\([\\s,_a-zA-Z0-9]+\\))\\s+values\\s*\\(([\\s?,a-zA-Z0-9]+)\\)((\\s*,\\s*\\([\\s?,a-zA-Z0-9]+\\))+)",
                        Pattern.CASE_INSENSITIVE);

            // matches() requires the whole request to be one multi-row insert; value lists may
            // hold only letters, digits, commas, spaces and "?" placeholders.
            Matcher multiInsertMatcher = multiInsertCorrection.matcher(query);

            if (multiInsertMatcher.matches()) {
                StringBuilder builder = new StringBuilder(multiInsertMatcher.group(1));
                builder.append(" SELECT ").append(multiInsertMatcher.group(2));
                // Trace for "INSERT INTO t (a,b) VALUES (?,?), (?,?)": group 3 ", (?,?)" becomes "
                // # ?,?", splits to "" and "?,?", giving "INSERT INTO t (a,b) SELECT ?,? UNION ALL
                // SELECT ?,?".
                for (String s : multiInsertMatcher.group(3).replaceAll(
                        "\\s*,\\s*\\(([\\s?,a-zA-Z0-9]+)\\)", " # $1").split(" # ")) {
                    // The split's first element is always empty because the replaced text starts
                    // with " # ", so it is skipped.
                    if (!s.trim().isEmpty()) {
                        builder.append(" UNION ALL ").append("SELECT ");
                        builder.append(s);
                    }
                }

                query = builder.toString();
            }

            Matcher lengthFunctionMatcher = lengthFunctionCorrection.matcher(query);
            // Every LENGTH(column) with a simple column name becomes LEN(column), in any letter
            // case, after the insert rewrite.
            if (lengthFunctionMatcher.find()) {
                query = lengthFunctionMatcher.replaceAll("LEN($1)");
            }

            return query;
        }

    }
}
