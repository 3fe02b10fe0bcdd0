/*
 * Connects to an ODBC data source over the JDBC-ODBC bridge driver, with the source name taken
 * from the "dbname" parameter and an optional user and password. Table creation is left to the
 * parent class. The connector keeps the last table list it was given so that checkDBConnection can
 * probe the database by selecting from the first table. getInstance returns a new started instance
 * on every call and keeps no record of it.
 */
package Main.Classes.DBConnector;

import Main.Interfaces.iDBConnector;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ODBCConnector extends CommonConnector implements iDBConnector {
    private final static Logger Log4 = Logger.getLogger(ODBCConnector.class);
    /**
     * Data source name set by Connect; used in the URL and in the chained connect exception.
     */
    private String dbName;

    @Override
    public int getPriority() {
        return 9;
    }

    @Override
    public String getShortName() {
        return "ODBCDatabaseConnector";
    }

    @Override
    public String getType() {
        return "ODBC";
    }

    @Override
    public void Start(iPluginHolder ph) throws Exception {
        super.Start(ph);
    }

    @Override
    public void Connect(String databaseName) throws Exception {
        Connect(databaseName, 0);
    }

    /**
     * Last list passed to recreateTables; null until then.
     */
    private iTableDescr[] tablelist = null;

    @Override
    public iDBConnector getInstance() {
        ODBCConnector ret = new ODBCConnector();
        try {
            // A start failure is only logged; the instance is returned anyway.
            ret.Start(pluginHolder);
        } catch (Exception e) {
            Log4.error("Could not start Connector", e);
        }
        return ret;
    }

    @Override
    protected DBHelper createDbHelper() {
        return new DBHelper() {
            @Override
            public Connection decorateConnection(Connection con) {
                return con;
            }
        };
    }

    @Override
    public boolean checkDBConnection() {
        try {
            if (getDBHelper().getConnection() == null || getDBHelper().getConnection().isClosed()
                    || getDBHelper().getConnection().isReadOnly() || !executeRequestForOneTable())
                return false;
            return true;
        } catch (SQLException e) {
            Log4.error("SQL Error when check database connection", e);
            return false;
        } catch (Exception e) {
            Log4.error("Error when check database connection", e);
            return false;
        }
    }

    private boolean executeRequestForOneTable() throws SQLException {
        // Before any table list is known, the probe passes without running a query.
        if (tablelist == null || tablelist.length == 0)
            return true;
        String tableName = tablelist[0].getName();
        String sql = "Select * from " + tableName;
        getDBHelper().execute(sql);
        // Returns true whenever the query runs; failure shows up only as a thrown exception.
        return true;
    }

    @Override
    public void recreateTables(iTableDescr[] tablelist) throws SQLException {
        // Stored before the parent call, so the connection check uses this list even if table
        // creation fails.
        this.tablelist = tablelist;
        super.recreateTables(tablelist);
    }

    /**
     * Connect to the ODBC data source described by the parameters of databaseName.
     *
     * @param num
     *            0, 1, 2 ... suffix of the parameter names
     * @throws Exception If cannot connect database
     */
    @Override
    public void Connect(String databaseName, int num) throws Exception {
        String snum = "";
        if (num != 0)
            snum = Integer.toString(num);
        try {
            dbName = getParam().getKeyValue(databaseName, "dbname" + snum, null);
            // The error names the unsuffixed parameter; it is caught below and rethrown with the
            // administrator message.
            if (dbName == null || dbName.length() == 0)
                throw new Exception(String.format("parameter %s.%s (database name) cannot be empty", databaseName, "dbname"));
            String dbUser = getParam().getKeyValue(databaseName, "user" + snum, null);
            String dbPassword = getParam().getKeyValue(databaseName, "password" + snum, null);

            Class.forName(getDriver());
            // E.g. dbname Sales gives jdbc:odbc:Sales.
            url = "jdbc:odbc:" + dbName;
            // Credentials are passed only when a user is configured; the password may still be
            // null.
            if (dbUser != null)
                setConnection(DriverManager.getConnection(url, dbUser, dbPassword));
            else
                setConnection(DriverManager.getConnection(url));
            getDBHelper().makeStatement(null);
        } catch (SQLException e) {
            Log4.debug(String.format("ErrorCode = %d", e.getErrorCode()));
            Log4.debug(String.format("SQLState = %s", e.getSQLState()));
            // Chains an exception that carries the source name, a fixed SQLState and num, as in
            // the MySQL connector.
            e.setNextException(new SQLException(dbName, "28000", num));
            throw new SQLException("Fail to connect", e);
        } catch (Exception e) {
            throw new Exception("Error connecting to ODBC. Contact your administrator: " + e.getMessage());
        }
    }

    @Override
    protected String getSQLforChekTable(String tableName) {
        // This query fails when the table does not exist, which is how the table check detects it.
        return "SELECT * FROM " + tableName;
    }

    @Override
    public String getDriver() {
        return "sun.jdbc.odbc.JdbcOdbcDriver";
    }
}
