/*
 * Connects to a MySQL server over JDBC and creates and fills any tables from a list of table
 * descriptions that are missing in that schema. Connect builds the URL and login from parameters
 * grouped under a database name, with an optional numeric suffix. It reads them only on the first
 * call and reuses the stored URL and properties after that. Only instances made by getInstance may
 * read them; getInstance starts each one and adds it to a static list. recreateTables, createTable
 * and fillTable all run through the database helper, so Connect must succeed before they are
 * called.
 */
package Main.Classes.DBConnector;

import Main.Interfaces.iDBConnector;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MySQLConnector extends CommonConnector implements iDBConnector {
    private final static Logger Log4 = Logger.getLogger(MySQLConnector.class);
    /**
     * Character set and collation read by Connect; createTable adds charset clauses only when both
     * are non-null.
     */
    private String character = null;
    private String collate = null;
    /**
     * Stays null until the first Connect; while url and settings are both null, Connect reads the
     * parameters.
     */
    private Properties settings = null;

    public MySQLConnector() {
    }

    @Override
    public void Start(iPluginHolder ph) throws Exception {
        super.Start(ph);
    }

    /**
     * Same as Start, but a start failure is only logged, so getInstance still gets a usable object
     * back.
     */
    public void StartReal(iPluginHolder ph) {
        try {
            super.Start(ph);
        } catch (Exception e) {
            Log4.error("Could not start Connector", e);
        }
    }

    @Override
    protected DBHelper createDbHelper() {
        // The helper hands the JDBC connection back unchanged.
        return new DBHelper() {
            @Override
            public Connection decorateConnection(Connection con) {
                return con;
            }
        };
    }

    /**
     * Stop this connector instance and forget it.
     */
    @Override
    public void Stop() {
        StopReal();
        // Stops first, then drops this instance from the shared list.
        instanceList.remove(this);
    }

    /**
     * Stop this connector instance and clear its database helper.
     */
    public void StopReal() {
        try {
            DBHelper dbh = getDBHelper();
            if (dbh != null)
                dbh.clear();
        } catch (SQLException e) {
            Log4.error("Stop MySQL connector", e);
        }
        super.Stop();
    }

    @Override
    public String getType() {
        return "MySQL";
    }

    /**
     * Priority of this connector.
     *
     * @return 9
     */
    @Override
    public int getPriority() {
        return 9;
    }

    /**
     * Short description of connector
     *
     * @return Description
     */
    @Override
    public String getShortName() {
        return "MySQL DB Connector";
    }

    // Only instances created through getInstance may connect
    boolean notInstantinationProtection = true;
    /**
     * Driver class loaded by reflection in Connect and returned by getDriver.
     */
    String driver = "com.mysql.jdbc.Driver";
    /**
     * Schema name used in the INFORMATION_SCHEMA lookups; set by Connect, or taken from the
     * connection's catalog on first use in recreateTables.
     */
    private String hddDBName = null;

    @Override
    public void Connect(String databaseName) throws Exception {
        // num 0 means the parameter names carry no suffix.
        Connect(databaseName, 0);
    }

    /**
     * Create and fill every table of the list that does not exist yet.
     */
    @Override
    public void recreateTables(iTableDescr[] tablelist) throws SQLException {
        for (int tableIndex = 0; tableIndex < tablelist.length; tableIndex++) {
            String tableName = tablelist[tableIndex].getName();
            // Descriptors marked as queries are skipped, so nothing is created for them.
            if (!tablelist[tableIndex].isAQuery()) {
                try {
                    if (hddDBName == null)
                        hddDBName = getDBHelper().getConnection().getCatalog();
                    String req = "SELECT * FROM INFORMATION_SCHEMA.TABLES  WHERE TABLE_SCHEMA = '" + hddDBName + "' AND table_name LIKE '" + tableName + "'";
                    Statement stmt = getDBHelper().makeStatement(null);
                    // Only whether a row exists matters, so at most one row is fetched.
                    stmt.setMaxRows(1);
                    if (!stmt.executeQuery(req).next())
                        throw new SQLException();
                    // Row limit reset to unlimited before the statement is reused.
                    stmt.setMaxRows(0);
                    // LIMIT 0 returns column metadata without rows; an SQLException from the
                    // column check also leads to create and fill.
                    checkColoumns(getExistingFields(stmt.executeQuery("SELECT * FROM " + tableName + " LIMIT 0")), tablelist[tableIndex]);
                } catch (SQLException e) {
                    Log4.info("Table " + tableName + " not found. Creating new one.", e);
                    // Таблица не создана - создаем
                    createTable(tableName, tablelist[tableIndex]);
                    fillTable(tableName, tablelist[tableIndex]);
                }
            }
        }
    }

    @Override
    public void createTable(String tableName, iTableDescr tableDescr) throws SQLException {
        String req = "CREATE TABLE " + tableName + "(";

        iFieldDescr[] m_tableField = tableDescr.getFields();

        String pk = "";
        for (int j = 0; j < m_tableField.length; j++) {
            req += m_tableField[j].getFieldCreationStr("MYSQL");
            if (m_tableField[j].isPrimaryKey()) {
                // Fields of length 255 or more get a 255-character key prefix; e.g. primary fields
                // id (10) and name (300) build pk ", id, (name(255))".
                if (m_tableField[j].getLength() >= 255)
                    pk += ", (" + m_tableField[j].getName() + "(255))";
                else
                    pk += ", " + m_tableField[j].getName();
            }

            if (character != null && collate != null) {
                // Checks the text from the last comma (or from the start for the first field) to
                // the second-last character, i.e. the field just added.
                int index = req.lastIndexOf(",");
                String ch = req.substring((index > 0 ? index : 0), req.length() - 1);
                if (ch.contains("CHAR") || ch.contains("TEXT"))
                    req += " CHARACTER SET " + character;
            }

            // Adds a separator after every field except the last.
            if (j != (m_tableField.length - 1))
                req += ", ";
        }
        if (pk.length() > 0) {
            // substring(1) drops the leading comma, giving "PRIMARY KEY ( id, (name(255)))" in the
            // example above.
            req += ", PRIMARY KEY (" + pk.substring(1) + ")";
        }
        // The table default charset and collation are added only when both values are set.
        if (character != null && collate != null) {
            req += ") DEFAULT CHARACTER SET " + character +
                    " COLLATE " + collate;
        } else {
            req += ")";
        }
        if (Log4.isDebugEnabled())
            Log4.debug("table creation query: " + req);
        getDBHelper().execute(req);

        // создание индексов
        String[] indexFields = tableDescr.getIndexFields();
        if (indexFields == null) {
            // With no index fields, the table is left without extra indexes.
            return;
        }
        try {
            for (int j = 0; j < indexFields.length; j++) {
                // Indexes are named by position: id0, id1, and so on.
                req = String.format("CREATE INDEX id%d ON %s (%s)", j, tableName, indexFields[j]);
                if (Log4.isDebugEnabled())
                    Log4.debug("index creation query: " + req);
                getDBHelper().execute(req);
            }
        } catch (Exception e) {
            // If one index fails, the rest are skipped; the table already created stays in place.
            Log4.error("Could not create Index", e);
        }
    }

    @Override
    protected void fillTable(String tableName, iTableDescr tableDescr) throws SQLException {
        String[] dataArray = tableDescr.getData();
        // Without data rows, the table is left empty.
        if(dataArray == null)
            return;
        String exec = "INSERT INTO " + tableName + " (";
        // The column list follows the descriptor's field order, and each data string must list
        // values in that same order.
        int fMax = tableDescr.getFields().length - 1;
        for (int i = 0; i <= fMax; i++) {
            iFieldDescr fd = tableDescr.getFields()[i];
            exec += (fd.getName());
            if (i < fMax) {
                exec += ", ";
            }
        }
        exec += ") values ";

        fMax = dataArray.length - 1;
        // for every data line
        for (int i = 0; i <= fMax; i++) {
            String str = dataArray[i];
            // Each data string becomes one row tuple as is; e.g. fields a, b and data {"1,'x'",
            // "2,'y'"} give "INSERT INTO t (a, b) values (1,'x'), (2,'y')".
            exec += "(" + str + ")";
            if (i < fMax) {
                exec += ", ";
            }
        }
        if (Log4.isDebugEnabled())
            Log4.debug("Fill " + tableName + ": " + exec);
        // All rows go in through one multi-row INSERT statement.
        getDBHelper().execute(exec);
    }

    /**
     * Shared by all MySQL connectors: getInstance adds to it and Stop removes its own instance.
     */
    static ArrayList<MySQLConnector> instanceList = new ArrayList<MySQLConnector>();

    @Override
    public iDBConnector getInstance() {
        MySQLConnector res = new MySQLConnector();
        // Clears the protection flag, so this instance's Connect may read the parameters.
        res.notInstantinationProtection = false;
        // Started with this connector's plugin holder; a failure is only logged.
        res.StartReal(pluginHolder);
        instanceList.add(res);
        return res;
    }

    /**
     * Replaces double quotes with single quotes.
     */
    @Override
    public String unEscape(String sql) {
        return sql.replace('\"', '\'');
    }

    @Override
    public String getFullSQLDate() {
        return getFullSQLDate(new Date());
    }

    @Override
    public String getFullSQLDate(Date what) {
        // A new formatter is made on each call: slash-separated date, then 24-hour time with
        // seconds.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(what);
    }

    @Override
    public boolean checkDBConnection() {
        try {
            // Fails on a null, closed or read-only connection, or when isValid gets no answer
            // within 60 seconds.
            if (getDBHelper().getConnection() == null || getDBHelper().getConnection().isClosed()
                    || getDBHelper().getConnection().isReadOnly() || !getDBHelper().getConnection().isValid(60))
                return false;
            return true;
        } catch (Exception e) {
            Log4.error("Error when check database connection", e);
            // Any exception during the check is logged and counts as a broken connection.
            return false;
        }
    }

    /**
     * Connect to the MySQL database described by the parameters of databaseName.
     *
     * @param num
     *             0, 1, 2 ... suffix of the parameter names
     * @throws Exception If cannot connect database
     */
    @Override
    public void Connect(String databaseName, int num) throws Exception {
        String snum = "";
        // E.g. num 2 reads "dbname2", "dbport2", "user2" and so on.
        if (num != 0)
            snum = Integer.toString(num);
        String port;
        String dbAddr;
        try {
            // Parameters are read only once; later calls reconnect with the stored url and
            // settings.
            if (this.url == null && this.settings == null) {
                if (notInstantinationProtection) {
                    // This exception is caught by the general catch below and rethrown as "Cannot
                    // connect".
                    throw new Exception("Development problem: need to instantinate MySQLConnector instead of using one, taken from PluginHolder.");
                }
                character = this.getParam().getKeyValue(databaseName, "character" + snum, null);
                collate = this.getParam().getKeyValue(databaseName, "collate" + snum, null);


                hddDBName = this.getParam().getKeyValue(databaseName, "dbname" + snum, "");
                // Defaults when a parameter is absent: port 3306, address localhost, user root,
                // empty password.
                port = this.getParam().getKeyValue(databaseName, "dbport" + snum, "3306");
                // An empty or missing dbname falls back to the database name itself.
                if (hddDBName == null || hddDBName.length() == 0)
                    hddDBName = databaseName;
                dbAddr = this.getParam().getKeyValue(databaseName, "dbaddress" + snum, "localhost");
                user = this.getParam().getKeyValue(databaseName, "user" + snum, "root");
                password = this.getParam().getKeyValue(databaseName, "password" + snum, "");
                if (Log4.isInfoEnabled())
                    Log4.info("Using MySQL connector for data base [" + hddDBName + "]");
                // A missing driver class ends up in the ClassNotFoundException branch with the "no
                // libraries" message.
                Class.forName(driver).newInstance(); //driver load
                url = "jdbc:mysql://" + dbAddr + ":" + port + "/" + hddDBName;
                Log4.debug("Database URL: " + url);
                settings = new Properties();
                // An empty user or password is left out of the connection properties.
                if (user != null && user.length() > 0)
                    settings.put("user", user);
                if (password != null && password.length() > 0)
                    settings.put("password", password);
            }

            setConnection(DriverManager.getConnection(url,settings));
            getDBHelper().makeStatement(null);
        } catch (ClassNotFoundException e) {
            Log4.error("System Error when loading " + getShortName() + "- not all required program classes are presented", e);
            throw new Exception("Cannot load " + getShortName() + " (no libraries?)");
        } catch (SQLException e) {
            Log4.debug(String.format("ErrorCode = %d", e.getErrorCode()));
            Log4.debug(String.format("SQLState = %s", e.getSQLState()));
            // Chains an extra exception that carries the schema name, a fixed SQLState and num as
            // the vendor code, then wraps it as "Fail to connect".
            e.setNextException(new SQLException(hddDBName, "28000", num));
            throw new SQLException("Fail to connect", e);
        } catch (Exception e) {
            Log4.error("System failure wile loading " + getShortName(), e);
            throw new Exception("Cannot connect " + getShortName());
        }
    }

    @Override
    public String getDriver() {
        return this.driver;
    }

    @Override
    protected String getSQLforChekTable(String tableName) {
        // The same existence lookup that recreateTables runs.
        return "SELECT * FROM INFORMATION_SCHEMA.TABLES  WHERE TABLE_SCHEMA = '" + hddDBName + "' AND table_name LIKE '" + tableName + "'";
    }
}
