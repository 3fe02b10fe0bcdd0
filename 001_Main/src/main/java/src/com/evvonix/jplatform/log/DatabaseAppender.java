/*
 * Turns log4j events into rows of a server_log table, writing them in batches from a background
 * timer instead of on the logging thread. JDBCAppender's buffering hands each event to
 * getLogStatement, which copies the level, the trimmed message and, for a StateHolderWrap message,
 * the TID, session and context into a Line queued in logs. Every second the timer task opens a
 * connection through getConnection if needed and drains the queue with multi-row INSERTs built by
 * initPreparedStatement. The URL prefix decides whether the connection comes from the platform's
 * plugin database services, a JNDI DataSource or the log4j driver settings.
 */
package src.com.evvonix.jplatform.log;

import Main.Classes.BasePlugin;
import Main.Classes.DBConnector.DerbyConnector;
import Main.Classes.DBConnector.H2Connector;
import Main.Classes.DBConnector.MySQLConnector;
import Main.Classes.DBConnector.ODBCConnector;
import Main.Classes.DBConnector.OracleConnector;
import Main.Classes.DBConnector.SQL2000Connector;
import Main.Classes.DatabaseServices;
import Main.Classes.MultiDatabaseServices;
import Main.Classes.PluginHolder;
import Main.Classes.Util.FieldDescr;
import Main.Classes.Util.FieldDescrTime;
import Main.Classes.Util.FieldDescrVarChar;
import Main.Classes.Util.StateHolder;
import Main.Classes.Util.TableDescr;
import Main.Interfaces.iDBConnector;
import Main.Interfaces.iDBConnectorFactory;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iFieldDescrConstants;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.LoggingEvent;

