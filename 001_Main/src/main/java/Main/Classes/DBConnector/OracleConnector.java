/*
 * Connects the application to an Oracle database through the thin JDBC driver and builds tables in
 * Oracle's dialect. getInstance makes a fresh copy, starts it and records it in instanceList. On
 * that copy, Connect reads the address, port, SID and credentials from getParam() under the
 * database name and hands the connection to the CommonConnector helper. createTable runs CREATE
 * TABLE, then a separate primary key constraint, indexes, and a sequence plus trigger for each
 * auto-increment column, while fillTable inserts seed rows one statement at a time. The helper
 * wraps connections in OracleConnection, which rewrites multi-row INSERT ... VALUES statements
 * into INSERT ALL.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Oracle connector. Only instances made by getInstance may connect. They are recorded in the
 * shared instanceList until they are stopped.
 */
public class OracleConnector
		extends CommonConnector
		implements iDBConnector
{
	private final static Logger Log4 = Logger.getLogger(OracleConnector.class);
	/**
	 * Driver class loaded by name in Connect before DriverManager is asked for a connection.
	 */
	String driver = "oracle.jdbc.driver.OracleDriver";

	/**
	 * Shared by every OracleConnector. getInstance fills it and Stop removes its own instance.
	 */
	static ArrayList<OracleConnector> instanceList = new ArrayList<OracleConnector>();
	/**
	 * True for any object made by the constructor; getInstance clears it on its copy, and Connect
	 * throws while it is still set.
	 */
	boolean notInstantinationProtection = true;

	/**
	 * Stops this instance and forgets it.
	 */
	public void Stop()
	{
		// The helper is cleared and the base connector stopped before the instance is dropped from
		// instanceList.
		StopReal();
		instanceList.remove(this);
	}

	/**
	 * Leaves instanceList untouched; a helper that fails to clear is only logged, and super.Stop
	 * still runs.
	 */
	public void StopReal()
	{
		try
		{
			DBHelper dbh = getDBHelper();
			if (dbh != null)
			{
				dbh.clear();
			}
		}
		catch (SQLException e)
		{
			Log4.error("Cannot stop Oracle Connector cleanly",e);
		}
		super.Stop();
	}

	@Override
	public void Connect(String databaseName)
			throws Exception
	{
		// Suffix 0 selects the plain keys such as dbname and dbport.
		Connect(databaseName, 0);
	}


	@Override
	public String getFullSQLDate()
	{
		return getFullSQLDate(new Date());
	}


	@Override
	public String getFullSQLDate(Date what)
	{
		// Two-digit day, a dash, the abbreviated month name in the default locale, then the
		// four-digit year with no separator; Connect sets that locale to English.
		return new SimpleDateFormat("dd-MMMyyyy").format(what);
	}

	@Override
	public void Start(iPluginHolder ph)
			throws Exception
	{
		super.Start(ph);
	}

	@Override
	public iDBConnector getInstance()
	{
		OracleConnector res = new OracleConnector();
		res.notInstantinationProtection = false;
		// Fills the pluginHolder of the object getInstance is called on, so later copies reuse it.
		if (pluginHolder == null)
		{
			pluginHolder = PluginHolder.getPluginHolder();
		}
		// StartReal only logs start failures, so the copy is registered and returned even when it
		// did not start.
		res.StartReal(pluginHolder);
		instanceList.add(res);
		return res;
	}

	@Override
	protected DBHelper createDbHelper()
	{
		return new DBHelper()
		{
			@Override
			public Connection decorateConnection(Connection con)
			{
				// SQL sent over this connection passes through OracleConnection.makeValidRequest.
				return new OracleConnection(con);
			}
		};
	}

	public void StartReal(iPluginHolder ph)
	{
		try
		{
			Start(ph);
		}
		catch (Exception e)
		{
			Log4.error("Could not start Connector",e);
		}
	}

	@Override
	public String getType()
	{
		return "Oracle";
	}
	
	@Override
	public String unEscape(String sql)
	{
		// Every double quote becomes a single quote, so "abc" becomes 'abc'.
		return sql.replace('"', '\'');
	}

	public int getPriority()
	{
		return 9;
	}

	public String getShortName()
	{
		return "Oracle DB Connector";
	}


	@Override
	protected void createTable(String tableName, iTableDescr tableDescr)
			throws SQLException
	{
		String req =  "CREATE TABLE "+tableName+"(";
		iFieldDescr[] m_tableField = tableDescr.getFields();
		ArrayList<String> incrementList = new ArrayList<String>();
		String pk = "";
		// Column definitions are joined with ", "; primary key and auto-increment names are
		// collected for the statements run after CREATE TABLE.
		for (int j = 0; j < m_tableField.length; j++)
		{
			req += m_tableField[j].getFieldCreationStr("ORACLE");
			if (m_tableField[j].isAutoIncrement()) incrementList.add(m_tableField[j].getName());
			if (m_tableField[j].isPrimaryKey()) pk += ", "+m_tableField[j].getName();

			if (j != m_tableField.length - 1) req += ", ";
		}
		req += ")";
		System.out.println(req);
		getDBHelper().executeUpdate(req);
		if (pk.length() > 0)
		{
			// Drops the leading comma: keys id and code give ", id, code" and then " id, code".
			pk = pk.substring(1);
			// The first argument is not referenced; %2$s is the table name and %3$s the key list,
			// so table t gets constraint t_constrant backed by unique index t_primary_index.
			req = String.format(
				"ALTER TABLE %2$s ADD CONSTRAINT %2$s_constrant PRIMARY KEY (%3$s) USING INDEX " +
						"(create unique index %2$s_primary_index on %2$s(%3$s))",
				req, tableName, pk);
			System.out.println(req);
			getDBHelper().executeUpdate(req);
		}
		// A null index array skips the loop; for table t, entries a and b give t_index_0 on (a)
		// and t_index_1 on (b).
		for(int i=0;tableDescr.getIndexFields()!=null && i < tableDescr.getIndexFields().length; i++)
		{
			String index = tableDescr.getIndexFields()[i];
			req = String.format("create index %1$s_index_%2$s on %1$s(%3$s)", tableName, i, index);
			System.out.println(req);
			getDBHelper().executeUpdate(req);
		}
		// Each auto-increment column gets sequence t_col_seq starting at 1 and a BEFORE INSERT
		// trigger that takes NEXTVAL only when the inserted value is null, so explicit values are
		// kept.
		for(String field : incrementList)
		{
			String seqName = String.format("%s_%s_seq",tableName,field);
			req = String.format("CREATE sequence %s start WITH 1 increment BY 1",seqName);
			System.out.println(req);
			getDBHelper().executeUpdate(req);

			req = String.format(
				"CREATE OR REPLACE TRIGGER %1$s_%2$s_trig before INSERT ON %1$s FOR each row begin " +
				"IF :new.%2$s IS NULL then SELECT %3$s.NEXTVAL INTO :new.%2$s FROM dual; end IF; end;",
				tableName, field, seqName);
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

		for (int i = 0, eMax = dataArray.length -1; i <= eMax; i++)
		{
			// Each seed row becomes its own INSERT with the full column list; the row string goes
			// between the parentheses as written.
			String exec =  "INSERT INTO "+tableName+" (";

			for (int j = 0, fMax = tableDescr.getFields().length -1; j <= fMax; j++)
			{
				iFieldDescr fd = tableDescr.getFields()[j];
				exec += fd.getName();
				if (j < fMax) exec += ", ";
			}

			exec += ") VALUES ";
			String str = dataArray[i];
			exec += "(" + str + ")";

			System.out.println(exec);
			getDBHelper().execute(exec);
		}
	}

	@Override
	public boolean checkDBConnection()
	{
		return super.checkDBConnection();
	}

	@Override
	public void Connect(String databaseName, int num)
			throws Exception
	{
		String snum;
		// num 0 uses plain keys; num 2 reads dbname2, dbport2 and so on.
		if (num == 0)
		{
			snum = "";
		}
		else
		{
			snum = Integer.toString(num);
		}

		// Checked outside the try, so this exception reaches the caller unchanged.
		if (notInstantinationProtection)
		{
			throw new Exception("Development problem: need to instantinate OracleConnector instead of using one, taken from PluginHolder.");
		}

		// Получаем параметры бд
		String hddDBName = getParam().getKeyValue(databaseName, "dbname" + snum, "XE");
		String port = getParam().getKeyValue(databaseName, "dbport" + snum, "1521");
		// An empty or null dbname falls back to the database name itself.
		if (hddDBName == null || hddDBName.length() == 0) hddDBName = databaseName;
		String dbAddr = getParam().getKeyValue(databaseName, "dbaddress" + snum, "localhost");
		user = getParam().getKeyValue(databaseName, "user" + snum, "system");
		password = getParam().getKeyValue(databaseName, "password" + snum, "");
		Log4.info("Using Oracle data base");
		try
		{
			// Changes the default locale of the whole JVM, which also decides the month names in
			// getFullSQLDate.
			Locale.setDefault(Locale.ENGLISH);
			Class.forName(driver).newInstance();
			// dbname is the SID, XE when not set. With the defaults the URL is
			// jdbc:oracle:thin:@localhost:1521:XE.
			url =  "jdbc:oracle:thin:@"+dbAddr+":"+port+":"+hddDBName;
			Log4.debug("Database URL: " + url);
			Connection con = DriverManager.getConnection(url, user, password);
			setConnection(con);
			// Asking the helper for a statement here means a failure at this step also lands in
			// the catch below.
			getDBHelper().makeStatement(null);
			return;
		}
		catch (ClassNotFoundException e)
		{
			Log4.error("System Error when loading " + getShortName() + "- not all required program classes are presented", e);
			// The cause is only logged; callers see just this message.
			throw new Exception("Cannot load " + getShortName() + " (no libraries?)");
		}
		catch (Exception e)
		{
			Log4.error("System failure wile loading " + getShortName(), e);
			throw new Exception("Cannot connect " + getShortName());
		}
	}

	public String getDriver()
	{
		return driver;
	}

	@Override
	protected String getSQLforChekTable(String tableName)
	{
		return "select * from " + tableName;
	}

	/**
	 * Rewrites a matching multi-row INSERT into INSERT ALL; any other SQL is returned unchanged.
	 */
	private static class OracleConnection
		extends AbstractRequestCorrectorConnection
	{

		private static final String insertAll = "insert all ";
		private static final String values = " values";
		private static final String insertAllTail = " select * from dual";

		public OracleConnection(Connection conn)
		{
			super(conn);
		}

		/**
		 * Compiled on first use and shared by all wrappers.
		 */
		private static Pattern multiInsertCorrection = null;

		@Override
		protected String makeValidRequest(String sql)
		{

			String query = sql;
			if (multiInsertCorrection == null)
			{
				// Matches only INSERT INTO name (columns) VALUES with two or more parenthesised
				// tuples made of letters, digits, ?, commas and whitespace; tuples holding quotes
				// or dots do not match and pass through as written.
				multiInsertCorrection = Pattern.compile("insert( into [a-zA-Z0-9_-]+ \\([\\s,a-zA-Z0-9_]+\\)) values\\s*(\\([\\s?,a-zA-Z0-9]+\\))((\\s*,\\s*\\([\\s?,a-zA-Z0-9]+\\))+)", Pattern.CASE_INSENSITIVE);
			}
			Matcher multiInsertMatcher = multiInsertCorrection.matcher(sql);
			if (multiInsertMatcher.matches())
			{
				StringBuilder builder = new StringBuilder(insertAll);
				// For "insert into t (a, b) values (1,2), (3,4)", group 2 is "(1,2)" and group 3
				// ", (3,4)"; marking each ", (" as " # (" and splitting gives "(1,2)" and "(3,4)",
				// so the result is "insert all  into t (a, b) values(1,2) into t (a, b)
				// values(3,4) select * from dual".
				for (String s: (multiInsertMatcher.group(2) + multiInsertMatcher.group(3).replaceAll("\\s*,\\s*\\(", " # (")).split(" # "))
				{
					builder.append(multiInsertMatcher.group(1));
					builder.append(values);
					builder.append(s);
				}
				builder.append(insertAllTail);
				query = builder.toString();
			}
			return query;
		}
	}
}
