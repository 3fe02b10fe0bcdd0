/*
 * Connects to PostgreSQL through its JDBC driver, then creates and seeds tables that are missing.
 * Connect resolves the URL and the credential Properties once from getParam(), keyed by the
 * database name and an optional numeric suffix, and reuses them on later calls. recreateTables
 * probes each table that is not a query with a one-row SELECT. When the probe fails it calls
 * createTable, which builds one CREATE TABLE with an inline primary key and optional COLLATE
 * clauses, and then fillTable, which inserts all seed rows in a single statement. getInstance
 * returns a new, started copy that is allowed to connect.
 */
package Main.Classes.DBConnector;

import Main.Interfaces.iDBConnector;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PostGreConnector
		extends CommonConnector
		implements iDBConnector
{
	private final static Logger Log4 = Logger.getLogger(PostGreConnector.class);


	/**
	 * Both character and collate must be configured for createTable to add COLLATE clauses, yet
	 * only the collate value appears in the SQL.
	 */
	private String character = null;
	private String collate = null;


	@Override
	public void Start(iPluginHolder ph)
			throws Exception
	{
		super.Start(ph);
	}

	@Override
	protected DBHelper createDbHelper()
	{
		return new DBHelper()
		{
			@Override
			public Connection decorateConnection(Connection con)
			{
				return con;
			}
		};
	}

	public String getType()
	{
		return "PostGreSQL";
	}

	public int getPriority()
	{
		return 9;
	}

	public String getShortName()
	{
		return "PostGreSQL Connector";
	}

	/**
	 * True for any object made by the constructor; getInstance clears it on its copy, and Connect
	 * refuses to resolve parameters while it is set.
	 */
	boolean notInstantinationProtection = true;

	String driver = "org.postgresql.Driver";

	private String hddDBName = null;

	@Override
	public void Connect(String databaseName, int num)
			throws Exception
	{
		String snum;
		if (num == 0)
		{
			snum = "";
		}
		else
		{
			snum = Integer.toString(num);
		}

		try
		{
			// Parameters are resolved only on the first call; later calls reuse url and settings
			// whatever databaseName and num are.
			if (url == null && settings == null)
			{
				// Inside the try, so this exception is rethrown as "Cannot connect PostGreSQL
				// Connector".
				if (notInstantinationProtection)
				{
					throw new Exception("Development problem: need to instantinate PostGreSQLConnector instead of using one, taken from PluginHolder.");
				}

				// Получаем параметры бд
				character = getParam().getKeyValue(databaseName, "character" + snum, null);
				collate = getParam().getKeyValue(databaseName, "collate" + snum, null);
				hddDBName = getParam().getKeyValue(databaseName, "dbname" + snum, "");
				String port = getParam().getKeyValue(databaseName, "dbport" + snum, "5432");
				// An empty dbname falls back to the database name itself.
				if (hddDBName == null || hddDBName.length() == 0) hddDBName = databaseName;
				String dbAddr = getParam().getKeyValue(databaseName, "dbaddress" + snum, "localhost");
				String user = getParam().getKeyValue(databaseName, "user" + snum, "root");
				String password = getParam().getKeyValue(databaseName, "password" + snum, "");

				Log4.info("Using PostGreSQL data base");

				Class.forName(driver).newInstance();
				url = "jdbc:postgresql://" + dbAddr + ":" + port + "/" + hddDBName;

				Log4.debug("Database URL: " + url);

				settings = new Properties();
				// An empty user or password is left out of the Properties rather than sent as an
				// empty value.
				if (user != null && user.length() > 0) settings.put("user", user);
				if (password != null && password.length() > 0) settings.put("password", password);
			}

			// Runs on every call, opening a new connection from the stored url and settings.
			Connection con = DriverManager.getConnection(url, settings);
			setConnection(con);
			getDBHelper().makeStatement(null);
		}
		catch (ClassNotFoundException e)
		{
			Log4.error("System Error when loading " + getShortName() + "- not all required program classes are presented", e);
			throw new Exception("Cannot load " + getShortName() + " (no libraries?)");
		}
		catch (Exception e)
		{
			Log4.error("System failure wile loading " + getShortName(), e);
			throw new Exception("Cannot connect " + getShortName());
		}
	}

	@Override
	public void recreateTables(iTableDescr[] tablelist)
			throws SQLException
	{
		for (int tableIndex = 0; tableIndex < tablelist.length; tableIndex++)
		{
			String tableName = tablelist[tableIndex].getName();

			// Queries are skipped; for a table, a SELECT limited to one row serves as the
			// existence probe.
			if (!tablelist[tableIndex].isAQuery())
			{
				// Если таблица не существует- создаем её
				try
				{
					String req = "SELECT * FROM " + tableName;
					Statement stmt = getDBHelper().makeStatement(null);
					stmt.setMaxRows(1);
					ResultSet rs = stmt.executeQuery(req);
					stmt.setMaxRows(0);
					checkColoumns(getExistingFields(rs), tablelist[tableIndex]);
				}
				catch (SQLException e)
				{
					// Any SQLException from the probe or from the column check is treated as a
					// missing table.
					Log4.info("Table " + tableName + " not found. Creating new one.", e);
					// Если её немає то создаем новую

					createTable(tableName, tablelist[tableIndex]);
					fillTable(tableName, tablelist[tableIndex]);
				}
			}
		}
	}


	/**
	 * The column COLLATE clauses are added only when both character and collate are configured.
	 */
	public void createTable(String tableName, iTableDescr tableDescr)
		throws SQLException
	{
		String req = "CREATE TABLE " + tableName + "(";
		iFieldDescr[] m_tableField = tableDescr.getFields();
		String pk = "";
		for (int j = 0; j < m_tableField.length; j++)
		{
			req += m_tableField[j].getFieldCreationStr("PostGreSQL");

			if (m_tableField[j].isPrimaryKey())
			{
				pk += ", " + m_tableField[j].getName();
			}

			if (character != null && collate != null)
			{
				// Looks at req from its last comma (or from the start if there is none) up to but
				// not including its last character. With collate C, "name VARCHAR(50)" yields ",
				// name VARCHAR(50", which contains CHAR, so COLLATE "C" is appended. The match is
				// case-sensitive.
				int index = req.lastIndexOf(",");
				String ch = req.substring(index > 0 ? index : 0, req.length() - 1);
				if (ch.contains("CHAR") || ch.contains("TEXT"))
				{
					req += " COLLATE \"" + collate + "\"";
				}
			}

			if (j != m_tableField.length - 1) req += ", ";
		}

		if (pk.length() > 0)
		{
			// Keys id and code give ", PRIMARY KEY ( id, code)".
			req += ", PRIMARY KEY (" + pk.substring(1) + ")";
		}
		
		req += ")";
		
		System.out.println(req);
		getDBHelper().execute(req);
		// Создаем индексы
		String indexFields[] = tableDescr.getIndexFields();
		// With no index fields, nothing remains to do once the table exists.
		if(indexFields==null) return;
		
		
		for (int j = 0; j < indexFields.length; j++)
		{
			// Index names are the table name, "id" and the position, as in CommonConnector.
			req = String.format("CREATE INDEX %sid%d ON %s (%s)", tableName, j, tableName, indexFields[j]);
			System.out.println(req);
			getDBHelper().execute(req);
		}
	}

	@Override
	protected void fillTable(String tableName, iTableDescr tableDescr)
		throws SQLException
	{
		String[] dataArray = tableDescr.getData();
		if (dataArray == null) return;

		// All rows go into one INSERT: fields a, b and rows "1,'x'" and "2,'y'" give INSERT INTO t
		// (a, b) values (1,'x'), (2,'y').
		String exec =  "INSERT INTO "+tableName+" (";

		for (int i = 0, fMax = tableDescr.getFields().length -1; i <= fMax; i++)
		{
			iFieldDescr fd = tableDescr.getFields()[i];
			exec += fd.getName();
			if (i < fMax) exec += ", ";
		}

		exec += ") values ";

		for (int i = 0, eMax = dataArray.length -1; i <= eMax; i++)
		{
			String str = dataArray[i];
			exec += "(" + str + ")";
			if (i < eMax) exec += ", ";
		}

		System.out.println(exec);
		getDBHelper().execute(exec);
	}

	@Override
	public iDBConnector getInstance()
	{
		// Unlike OracleConnector, the copy is not recorded anywhere and pluginHolder is passed as
		// it is, even when null; start failures are only logged.
		PostGreConnector res = new PostGreConnector();
		res.notInstantinationProtection = false;
		try
		{
			res.Start(pluginHolder);
		}
		catch (Exception e)
		{
			Log4.error("Fail to start", e);
		}
		return res;
	}

	@Override
	public String unEscape(String sql)
	{
		return sql.replace('"', '\'');
	}

	@Override
	public String getFullSQLDate()
	{
		return getFullSQLDate(new Date());
	}

	@Override
	public String getFullSQLDate(Date what)
	{
		// Year, month and day separated by slashes, then time on a 24-hour clock.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(what);
	}

	/**
	 * Проверяем если соединение открыто
	 *
	 * @return Возвращает ложь если соединение закрыто или только для чтения
	 */
	@Override
	public boolean checkDBConnection()
	{
		try
		{
			// A null connection, or any exception during the check, also yields false; exceptions
			// are logged.
			if (getDBHelper().getConnection() == null || getDBHelper().getConnection().isClosed() ||
					getDBHelper().getConnection().isReadOnly())
			{
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
			Log4.error("Error when check database connection:", e);
		}

		return false;
	}

	public void Connect(String databaseName)
			throws Exception
	{
		Connect(databaseName, 0);
	}

	public String getDriver()
	{
		return driver;
	}

	@Override
	protected String getSQLforChekTable(String tableName)
	{
		return "SELECT * FROM " + tableName;
	}

	/**
	 * Holds user and password for DriverManager; together with url, a non-null value marks the
	 * parameters as already resolved.
	 */
	private Properties settings = null;
}
