/*
 * Exposes DBF data at a configured path as a database through the tinySQL dbfFile JDBC driver.
 * Connect turns the path, user, encoding and autoenc parameters into a jdbc:dbfFile URL plus
 * connection properties. recreateTables probes each described table and, when the probe fails,
 * runs createTable and then fillTable to build and seed it. Stop clears the DB helper before the
 * common shutdown.
 */
package Main.Classes.DBConnector;

import Main.Classes.Util.DiskTools;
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

/**
 * плагин коннектора для доступа к данным из dbf через tinysql
 */
public class TiniSQLConnector extends CommonConnector implements iDBConnector {
	private static final Logger Log4 = Logger.getLogger(TiniSQLConnector.class);
	/**
	 * Parameter keys, each read with the connection-number suffix.
	 */
	public final String KEY_PATH = "path";
	public final String KEY_ENCODING = "encoding";
	public final String KEY_AUTOENC = "autoenc";

	

	/***
	 * ф-ция для запуска инициализации
	 */
	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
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
	 * Clears the helper first; a clearing error is logged so super.Stop still runs.
	 */
	@Override
	public void Stop() {
		try {
			DBHelper dbh = getDBHelper();
			if (dbh != null)
				dbh.clear();
		} catch (SQLException e) {
			Log4.error("Cannot stop TiniSQL connector cleanly", e);
		}
		super.Stop();
	}

	@Override
	public String getType() {
		return "DBF";
	}

	@Override
	public int getPriority() {
		return 9;
	}

	@Override
	public String getShortName() {
		return "Tini SQL DB Connector";
	}

	@SuppressWarnings("unused")
	public void Connect(String databaseName,int num) throws Exception {

		String snum = (num==0)?"":Integer.toString(num);
		String databasePath = getParam().getKeyValue(databaseName, KEY_PATH+snum,"");
		databasePath = DiskTools.checkEnvInString(databasePath);
		Log4.info("Using DBF (tiniSQL) data base");
		try {
			// Reflection failures get their own messages; any other exception falls to the last
			// catch and becomes "Cannot connect".
			Class.forName(getDriver()).newInstance();
			url = "jdbc:dbfFile:" + databasePath;
			Properties p = new Properties();
			p.setProperty("user", getParam().getKeyValue(databaseName, "user"+snum, null));
			p.setProperty("encoding", getParam().getKeyValue(databaseName, KEY_ENCODING+snum, null));
			p.setProperty("autoenc", getParam().getKeyValue(databaseName, KEY_AUTOENC+snum, null));
			setConnection(DriverManager.getConnection(url,p));
			getDBHelper().makeStatement(null);
			
		} catch (InstantiationException e) {
			throw new Exception(getShortName() + ": Error when creating tables in database " + databasePath + ": "
					+ e.toString());
		} catch (IllegalAccessException e) {
			throw new Exception(getShortName() + ": Error accessing database " + databasePath + ": " + e.toString());
		} catch (ClassNotFoundException e) {
			Log4.error(
					"System Error when loading " + getShortName() + "- not all required program classes are presented",
					e);
			throw new Exception("Cannot load " + getShortName() + " (no libraries?)");
		} catch (Exception e) {
			Log4.error("System failure wile loading " + getShortName(), e);
			throw new Exception("Cannot connect " + getShortName());
		}
	}

	@Override
	public void recreateTables(iTableDescr[] tablelist) throws SQLException {
		for (int tableIndex = 0; tableIndex < tablelist.length; tableIndex++) {
			String tableName = tablelist[tableIndex].getName().toUpperCase();
			if (tablelist[tableIndex].isAQuery())
				continue;
			// проверяем, есть ли таблица в бд; если нет - создаём и заполняем
			try {
				String req = "SELECT * FROM " + tableName;
				Statement stmt = getDBHelper().makeStatement(null);
				// Limits the probe to one row, then restores the unlimited default for later use
				// of the statement.
				stmt.setMaxRows(1);
				stmt.executeQuery(req);
				stmt.setMaxRows(0);
			} catch (Exception e) {
				Log4.info("Table " + tableName + " not found. Creating new one.",e);
				createTable(tableName, tablelist[tableIndex]);
				fillTable(tableName, tablelist[tableIndex]);
			}
		}
	}

	@Override
	public void createTable(String tableName, iTableDescr tableDescr) throws SQLException {
		String req = "CREATE TABLE " + tableName + "(";

		iFieldDescr[] m_tableField = tableDescr.getFields();
		
		for (int j = 0; j < m_tableField.length; j++) {
			req = req + m_tableField[j].getFieldCreationStr("TINISQL") ;
			if (j != m_tableField.length - 1)
				req = req + ", ";
		}
		req = req + ")";
		System.out.println(req);
		getDBHelper().execute(req);
		
	}

	@Override
	protected void fillTable(String tableName, iTableDescr tableDescr) throws SQLException {
		String[] dataArray = tableDescr.getData();
		if (dataArray == null)
			return;
		int fMaxi = dataArray.length - 1;
		for (int i = 0; i <= fMaxi; i++) {
			String exec = "INSERT INTO " + tableName + " (";
			iFieldDescr fd;
			int fMax = tableDescr.getFields().length - 1;
			for (int j = 0; j <= fMax; j++) {
				fd = tableDescr.getFields()[j];
				exec = exec + fd.getName();
				if (j < fMax)
					exec += ", ";

			}

			String str;
			exec += ") VALUES ";
			str = dataArray[i];

			exec += "(" + str + ")";

			System.out.println(exec);
			getDBHelper().executeUpdate(exec);
		}
	}

	@Override
	public iDBConnector getInstance() {
		TiniSQLConnector res = new TiniSQLConnector();
		try {
			res.Start(pluginHolder);
		} catch (Exception e) {
			Log4.error("Could not start Connector", e);
		}
		return res;

	}

	@Override
	public String unEscape(String sql) {
		return sql;
	}

	@Override
	public String getFullSQLDate() {
		return getFullSQLDate(new Date());
	}

	@Override
	/**
	 * формирование даты (ы формате принятом для данной БД)
	 * 
	 */
	public String getFullSQLDate(Date what) {
		// Fourteen digits with no separators, date followed by time.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(what);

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
    	return "com.sqlmagic.tinysql.dbfFileDriver";
    }
    protected String getSQLforChekTable(String tableName){
    	return "SELECT * FROM "+tableName;
    }
}
