/*
 * Connects to Microsoft SQL Server through the fixed com.microsoft.sqlserver driver and builds and
 * seeds tables from table descriptors. Connect puts server, database, user and password into one
 * URL and hands it to DriverManager; createTable and fillTable assemble plain CREATE TABLE, CREATE
 * INDEX and INSERT text and run it through the DB helper. Connections are used undecorated, so SQL
 * reaches the server as written.
 */
package Main.Classes.DBConnector;

import Main.Interfaces.iDBConnector;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iTableDescr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Коннектор для работы с базой Microsoft SQL server
 * <p/>
 */
public class SQL2005Connector extends CommonConnector implements iDBConnector {
    private static final Logger Log4 = Logger.getLogger(SQL2005Connector.class);
    
    @Override
    public int getPriority() {
        return 9;
    }

    @Override
    public String getShortName() {
        return "MS SQL 2005 Database connector";
    }

    @Override
    public String getType() {
        return "MsSQL2005";
    }

    /**
     * No port parameter is read; the address is used as written, so a port would have to appear
     * inside dbaddress.
     */
    @Override
    public void Connect(String databaseName,int num) throws Exception {
        String snum = (num==0)?"":Integer.toString(num);
        try {
            String dbaddress = getParam().getKeyValue(databaseName, "dbaddress"+snum, null);
            if ((dbaddress == null)||(dbaddress.length()==0))
                throw new Exception(String.format("parameter %s (database server address) cannot be empty", "dbaddress"));
            String dbName = getParam().getKeyValue(databaseName, "dbname"+snum, null);
            if ((dbName == null)||(dbName.length()==0))
                throw new Exception(String.format("parameter %s (database name) cannot be empty", "dbname"));
            String dbUser = getParam().getKeyValue(databaseName, "user"+snum, null);
            // Empty credentials are sent as empty URL fields after a warning.
            if ((dbUser == null)||(dbUser.length()==0)){
            	Log4.warn(String.format("database user name is not set (see parameter %s)", "user"));
                dbUser = "";
            }
            String dbPassword = getParam().getKeyValue(databaseName, "password"+snum, null);
            if ((dbPassword == null)||(dbPassword.length()==0)){
            	Log4.warn(String.format("database user password is not set (see parameter %s)", "password"));
                dbPassword = "";
            }

            Class.forName(getDriver());
            // All settings, including the password, are placed in the URL itself; no connection
            // properties are passed.
            url =String.format(	"jdbc:sqlserver://%s;databaseName=%s;user=%s;password=%s;",dbaddress,dbName, dbUser,dbPassword);
            setConnection(DriverManager.getConnection(url));
            getDBHelper().makeStatement(null);
          } catch (Exception e) {
            // Every failure, including a missing parameter, is rethrown as a plain Exception
            // carrying the original's text.
            throw new Exception(
                    "Error connecting to SQL 2005. Contact your administrator: " + e.toString());
        }
    }
    /**
     * Emits one CREATE TABLE with MSSQL field definitions, then one CREATE INDEX per index field
     * entry.
     */
    @Override
    public void createTable(String tableName,iTableDescr tableDescr) throws SQLException {
        String req = "CREATE TABLE " + tableName + "(";

        iFieldDescr[] m_tableField = tableDescr.getFields();
        String pk ="";
        for (int j = 0; j < m_tableField.length; j++) {
            req = req + m_tableField[j].getFieldCreationStr("MSSQL");
            // pk collects ", a, b" style text; substring(1) below drops only the comma, so fields
            // id and code give "PRIMARY KEY ( id, code)".
            if (m_tableField[j].isPrimaryKey()) pk +=", " + m_tableField[j].getName();
            if (j != m_tableField.length - 1) req = req + ", ";
        }
        // No primary-key fields means no PRIMARY KEY clause.
        if (pk.length()>0) req = req + ", PRIMARY KEY ("+pk.substring(1)+")";
        req = req + ")";
        System.out.println(req);
        getDBHelper().execute(req);
        String[] indexFields = tableDescr.getIndexFields();
        if (indexFields==null) return;
        for (int j=0;j<indexFields.length;j++){
            // Index names are id0, id1, ... by position, and each entry is placed verbatim as the
            // column list.
            req = String.format("CREATE INDEX id%d ON %s (%s)", j,tableName,indexFields[j]);
            System.out.println(req);
            getDBHelper().execute(req);
        }
    }
    @Override
    protected void fillTable(String tableName,iTableDescr tableDescr) throws SQLException {
        String[] dataArray = tableDescr.getData();
        if (dataArray == null) return;
        int eMax = dataArray.length - 1;
        for (int i = 0; i <= eMax; i++) {
            String exec = "INSERT INTO " + tableName + " (";
            iFieldDescr fd;
            // The column list is rebuilt for every row from all descriptor fields.
            int fMax = tableDescr.getFields().length - 1;
            for (int j = 0; j <= fMax; j++) {
                fd = tableDescr.getFields()[j];
                exec = exec + fd.getName();
                if (j < fMax) exec += ", ";
            }
            String str;
            exec += ") VALUES ";
            str = dataArray[i];
            exec += "(" + str + ")";
            System.out.println(exec);
            getDBHelper().execute(exec);
        }
    }

    @Override
    public iDBConnector getInstance() {
        SQL2005Connector ret = new SQL2005Connector();
        try {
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

    /**
     * Turns every double quote into a single quote.
     */
    public String unEscape(String sql) {
        return sql.replace('"', '\'');

    }

    @Override
    public String getFullSQLDate() {
        return getFullSQLDate(new Date());
    }

    @Override
    /** формирование даты (ы формате принятом для данной БД)
     *
     */
    public String getFullSQLDate(Date what) {
        // Eight-digit date, a space, then HH:mm:ss time, a form SQL Server parses regardless of
        // language settings.
        return new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(what);
    }
    
    
    @Override
    public boolean checkDBConnection(){
    	return true;
    }
    @Override
    public void Connect(String databaseName) throws Exception{
    	Connect(databaseName,0);
    };
    
    @Override
    public String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }
    protected String getSQLforChekTable(String tableName){
    	return "SELECT * FROM "+tableName;
    }
}