public class DatabaseAppender extends JDBCAppender  implements
		iFieldDescrConstants {

	/**
	 * Largest number of rows put into one INSERT, and the batch size restored after a single-row
	 * insert fails.
	 */
	private static final int MAX_RECORDS = 200;

	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Set after a failed plugin-based connect, so repeat failures go to LogLog instead of this
	 * class's own logger.
	 */
	private boolean errorDetected = false;
	/**
	 * True while getConnection is setting up a connection; meanwhile append drops events and the
	 * timer task skips its run.
	 */
	private Boolean lockLogger = false;
	private String driverName = null;
	private iTableDescr tableDescr = null;
	/**
	 * Time in ms before which initConnectorFromSystemParametersIni does not retry: 100 ms after
	 * the plugin is not ready, 60 s after other failures.
	 */
	private long nexttrytime;
	private DatabaseServices dbWorker;

	/**
	 * One queued row; its fields follow the column order of getTableDescr.
	 */
	private class Line {
		
		private Date time;
		private String level;
		private String msg;
		private String tid;
		private int    sessionId;
		private String context;
		public Line(Date time, String level, String msg, String tid,
				int sessionId, String context) {
			super();
			this.time = time;
			this.level = level;
			this.msg = msg;
			this.tid = tid;
			this.sessionId = sessionId;
			this.context = context;
		}		
	}
	/**
	 * Queue of rows waiting to be written, shared by addLogLine and initPreparedStatement, which
	 * both synchronize on the appender.
	 */
	private ArrayList<Line> logs = null;
	private Timer writeLogsTimer = null;
	private TimerTask writeLogsTask = null;
	/**
	 * Rows per INSERT: MAX_RECORDS normally, or 1 after a failed multi-row batch, so that later
	 * statements carry one row each.
	 */
	private int insertCount = MAX_RECORDS;
	/**
	 * Set for JNDI connections, which the timer closes after every run.
	 */
	private boolean needToCloseConnection = false;
	/**
	 * Set for the length of one task run; a run that finds it set does nothing.
	 */
	private boolean runLock = false;
	
	public DatabaseAppender() {
		super();
		logs = new ArrayList<Line>();
		logs.clear();
		writeLogsTimer = new Timer("Database-log-appender");
		try {
			// First run after 1 s, then every 1 s; the task only drains the queue, so a slow
			// database delays writes but not logging calls.
			writeLogsTimer.schedule(writeLogsTask = new TimerTask() {
				private long nextTryAfterError = 0;

				@Override
				public synchronized void run()
				{
					// After a failed single-row insert, runs are skipped for 15 s.
					if( System.currentTimeMillis() < nextTryAfterError )
					{
						return;
					}

					if( !runLock )					
					{
						runLock = true;
						Thread.currentThread().setName("Database Logger");
						PreparedStatement statement = null;
						try {
							if( lockLogger )
							{
								return;
							}
							if( connection == null )
							{
								connection = getConnection(); 
							}
							if( connection == null )
							{
								return;
							}
							// Each statement takes up to insertCount lines off the queue; the loop
							// stops when initPreparedStatement returns null because the queue is
							// empty or the connection is closed.
							while( ( statement = initPreparedStatement() ) != null )
							{
								statement.executeUpdate();
								statement.close();
							}
						} catch (SQLException e) {
							// The rows of the failed statement are already off the queue. The
							// first failure of a multi-row batch only drops the batch size to 1; a
							// failure with one row resets it to 200, reports the error, closes the
							// connections and pauses for 15 s.
							if( insertCount != 1 )
							{
								insertCount = 1;
								return;
							}
							insertCount = MAX_RECORDS;
							errorHandler
								.error("Can't set parameter to SQL statement. Database connection will be closed",
										e, e.getErrorCode());
							closeConnections();
							nextTryAfterError = System.currentTimeMillis() + 15000;
						} finally {
							if (statement != null) {
								try {
									statement.close();
								} catch (SQLException e) {
									LogLog.error("Could not close statement"
											+ e.getMessage());
								}
							}
							// JNDI connections are given back after each run, so the next run asks
							// the DataSource for a fresh one.
							if( needToCloseConnection && connection != null)
							{
								try
								{
									connection.close();
									connection = null;
								}
								catch(Exception e)
								{
									LogLog.error("Cannot close connection", e);									
								}
							}
							runLock = false;
						}
					}
				}

			}, 1000, 1000);
		} catch (Exception e) {
			LogLog.error("Could not start DB Logger", e);
		}
		tableDescr = getTableDescr();
	}

	/**
	 * Built anew on each call; the six fields give the column names and order used by
	 * initPreparedStatement and setParameters, and createTable and the plugin worker create the
	 * table from it.
	 */
	protected iTableDescr getTableDescr()
	{
		return new TableDescr("server_log", true, "Log table",
				new iFieldDescr[] {
				new FieldDescrTime("logtime", "Time", 2)
				,new FieldDescr("loglevel", 10, "Level")
				,new FieldDescrVarChar("logmessage", 1000,"Message")
				,new FieldDescrVarChar("tid", 20, "TID")
				,new FieldDescr("session_id", 255, "Session ID")
				,new FieldDescrVarChar("logcontext", 100, "Context") }//fields
				, null // foreign keys
				, null // descriptors
				, new String[]{"logtime", "loglevel", "tid"});
	}
	
	/**
	 * Called by JDBCAppender's flushBuffer for each buffered event; it queues a Line and returns
	 * null, since execute ignores the SQL. The row time is taken here, not from the event. A
	 * message over 1000 chars keeps its first 999 and a context over 100 keeps its first 99; a
	 * missing session id is stored as 0.
	 */
	protected 
	String getLogStatement(LoggingEvent event) 
	{
		Date date = new Date();
		String tid = "";
		Integer session_id = null;
		String context = "";
		String messageText = event.getRenderedMessage().trim();
		if( messageText.length() > 1000)
		{
			messageText = messageText.substring(0, 999);
		}
			
		Object message = event.getMessage();
		if( message instanceof StateHolderWrap )
		{
			StateHolder state = ((StateHolderWrap)message).getState();
			tid = state.GetVarString("TID");
			if( tid == null )
			{
				tid = "";
			}
			session_id = state.getSessionID();
			context = state.getContext().getCommunicationContext();
			if( context != null && context.length() > 100)
			{
				context = context.substring(0, 99);
			}
		}
		else if( message instanceof Trace )
		{
		}
		addLogLine(new Line(date, event.getLevel().toString(), messageText, tid, session_id == null ? 0 : session_id, context));
		return null;
	}

	/**
	 * When the queue already has over 1000 lines the oldest is dropped, so it holds at most 1001.
	 */
	private synchronized void addLogLine(Line line) {
		if( logs.size() > 1000 )
		{
			logs.remove(0);
		}
		logs.add(line);
	}

	protected
	void execute(String sql) {
		// Rows are written in batches by the timer task instead.
	}
	
	/**
	 * Failures are reported through the errorHandler and close the connections instead of being
	 * thrown.
	 */
	private void createTable(iDBConnector dbConnector) throws SQLException {
		try
		{
			dbConnector.recreateTables(new iTableDescr[]{tableDescr});
		}
		catch(Exception e)
		{
			errorHandler.error("Can't create log table", e,0);
			closeConnections();
		}
	}

	/**
	 * Events logged while lockLogger is set, such as those raised while connecting, are dropped
	 * with a LogLog debug line.
	 */
	@Override
	public void append(LoggingEvent event) {
		if( lockLogger )
		{
			LogLog.debug("Log message skipped: " + event.getRenderedMessage());
			return;
		}
		super.append(event);
	}

	/**
	 * The driver class name also picks the connector type in initConnectorFromLog4JProperties.
	 */
	public void setDriver(String name) {
		super.setDriver(name);
		driverName = name;
	}

	/**
	 * Also stops the plugin database worker, so the next plugin-based connect creates a new one.
	 */
	private void closeConnections() {
		try {
			if (dbWorker != null) {
				dbWorker.Stop();
			}
			if (connection != null) {
				connection.close();
			}
			dbWorker = null;
			connection = null;
		} catch (SQLException e) {
			LogLog.error("Connection closing error", e);
		}
	}

	/**
	 * Returns the open connection if there is one. Otherwise the URL picks the source: a null URL
	 * or one starting with SystemParameters.ini uses the plugin database services, jndi: uses a
	 * JNDI DataSource, and anything else uses the log4j driver, URL, user and password. lockLogger
	 * is true during the attempt and returns to false even when it throws.
	 */
	protected Connection getConnection() {
		if (connection != null) {
			return connection;
		}
		if( lockLogger )
		{
			return null;
		}
		synchronized (lockLogger) {
			lockLogger = true;
			try
			{
				String url = getURL();
				if (url == null || url.startsWith("SystemParameters.ini")) {
					return initConnectorFromSystemParametersIni();
				} else if (url == null || url.startsWith("jndi:")) {
					needToCloseConnection = true;
					return initJNDIJProperties();
				} else {
					return initConnectorFromLog4JProperties();
				}
			}
			finally
			{
				lockLogger = false;
			}
		}
	}

	/**
	 * The part after the first colon names the DataSource under java:/comp/env, so jndi:jdbc/logs
	 * looks up jdbc/logs; with no colon, jdbc/jndiconnector is used. Failures are logged and give
	 * null.
	 */
	private Connection initJNDIJProperties() {
		String url = getURL();
		String[] parts = url.split(":");
		String section = "jdbc/jndiconnector";
		if( parts.length > 1 )
		{
			section = parts[1];
		}
		try {
			Context initContext = new InitialContext();
			Context envContext = (Context)initContext.lookup("java:/comp/env");
			DataSource ds = (DataSource)envContext.lookup(section);
			return ds.getConnection();
		} catch (Exception e) {
			LogLog.error("Could not init JNDI connector for database logger", e);
			return null;
		}
	}

	/**
	 * Returns null until the plugin holder and the DBAppender plugin have started, and checks
	 * again after 100 ms. The URL part after a colon names the database section, which defaults to
	 * database. The worker is created once and reused, and its first connector's helper supplies
	 * the connection. Any other failure is logged with the saved start error, and the next try
	 * waits 60 s.
	 */
	private synchronized Connection initConnectorFromSystemParametersIni() {
		if (connection != null) {
			return connection;
		}
		if(nexttrytime > System.currentTimeMillis()) return connection;
		iPluginHolder ph = PluginHolder.getPluginHolder();
		if (ph == null) {
			return null;
		}
		if (!ph.isStarted()) {
			return null;
		}

		try {
			// check if database appender is started
			try {
				iDBConnectorFactory db = (iDBConnectorFactory) ph
						.GetFirstObjByInterfaceEx("iDBConnectorFactory",
								"DBAppender");
				if (!((BasePlugin)db).isStarted()) {
					throw new Exception();
				}
			} catch (Exception e) {
				LogLog
						.debug("Plugin holder did not start. DB Logger does not work");
				nexttrytime =  System.currentTimeMillis() + 100;
				return null;
			}
			String url = getURL();
			String[] parts = url.split(":");
			String section = "database";
			if( parts.length > 1 )
			{
				section = parts[1]; 
			}
			
			// ph started
			if (dbWorker == null) {
				dbWorker = createDbWorker(ph, section);
			}
			MultiDatabaseServices.SingleConnection[] connectors = dbWorker.getDbConnectors();
			if (connectors == null || connectors.length == 0 || connectors[0] == null) {
				throw new Exception("No availiable connectors");
			}
			iDBConnector connector = connectors[0].getDbConnector();
			if (connector == null) {
				throw new Exception("Fail to get connector");
			}
			iDBConnector.DBHelper helper = connector.getDBHelper();
			if( helper == null )
			{
				throw new Exception("DB helper cannot be created");
			}
			Connection con = helper.getConnection();
			if( con == null )
			{
				throw new Exception("Connection cannot be created");
			}
			errorDetected = false;
			return con;
		} catch (Exception e1) {
			String error = "Database appender init is failed. " + e1.getMessage() +"; ";
			if (errorDetected) {
				LogLog.error(error, connectException);
			} else {
				log.error(error, connectException);
			}
			errorDetected = true;
			nexttrytime =  System.currentTimeMillis() + 60000;
		}
		return null;
	}

	/**
	 * Wraps the log table and section in a DatabaseServices and starts it; start and connect
	 * errors are saved in connectException instead of being thrown, so they appear in the next
	 * failure report.
	 */
	private DatabaseServices createDbWorker(iPluginHolder ph, final String section) {
		DatabaseServices dbService = new DatabaseServices(){

			@Override
			public String getShortName()
			{
				return "DbAppender";
			}	
			@Override
			public iTableDescr[] getTableList() {
				return new iTableDescr[]{tableDescr};
			}
			
			@Override
			public String getDatabaseName() {
				return section;
			}
			
			@Override
			public void Start(iPluginHolder ph) throws Exception {
				super.Start(ph);
				try
				{
					connectToDB(true, false);
				}
				catch (Exception e) {
					saveExcaption("Could not connect to database", e);
				}
			}
		};
		try {
			dbService.Start(ph);
		} catch (Exception e) {
			saveExcaption("Could not start database appender", e);
		}
		
		return dbService;
	}

	private Throwable connectException = null;
	private void saveExcaption(String msg, Throwable e)
	{
		connectException = new Throwable(msg, e);
	}

	/**
	 * The connector type comes from the first matching substring of the driver class name, checked
	 * in the order shown, so a jtds driver gets SQL2000Connector; an unknown driver gives null.
	 * After connecting, the log table is recreated.
	 */
	private Connection initConnectorFromLog4JProperties() {
		if (connection != null) {
			return connection;
		}
		iDBConnector dbConnector = null;
		if (driverName.contains("mysql")) {
			dbConnector = new MySQLConnector();
		} else if (driverName.contains("sqlserver")
				|| driverName.contains("jtds")) {
			dbConnector = new SQL2000Connector();
		} else if (driverName.contains("derby")) {
			dbConnector = new DerbyConnector();
		} else if (driverName.contains("odbc")) {
			dbConnector = new ODBCConnector();
		} else if (driverName.contains("h2")) {
			dbConnector = new H2Connector();
		} else if (driverName.contains("oracle")) {
			dbConnector = new OracleConnector();
		} else {
			LogLog.error(
					"Database driver type is not supported: " + driverName
							+ " Can't check/recreate log table.");
			return null;
		}

		try {
			Class.forName(this.driverName);
			dbConnector.setConnection(DriverManager.getConnection(databaseURL,
					databaseUser, databasePassword));
			dbConnector.getDBHelper().makeStatement(null);
			createTable(dbConnector);
		} catch (Exception e) {
			LogLog.error("Can't create database connection", e);
			return null;
		}
		return dbConnector.getDBHelper().getConnection();
	}

	
	// Insert Into server_log (logtime, loglevel, logmessage, tid, session_id, logcontext) VALUES (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?)
	protected synchronized PreparedStatement initPreparedStatement() throws SQLException {
		if (logs.size() == 0 || connection.isClosed()) {
			return null;
		} 
		StringBuilder sql = new StringBuilder();
		// Column names come from the table description in field order, which must match the order
		// in which setParameters binds values.
		iFieldDescr[] fields = getTableDescr().getFields();
		sql.append("Insert Into server_log (")
			.append(fields[0].getName() ).append(", ")
			.append(fields[1].getName() ).append(", ")
			.append(fields[2].getName() ).append(", ")
			.append(fields[3].getName() ).append(", ")
			.append(fields[4].getName() ).append(", ")
			.append(fields[5].getName() ).append(") VALUES");
		
		// Batch size is the smaller of insertCount and the queue length; with 3 queued lines and
		// insertCount 200, one statement of 3 rows is built.
		int size = Math.min(insertCount, logs.size());
		for(int i=0; i<size; i++  )
		{
			if( i > 0 )
			{
				sql.append(", (?, ?, ?, ?, ?, ?)");
			}
			else
			{
				sql.append(" (?, ?, ?, ?, ?, ?)");				
			}
		}
		PreparedStatement stmt = connection.prepareStatement(sql.toString());
		for(int i=0; i<size; i++)
		{
			Line line = logs.remove(0);
			// Each row uses six parameters, so line i starts at parameter i*6+1; the second line
			// starts at 7.
			int n = i*6;
			setParameters(stmt, n+1, line.time, line.level, line.msg, line.tid, line.sessionId, line.context);
		}
		return stmt;
	}
	
	/**
	 * Binds time, level, message, tid, session and context to six consecutive parameters from
	 * start; start 7 fills 7 to 12.
	 */
	protected void setParameters(PreparedStatement stmt, int start, Date time, String level, String message, String tid, int session, String context) throws SQLException {
		stmt.setTimestamp(start++, new Timestamp(time.getTime()));
		stmt.setString(start++, level);
		stmt.setString(start++, message);
		stmt.setString(start++, tid);
		stmt.setInt(start++, session);
		stmt.setString(start, context);
	}

	public void close() {
		// Events still in JDBCAppender's buffer are queued first, then what is queued is written
		// once before the timer stops.
		flushBuffer();
		writeLogsTask.run();
		closeConnections();
		writeLogsTimer.cancel();
		super.close();
	}
}
