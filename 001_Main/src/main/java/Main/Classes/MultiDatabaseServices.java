/*
 * Keeps one database connector per configured database number for a plugin and runs SQL through
 * them, retrying and reconnecting when a call fails. Each execute or query method gets its
 * connector from getSingleConnectorWithReconnectCheck, rewrites the SQL with that connector's
 * unEscape, and on SQLException flags the connector and tries again, up to maxDbReconnectCount
 * extra times, with a forced reconnect before each retry. Start reads timeouts and the retry count
 * from parameters and registers a timer task that calls reconnectIfNecessary, which checks every
 * connector under MainLock. connect must run before any request because it builds the dbConnectors
 * array, and Stop tears the array down. The nested SingleConnection holds per-connector state and
 * hands out prepared statements whose execute calls recover from SQL errors by reconnecting.
 */
package Main.Classes;

import Main.Classes.Util.systemExit;
import Main.Interfaces.iCommonTimer;
import Main.Interfaces.iDBConnector;
import Main.Interfaces.iDBConnectorFactory;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iMultiDatabaseServices;
import Main.Interfaces.iParam;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;
import Main.Interfaces.iTimerCallable;
import Main.Remote.TableView.Common.client.CommonDataFilter;
import Main.Remote.TableView.Common.client.CommonTableColumn;
import Main.Remote.TableView.Common.client.tableName;
import Main.Remote.TableView.Module.iDBaccessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Serves two roles: the multi-database execution service and the table-view accessor (columns, row
 * count, paged rows), with table names checked against getTableList().
 */
public abstract class MultiDatabaseServices extends BasePlugin implements
        iMultiDatabaseServices, iDBaccessor {
    private static final Logger Log4 = Logger
            .getLogger(MultiDatabaseServices.class);

    /**
     * Parameter key for the pause in milliseconds before a reconnect attempt, read with a default
     * of 500 in lockAndReconnect and in prepared-statement recovery.
     */
    public static final String RECONNECT_DELAY = "reconnect.delay";

    /**
     * Parameter key for the number of extra attempts a failing request gets; Start stores it in
     * maxDbReconnectCount, so with the default 3 a request runs at most four times.
     */
    public static final String RECONNECT_COUNT = "reconnect.count";

    /**
     * Returns the internal array itself; it is null before connect and after Stop.
     */
    public SingleConnection[] getDbConnectors() {
        return dbConnectors;
    }

    /**
     * Throws NullPointerException before connect or after Stop, because dbConnectors is null then.
     */
    public int getDBCount() {
        return dbConnectors.length;
    }

    /**
     * Held by reconnectIfNecessary for a whole health-check pass; a caller that finds it already
     * locked skips its pass.
     */
    protected ReentrantLock MainLock = new ReentrantLock();

    /**
     * Hook that logs each statement at trace level just before it is sent; subclasses may override
     * it.
     */
    protected void doPrintAllSQL(String sql) {
        Log4.trace(sql);
    }

    /**
     * Runs sql on connector num through its DB helper. Attempt 0 reconnects only if the connector
     * is flagged, and each later attempt forces a reconnect. With maxDbReconnectCount 3, attempts
     * 0 to 3 run and the SQLException from attempt 3 is wrapped and thrown. Returns true on
     * success; the false at the end is reached only if the loop body never runs, which happens
     * when the count is negative.
     */
    public boolean execute(String sql, int num)
            throws SQLException {
        boolean res = true;
        int recCnt = 0;
        SingleConnection sc=null;
        while (recCnt <= maxDbReconnectCount) {
            try {
                sc=getSingleConnectorWithReconnectCheck(num, recCnt > 0);
                // The SQL is rewritten before logging, so the trace shows the text actually sent
                // to the database.
                sql=unEscape(sql,num);
                doPrintAllSQL(sql);
                sc.dbConnector.getDBHelper().execute(sql);
                // This timestamp lets checkDBConnection skip its explicit probe while the
                // connector has been used within checkconnectiontimeout minutes.
                sc.lastSuccessfulExecTime = new Date();
                return res;
            } catch (SQLException e) {
                if(Log4.isTraceEnabled())
                    Log4.trace("Failed query " + sql);
                // sc stays null when the slot was empty; otherwise the flag makes the next call
                // reconnect first.
                if (sc != null)
                    sc.problemDetected=true;
                // Only the last permitted attempt rethrows; earlier failures fall through to
                // another try.
                if (recCnt == maxDbReconnectCount)
                    throw new SQLException("Execution of database request is failed",e);
                recCnt++;
            }
        }
        return false;
    }

    /**
     * Same retry pattern as execute, but runs on a new scroll-insensitive, read-only Statement
     * from the connector's JDBC connection, closed in finally after each attempt. A non-SQL
     * exception is logged under the recordset message, flags the connector and is wrapped at once
     * without any retry.
     */
    public boolean executeOwnStmt(String sql, int num)
            throws SQLException {
        boolean res = true;
        int recCnt = 0;
        SingleConnection sc=null;
        while (recCnt <= maxDbReconnectCount) {
            try {
                sc=getSingleConnectorWithReconnectCheck(num, recCnt > 0);
                Statement st = createOwnJdbcStatement(num, sc, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                try {
                    sql = unEscape(sql, num);
                    doPrintAllSQL(sql);
                    st.execute(sql);
                } finally {
                    st.close();
                }
                sc.lastSuccessfulExecTime=new Date();
                return res;
            } catch (SQLException e) {
                if (Log4.isTraceEnabled())
                    Log4.trace("Failed query " + sql);
                if(sc!=null)
                    sc.problemDetected=true;
                if (recCnt == maxDbReconnectCount)
                    throw new SQLException("Execution of database request is failed", e);
                recCnt++;
            } catch (Exception e) {
                reportNotUpdatableRC(sc, e);
                throw new SQLException(e);
            }
        }
        return false;
    }

    /**
     * Returns the row count from the DB helper's executeUpdate, with the same attempt and
     * reconnect loop as execute; the 0 after the loop is returned only if the loop never runs.
     */
    public int executeUpdate(String sql, int num)
            throws SQLException {
        int res = 0;
        String error = "Execution of database request is failed";
        int recCnt = 0;
        SingleConnection sc=null;
        while (recCnt <= maxDbReconnectCount) {
            try {
                sc=getSingleConnectorWithReconnectCheck(num, recCnt > 0);
                sql = unEscape(sql, num);
                doPrintAllSQL(sql);
                res = sc.dbConnector.getDBHelper().executeUpdate(sql);
                sc.lastSuccessfulExecTime = new Date();
                return res;
            } catch (SQLException e) {
                if (Log4.isTraceEnabled())
                    Log4.trace("Failed query: "+sql);
                if (sc!= null)
                    sc.problemDetected=true;
                if (recCnt == maxDbReconnectCount)
                    throw new SQLException(error, e);
                recCnt++;
            }
        }
        return res;
    }

    /**
     * Update form of executeOwnStmt: the driver's row count comes from a Statement made for this
     * attempt and closed in finally, and non-SQL exceptions are reported by reportNotUpdatableRC
     * and wrapped without retry.
     */
    public int executeUpdateOwnStmt(String sql, int num)
            throws SQLException {
        int res = 0;
        String error = "Execution of database request is failed";
        int recCnt = 0;
        SingleConnection sc=null;
        while (recCnt <= maxDbReconnectCount) {
            try {
                sc=getSingleConnectorWithReconnectCheck(num, recCnt > 0);
                Statement st = createOwnJdbcStatement(num, sc, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                try {
                    sql = unEscape(sql, num);
                    doPrintAllSQL(sql);
                    res = st.executeUpdate(sql);
                } finally {
                    st.close();
                }
                sc.lastSuccessfulExecTime = new Date();
                return res;
            } catch (SQLException e) {
                if (Log4.isTraceEnabled())
                    Log4.trace("Failed query " + sql);
                if (sc!= null)
                    sc.problemDetected=true;
                if (recCnt == maxDbReconnectCount)
                    throw new SQLException(error, e);
                recCnt++;
            } catch (Exception e) {
                reportNotUpdatableRC(sc, e);
                throw new SQLException(e);
            }
        }
        return res;
    }

    /**
     * Returns the helper's ResultSet; callers in this class close it in finally, as getRowsCount
     * and getRows do.
     */
    public ResultSet executeQuery(String sql, int num)
            throws SQLException {
        String error = "Execution of database request is failed";
        int recCnt = 0;
        ResultSet res;
        SingleConnection sc=null;
        while (recCnt <= maxDbReconnectCount) {
            try {
                sc=getSingleConnectorWithReconnectCheck(num, recCnt > 0);
                sql = unEscape(sql, num);
                doPrintAllSQL(sql);
                res = sc.dbConnector.getDBHelper().executeQuery(sql);
                // Same object as sc, reached directly through the array by index num.
                dbConnectors[num].lastSuccessfulExecTime = new Date();
                return res;
            } catch (SQLException e) {
                if (Log4.isTraceEnabled())
                    Log4.trace("Failed query " + sql);
                if (sc!= null)
                    sc.problemDetected=true;
                if (recCnt == maxDbReconnectCount)
                    throw new SQLException(error, e);
                recCnt++;
            }
        }
        return null;
    }

    /**
     * Shared first step of the six retrying execute and query methods. An empty slot throws at
     * once. A flagged connector, or any retry (needToReconnect), goes through lockAndReconnect
     * first. A connector still not marked connected resets its retry counter and throws
     * "connection refused". Because the exception is thrown inside the caller's try, it lands in
     * that caller's catch and uses up one attempt.
     */
    private SingleConnection getSingleConnectorWithReconnectCheck(int num, boolean needToReconnect)
            throws SQLException {
        SingleConnection sc=dbConnectors[num];
        if (sc == null)
            throw new SQLException("DB Connector " + num + " is empty. " + databaseProblemErrorMessage);
        if (sc.problemDetected || needToReconnect)
            lockAndReconnect(num);
        if (!sc.isDatabaseConnected()) {
            sc.connectionRetryCounter = 0;
            throw new SQLException("Database connection refused.");
        }
        return sc;
    }

    /**
     * Alias for executeQueryOwnStmt, so the caller gets a scroll-insensitive result set on its own
     * statement.
     */
    public ResultSet getResultSet(String sql, int num)
            throws SQLException {
        return executeQueryOwnStmt(sql, num);
    }

    /**
     * Suffix added to the errors for a missing connector, helper, connection or statement.
     */
    private String databaseProblemErrorMessage = "Please restart and notify program vendor about this error.";

    /**
     * Query on a Statement made for this call, so the result scrolls independently of the helper's
     * shared statement. The statement is left open here because closing a JDBC Statement also
     * closes its ResultSet. A non-SQL failure flags the slot and is thrown at once under the
     * recordset message.
     */
    public ResultSet executeQueryOwnStmt(String sql, int num)
            throws SQLException {
        String error = "Execution of database request is failed";
        int recCnt = 0;
        ResultSet res;
        SingleConnection sc=null;
        while (recCnt <= maxDbReconnectCount) {
            try {
                sc=getSingleConnectorWithReconnectCheck(num, recCnt>0);

                Statement st = createOwnJdbcStatement(num, sc, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                sql = unEscape(sql, num);
                doPrintAllSQL(sql);
                res = st.executeQuery(sql);
                sc.lastSuccessfulExecTime = new Date();
                return res;
            } catch (SQLException e) {
                if (Log4.isTraceEnabled())
                    Log4.trace("Failed query " + sql);
                if (sc != null)
                    sc.problemDetected=true;
                if (recCnt == maxDbReconnectCount)
                    throw new SQLException(error, e);
                recCnt++;
            } catch (Exception e) {
                error = "Database provider does not support updatable recordsets";
                dbConnectors[num].problemDetected=true;
                throw new SQLException(error, e);
            }
        }
        return null;
    }

    /**
     * Logs a non-SQL failure from the own-statement paths under the recordset message, and flags
     * the connector if one was obtained, so the next call on it reconnects first.
     */
    private void reportNotUpdatableRC(SingleConnection sc, Exception e) {
        String error;
        error = "Database provider does not support updatable recordsets";
        Log4.error(error, e);
        if (sc != null)
            sc.problemDetected=true;
    }

    /**
     * Follows connector to DB helper to JDBC connection and throws a descriptive SQLException at
     * the first null link. It then creates a Statement with the given scroll type and concurrency,
     * and throws if the driver returns null.
     */
    private Statement createOwnJdbcStatement(int num, SingleConnection sc, int resultSetType,
                                             int resultSetConcurrency)
            throws SQLException {
        Connection con;
        iDBConnector dbc = sc.dbConnector;
        if (dbc == null) {
            throw new SQLException("DB Connector module " + num + " is empty. " + databaseProblemErrorMessage);
        }
        iDBConnector.DBHelper dbh = dbc.getDBHelper();
        if (dbh == null) {
            throw new SQLException("DB cpmmection information is incorrect for db " + num + ". " + databaseProblemErrorMessage);
        }
        con = dbh.getConnection();
        if (con == null) {
            throw new SQLException("JDBC connection " + num + " is failed. " + databaseProblemErrorMessage);
        }
        Statement stmt = con.createStatement(resultSetType, resultSetConcurrency);
        if (stmt == null)
            throw new SQLException("Cannot create JDBC statement." + databaseProblemErrorMessage);
        return stmt;
    }

    /**
     * Shared timer found through the plugin holder in Start; its task calls reconnectIfNecessary.
     * Start and Stop both stop it by the same name, which is built from toString().
     */
    private iCommonTimer reconnectTimer = null;
    private static String COMMON_TIMER_NAME = "iCommonTimer";

    public static final String KEY_COUNT_DB = "dbcount";
    /**
     * Minutes a connected, unflagged connector may go without a successful call before
     * checkDBConnection probes it; 60000 * 10 ms gives 10 minutes by default.
     */
    protected int checkconnectiontimeout = 10;
    protected int recoverconnectiontimeout = 5;
    protected int reconnecttimeout = 10;
    /**
     * Extra attempts after a first failure, for both the service methods and the
     * prepared-statement wrapper; Start overwrites it from RECONNECT_COUNT.
     */
    private int maxDbReconnectCount = 3;
    /**
     * Keys read from the parameter section named by getDatabaseName() in Start.
     */
    private static String
            KEY_CHECK_CONNECTION_TIMEOUT = "checkconnectiontimeout",
            KEY_RECOVER_CONNECTION_TIMEOUT = "recoverconnectiontimeout",
            KEY_RECONNECT_TIMEOUT = "reconnecttimeout",
            KEY_AUTORECONNECT = "autoreconnect";

    /**
     * After the base start, loads timeouts and the retry count from this database's parameter
     * section, each with a default. When autoreconnect is on (default true), any earlier timer
     * registration under this name is stopped first, so a restart does not leave two reconnect
     * tasks. The first iCommonTimer the holder returns then gets a task that runs
     * reconnectIfNecessary, starting from the current time.
     */
    public void Start(iPluginHolder ph)
            throws Exception {
        super.Start(ph);
        checkconnectiontimeout = getParam().getKeyIntValue(this.getDatabaseName(), KEY_CHECK_CONNECTION_TIMEOUT, 10);
        recoverconnectiontimeout = getParam().getKeyIntValue(this.getDatabaseName(), KEY_RECOVER_CONNECTION_TIMEOUT, 5);
        reconnecttimeout = getParam().getKeyIntValue(this.getDatabaseName(), KEY_RECONNECT_TIMEOUT, 10);
        maxDbReconnectCount= getParam().getKeyIntValue(this.getDatabaseName(), RECONNECT_COUNT, maxDbReconnectCount);
        boolean autoReconnect = getParam().getKeyBoolValue(this.getDatabaseName(), KEY_AUTORECONNECT, true);
        if (autoReconnect) {
            if (reconnectTimer != null) {
                reconnectTimer.stopTimer("Database connector" + this.toString());
                reconnectTimer = null;
            }
            reconnectTimer = (iCommonTimer) ph.GetObjByInterface(COMMON_TIMER_NAME, this.getShortName()).get(0);
            if (reconnectTimer != null) {
                reconnectTimer.setTimer(new iTimerCallable() {
                    public void startProcess() {
                        reconnectIfNecessary();
                    }
                }, "Database connector" + this.toString(), -1, Calendar.getInstance(), 1);
            }
        }
    }

    /**
     * Makes sure only one request thread reconnects at a time; a thread that finds it held returns
     * without reconnecting and goes on to the connected check.
     */
    protected ReentrantLock ReconnectLock = new ReentrantLock();

    /**
     * Timer-driven health pass. It returns early if no connectors are built yet or if another pass
     * holds MainLock. For each connector that checkDBConnection reports unhealthy, it increments
     * the retry counter, then reconnects and clears the error flag and counter. An exception ends
     * the whole pass, and the error for the failing connector is logged only once per streak
     * through isReconnectErrorDetected.
     */
    public void reconnectIfNecessary() {
        if (dbConnectors == null || dbConnectors.length == 0) {
            Log4.debug("List of connectors is not (yet) initialized. Nothing to reconnect.");
            return;
        }
        if (MainLock.isLocked())
            return;
        MainLock.lock();
        // Declared outside the loop so the catch block knows which connector failed.
        int num = 0;
        try {
            for (num = 0; num < dbConnectors.length; num++) {
                if (!checkDBConnection(num)) {
                    dbConnectors[num].connectionRetryCounter++;
                    long time = System.currentTimeMillis();

                    // Example: prevTime starts at 0, so the first failure always passes this test;
                    // the counter is traced, zeroed and prevTime set, and the test stays false for
                    // the next 60000 ms.
                    if (time - dbConnectors[num].prevTime > 60000) {
                        if (Log4.isTraceEnabled())
                            Log4.trace("Reconnect tries count: " + dbConnectors[num].connectionRetryCounter);
                        dbConnectors[num].connectionRetryCounter = 0;
                        dbConnectors[num].prevTime = time;
                    }
                    reConnectDB(num);
                    // Reached only when reConnectDB did not throw, so the next failure will be
                    // logged again.
                    dbConnectors[num].isReconnectErrorDetected = false;
                    dbConnectors[num].connectionRetryCounter = 0;
                }
            }
        } catch (Exception e) {
            // num still holds the index of the connector whose check or reconnect threw.
            if (!dbConnectors[num].isReconnectErrorDetected)
                Log4.error("Database keep-alive call failed", e);
            dbConnectors[num].isReconnectErrorDetected = true;
        } finally {
            MainLock.unlock();
        }
    }

    /**
     * Called from getSingleConnectorWithReconnectCheck. It sleeps RECONNECT_DELAY ms (default 500)
     * and then reconnects under ReconnectLock, unless another thread holds it. Failures are logged
     * and swallowed; the caller then decides by the connected flag.
     */
    private void lockAndReconnect(int num) {
        try {
            Thread.sleep(getParam().getKeyIntValue(getDatabaseName(), RECONNECT_DELAY, 500));
        } catch (InterruptedException ex) {
        }
        // Another thread is already reconnecting; this one returns and leaves the decision to the
        // caller's connected check.
        if (ReconnectLock.isLocked()) {
            return;
        }
        ReconnectLock.lock();
        try {
            reConnectDB(num);
        } catch (Exception e) {
            Log4.error("Database connection keep-alive during lock/reconnect attempt failed", e);
            return;
        } finally {
            ReconnectLock.unlock();
        }
    }

    /**
     * Hook run after each successful reconnect in reConnectDB, for subclasses that must set up
     * state again on the new connection.
     */
    protected void initAfterReconnect() {
        Log4.debug("initAfterReconnect from MultidatabaseServices");
    }


    public int getPriority() {
        return 15;
    }

    /**
     * One entry per configured database, indexed by connector number rather than by database
     * number. connect builds it lazily and Stop sets it to null.
     */
    private SingleConnection[] dbConnectors = null;

    /**
     * An index out of range or an empty slot reports false; a slot whose connector object is
     * missing is also forced to disconnected.
     */
    public boolean isDatabaseConnected(int num) {
        if (dbConnectors == null || dbConnectors.length <= num || dbConnectors[num] == null)
            return false;
        if (dbConnectors[num].dbConnector == null)
            dbConnectors[num].setDatabaseConnected(false);
        return dbConnectors[num].isDatabaseConnected();
    }

    /**
     * Indexes past the end are ignored. Marking a connector disconnected first calls
     * closeAllPreparedStatements for it.
     */
    public void setDatabaseConnected(boolean databaseConnected, int num) {
        if (dbConnectors == null || num >= dbConnectors.length)
            return;
        if (!databaseConnected)
            closeAllPreparedStatements(num);
        dbConnectors[num].setDatabaseConnected(databaseConnected);
    }

    /**
     * Fetched from the plugin holder on first use by connect or setAnotherParametersForConnector;
     * it makes one iDBConnector for each database number.
     */
    iDBConnectorFactory dbConnectorFactory = null;
    /**
     * Parameters that override getParam() in connect once setAnotherParametersForConnector has set
     * them.
     */
    private iParam newParam = null;

    /**
     * Connects with table recreation; failures are only logged.
     */
    public void ConnectToDB() {
        ConnectToDB(true);
    }

    /**
     * Passes systeExitOnError true, so connectToDB hands failures to systemExit.exit; the catches
     * here log whatever still escapes.
     */
    public void ConnectToDB(boolean recreateTables) {
        try {
            connectToDB(recreateTables, true);
        }
        catch (java.lang.NullPointerException e){
            Log4.error("Configuration or programming error opening database", e);
        }
        catch (SQLException e) {
            Log4.error("SQL error opening database while", e);
        }
    }

    /**
     * A NullPointerException is reported as missing parameters and any other failure as a
     * connection problem. With systeExitOnError false both are rethrown as SQLException; otherwise
     * the message goes to systemExit.exit.
     */
    public void connectToDB(boolean recreateTables, boolean systeExitOnError)
            throws SQLException, NullPointerException {
        try {
            connect(recreateTables);

        } catch (java.lang.NullPointerException e) {
            String msg = "Database " + getDatabaseName() + " cannot be started - not all parameters were set.";
            if (!systeExitOnError)
                throw new SQLException(msg, e);
            else
                systemExit.exit(msg, e);
        } catch (Exception e) {
            String msg = "Fail connection: Unable to connect to database, SQL problem";
            Log4.error("Unable to connect to database", e);
            if (!systeExitOnError)
                throw new SQLException(msg, e);
            else {
                systemExit.exit(msg, e);
            }
        }
    }

    /**
     * Reads dbcount from the parameter section. For dbcount N above 0, slots 0 to N-1 get database
     * numbers 1 to N; for example, dbcount 2 maps slot 0 to database 1 and slot 1 to database 2.
     * With dbcount 0, one slot 0 is used with database number 0. An existing array is kept, so
     * repeated calls reuse its connectors.
     */
    public void connect(boolean recreateTables)
            throws SQLException, NullPointerException, Exception {
        Log4.debug("Connect to Database");

        if (dbConnectorFactory == null)
            dbConnectorFactory = (iDBConnectorFactory) pluginHolder.GetFirstObjByInterface("iDBConnectorFactory", this.getShortName());
        iParam param = newParam == null ? getParam() : newParam;
        int countDB = param.getKeyIntValue(getDatabaseName(), KEY_COUNT_DB, 0);
        if (countDB != 0) {
            if (dbConnectors == null)
                dbConnectors = new SingleConnection[countDB];
            for (int dbIndex = 1; dbIndex <= countDB; dbIndex++) {
                initConnector(recreateTables, dbIndex - 1, dbIndex);
                connect(recreateTables, dbIndex - 1);
            }
            return;
        }
        if (dbConnectors == null)
            dbConnectors = new SingleConnection[1];

        initConnector(recreateTables, 0, 0);
        connect(recreateTables, 0);
    }

    /**
     * Creates the slot and its factory connector only when missing, so repeated connects keep the
     * same objects; the database number is written every time.
     */
    private void initConnector(boolean recreateTables, int connectorNumber, int DBNumber) throws Exception {
        if (dbConnectors[connectorNumber] == null)
            dbConnectors[connectorNumber] = new SingleConnection();
        if (dbConnectors[connectorNumber].dbConnector == null)
            dbConnectors[connectorNumber].dbConnector = dbConnectorFactory.getDBConnector(getDatabaseName(), DBNumber);
        dbConnectors[connectorNumber].dbNumber=DBNumber;
    }

    /**
     * Opens the connector for its stored database number, optionally recreates the tables from
     * getTableList(), and only then marks the slot connected. reConnectDB uses it with
     * recreateTables false.
     */
    private void connect(boolean recreateTables, int connectorNumber) throws Exception {
        int DBNumber=dbConnectors[connectorNumber].dbNumber;
        dbConnectors[connectorNumber].dbConnector.Connect(getDatabaseName(), DBNumber);
        if (recreateTables) {
            dbConnectors[connectorNumber].dbConnector.recreateTables(getTableList());
            // the table probe may leave a one-row limit on the cached statement
            dbConnectors[connectorNumber].dbConnector.getDBHelper().closeStatement();
        }
        setDatabaseConnected(true, connectorNumber);
    }

    /**
     * Formats the current time for database num.
     */
    public String getFullSQLDate(int num) {
        return getFullSQLDate(new Date(), num);
    }

    /**
     * Without a connector the local fallback format is used.
     */
    public String getFullSQLDate(Date what, int num) {
        if(dbConnectors==null||dbConnectors.length<=num||dbConnectors[num]==null)
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(what);
        // Otherwise the connector formats the date itself.
        return dbConnectors[num].dbConnector.getFullSQLDate(what);
    }

    /**
     * Deletes every row of table on connector num through the shared helper, without retry or
     * unEscape. Any failure, including a refused connection, is logged and flags the connector
     * instead of reaching the caller.
     */
    public void DeleteAllRecs(String table, int num) {
        try {
            if (!dbConnectors[num].isDatabaseConnected()) {
                dbConnectors[num].connectionRetryCounter = 0;
                throw new SQLException("Database connection refused.");
            }
            String DeleteFunc = "DELETE FROM " + table;
            dbConnectors[num].dbConnector.getDBHelper().execute(DeleteFunc);
            dbConnectors[num].lastSuccessfulExecTime = new Date();
        }
        catch (Exception e) {
            Log4.error("Error deleting all records from table " + table, e);
            dbConnectors[num].problemDetected=true;
        }
    }

    /**
     * The timer is stopped first so no reconnect pass runs while connectors are shut down. Only
     * connectors that are present are closed, stopped and cleared, and then the whole array is
     * dropped.
     */
    public void Stop() {
        if (reconnectTimer != null) {
            reconnectTimer.stopTimer("Database connector" + this.toString());
            reconnectTimer = null;
        }
        for (int i = 0; dbConnectors != null && i < dbConnectors.length; i++) {
            if (dbConnectors[i]!=null && dbConnectors[i].dbConnector != null) {
                dbConnectors[i].closeAll();
                dbConnectors[i].dbConnector.Stop();
                dbConnectors[i] = null;
            }
        }
        dbConnectors = null;
        super.Stop();
    }

    /**
     * Does nothing before the plugin is started or when the slot has no connector. Otherwise it
     * clears the DB helper, reconnects without recreating tables, runs initAfterReconnect, and
     * then clears problemDetected and refreshes the timestamp. A SQL failure is rethrown with its
     * message only; any other failure is wrapped.
     */
    private void reConnectDB(int num) throws Exception {
        try {
            if (!isStarted()) {
                Log4.debug("Connector not started yet");
                return;
            }
            iDBConnector dbConnector = dbConnectors[num].dbConnector;
            if (dbConnector == null)
                return;
            iDBConnector.DBHelper dbHelper = dbConnector.getDBHelper();
            if (dbHelper != null)
                dbHelper.clear();
            if (Log4.isTraceEnabled())
                Log4.trace("trying to reconnect");
            connect(false, num);
            initAfterReconnect();
            Log4.debug("Database reconnected.");
            dbConnectors[num].lastSuccessfulExecTime = new Date();
            dbConnectors[num].problemDetected=false;
        } catch (SQLException e) {
            throw new SQLException("Cannot reconnect to DB: " + e.getMessage());
        } catch (Exception e) {
            throw new Exception("Cannot reconnect to DB", e);
        }
    }

    /**
     * Delegates to the slot's connector. Without a usable slot it calls systemExit.exit and
     * returns null.
     */
    public String unEscape(String sql, int num) {
        if (dbConnectors == null || dbConnectors.length <= num || dbConnectors[num] == null) {
            System.out.println();
            systemExit.exit("Can't do unEscape work without opened database.", true);
            return null;
        }
        return dbConnectors[num].dbConnector.unEscape(sql);
    }

    /**
     * Linear search over getTableList() by exact, case-sensitive name; an unknown name throws.
     */
    iTableDescr getTableDescr(String name) throws Exception {
        for (iTableDescr td : getTableList())
            if (td.getName().compareTo(name) == 0)
                return td;
        throw new Exception("Unrecognized table name " + name + " for module " + getModuleName());
    }

    /**
     * One column per field of the table, in descriptor order, with its name and user-friendly
     * name.
     */
    public CommonTableColumn[] getColumns(String tableName) throws Exception {
        tableName = getTableName(tableName); // strip module prefix
        iFieldDescr[] fDescr = getTableDescr(tableName).getFields();

        CommonTableColumn[] ctc = new CommonTableColumn[fDescr.length];

        int index = 0;
        for (iFieldDescr fd : fDescr) {
            ctc[index++] = new CommonTableColumn(fd.getName(), fd.getUserFriendlyName());
        }
        return ctc;
    }

    /**
     * Keeps the text after the first colon. Without a colon, indexOf returns -1 and the whole
     * string comes back: "mod:users" gives "users", and "users" gives "users".
     */
    String getTableName(String moduleColonTable) {
        return moduleColonTable.substring(moduleColonTable.indexOf(':') + 1);
    }

    /**
     * A connector that is not connected is flagged as having a problem before the error is
     * rethrown.
     */
    public int getRowsCount(String tableName, CommonDataFilter[] filters, int databaseID) throws Exception {
        tableName = getTableName(tableName); // strip module prefix
        // The table name comes from the descriptor lookup, so only names in getTableList() reach
        // the SQL.
        String Exec = "SELECT COUNT(*) AS rowcount FROM " + getTableDescr(tableName).getName();
        ResultSet rs=null;
        try {
            if (!dbConnectors[databaseID].isDatabaseConnected()) {
                dbConnectors[databaseID].connectionRetryCounter = 0;
                throw new SQLException("Database connection refused.");
            }
            // Goes through executeQuery, so this count gets the retry and reconnect handling.
            rs = executeQuery(Exec, databaseID);

            // COUNT(*) yields exactly one row, so a single next() moves onto it.
            rs.next();
            int result= rs.getInt("rowcount");
            dbConnectors[databaseID].lastSuccessfulExecTime = new Date();
            return result;
        } catch (SQLException e) {
            dbConnectors[databaseID].problemDetected=true;
            throw new SQLException("Error counting rows in DB ", e);
        }
        finally {
          if(rs!=null)
              rs.close();
        }
    }

    /**
     * One tableName per entry of getTableList(), tagged with this module's name and the given
     * description.
     */
    public tableName[] getTableNames(String longDescr) {
        tableName[] tn = new tableName[getTableList().length];
        for (int i = 0; i < getTableList().length; i++) {
            tn[i] = new tableName(getModuleName(), longDescr, getTableList()[i].getName());
        }
        return tn;
    }

    /**
     * Always throws.
     */
    public tableName[] getTableNames() throws Exception {
        throw new Exception("Function getTableNames is a temporal and must not be called. Overload it in your class");
    }

    public String getModuleName() {
        return getShortName();
    }

    /**
     * Returns a rowsCount by field-count array filled from row startRow onward; earlier rows are
     * read and skipped. Example: startRow 10 and rowsCount 5 read rows 0 to 14 and store rows 10
     * to 14 at indices 0 to 4.
     */
    public String[][] getRows(String tableName, int startRow, int rowsCount, CommonDataFilter[] filters, String sortColumn, boolean sortOrder, int databaseID)
            throws Exception {
        if (!dbConnectors[databaseID].isDatabaseConnected()) {
            dbConnectors[databaseID].connectionRetryCounter = 0;
            throw new SQLException("Database connection refused.");
        }
        iTableDescr td = getTableDescr(getTableName(tableName));
        ResultSet rs=null;
        String Exec = "SELECT * FROM " + td.getName();
        // only columns of the table may be used for sorting
        boolean knownSortColumn = false;
        // The name is matched case-insensitively, and the caller's spelling is what goes into
        // ORDER BY.
        if (sortColumn != null)
            for (iFieldDescr fd : td.getFields())
                if (fd.getName().equalsIgnoreCase(sortColumn))
                    knownSortColumn = true;
        if (knownSortColumn) {
            Exec += " ORDER BY " + sortColumn;
            // sortOrder true means ascending.
            if (sortOrder)
                Exec += " ASC";
            else
                Exec += " DESC";
        }
        int fldCnt = td.getFields().length;
        // Sized to the request, not to the result; if the table has fewer rows, the trailing
        // entries stay null.
        String[][] res = new String[rowsCount][fldCnt];
        int currentRow = 0;
        int targetRow = 0;
        try {
            // todo: add filters
            rs = executeQuery(Exec, databaseID);
            dbConnectors[databaseID].lastSuccessfulExecTime = new Date();
            // todo consider scrollable
            while (rs.next() && currentRow < startRow + rowsCount) {
                if (currentRow < startRow) {
                    currentRow++;
                    continue;
                }
                for (int i = 0; i < td.getFields().length; i++) {
                    // Values are read as strings by column name, in the order of the table
                    // descriptor.
                    res[targetRow][i] = rs.getString(td.getFields()[i].getName());
                }
                currentRow++;
                targetRow++;
            }
            return res;
        } catch (SQLException e) {
            dbConnectors[databaseID].problemDetected=true;
            throw new SQLException("Error loading records from Key Update DB", e);
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    /**
     * Applies autocommit to each connector in index order; the first disconnected one throws, and
     * the connectors before it keep the new setting.
     */
    public void setAutoCommit(boolean isAutoCommit) throws Exception {
        for (int i = 0; i < dbConnectors.length; i++) {
            if (!dbConnectors[i].isDatabaseConnected()) {
                dbConnectors[i].connectionRetryCounter = 0;
                throw new SQLException("Database connection refused.");
            }
            dbConnectors[i].dbConnector.getDBHelper().getConnection().setAutoCommit(isAutoCommit);
            dbConnectors[i].lastSuccessfulExecTime = new Date();
        }
    }

    /**
     * Changes autocommit only when the driver reports transaction support; otherwise it does
     * nothing.
     */
    public void setAutoCommit(boolean isAutoCommit, int num) throws Exception {
        if (supportCommit(num)) {
            dbConnectors[num].dbConnector.getDBHelper().getConnection().setAutoCommit(isAutoCommit);
            dbConnectors[num].lastSuccessfulExecTime = new Date();
        }
    }

    /**
     * Rolls back each connector in order; a disconnected connector throws and stops the loop, and
     * earlier connectors stay rolled back.
     */
    public void rollback() throws Exception {
        for (int i = 0; i < dbConnectors.length; i++) {
            if (!dbConnectors[i].isDatabaseConnected()) {
                dbConnectors[i].connectionRetryCounter = 0;
                throw new SQLException("Database connection refused.");
            }
            dbConnectors[i].dbConnector.getDBHelper().getConnection().rollback();
            dbConnectors[i].lastSuccessfulExecTime = new Date();
        }
    }

    /**
     * Rolls back only when the driver reports transaction support.
     */
    public void rollback(int num) throws Exception {
        if (supportCommit(num)) {

            dbConnectors[num].dbConnector.getDBHelper().getConnection().rollback();
            dbConnectors[num].lastSuccessfulExecTime = new Date();
        }
    }

    /**
     * Throws for a disconnected connector; otherwise asks the JDBC metadata whether transactions
     * are supported. Serves as the gate for the per-connector commit, rollback and setAutoCommit.
     */
    public boolean supportCommit(int num) throws Exception {
        if (!dbConnectors[num].isDatabaseConnected()) {
            dbConnectors[num].connectionRetryCounter = 0;
            throw new SQLException("Database connection refused.");
        }
        return dbConnectors[num].dbConnector.getDBHelper().getConnection().getMetaData().supportsTransactions();
    }

    /**
     * Commits only when the driver reports transaction support.
     */
    public void commit(int num) throws Exception {
        if (supportCommit(num)) {
            dbConnectors[num].dbConnector.getDBHelper().getConnection().commit();
            dbConnectors[num].lastSuccessfulExecTime = new Date();
        }
    }

    /**
     * Commits each connector in order; a disconnected one throws, and the ones before it stay
     * committed.
     */
    public void commit() throws Exception {
        for (int i = 0; i < dbConnectors.length; i++) {
            if (!dbConnectors[i].isDatabaseConnected()) {
                dbConnectors[i].connectionRetryCounter = 0;
                throw new SQLException("Database connection refused.");
            }
            dbConnectors[i].dbConnector.getDBHelper().getConnection().commit();
            dbConnectors[i].lastSuccessfulExecTime = new Date();
        }
    }

    /**
     * Health test used by reconnectIfNecessary. A missing slot or connector, a disconnected
     * connector or a flagged one counts as unhealthy without any probe. A healthy connector used
     * within checkconnectiontimeout minutes passes at once; otherwise the connector's own
     * checkDBConnection runs. For example, with timeout 10 and the last success 12 minutes ago, a
     * probe runs, and a failed or throwing probe marks the connector disconnected.
     */
    private boolean checkDBConnection(int num) {
        if (dbConnectors == null || dbConnectors.length <= num || dbConnectors[num] == null
                || dbConnectors[num].dbConnector==null)
            return false;
        if (dbConnectors[num].isDatabaseConnected() && !dbConnectors[num].problemDetected) {
            if (new Date().getTime() - dbConnectors[num].lastSuccessfulExecTime.getTime() < 60000 * checkconnectiontimeout)
                return true;
            boolean result = false;
            try {
                if (Log4.isTraceEnabled())
                    Log4.trace("Trying to check database connection");
                result = dbConnectors[num].dbConnector.checkDBConnection();
            } catch (Exception e) {
                Log4.error("Connector error", e);
            }
            if (result) {
                dbConnectors[num].problemDetected=false;
                dbConnectors[num].lastSuccessfulExecTime = new Date();
            } else {
                Log4.info("Database connection refused. Trying to reconnect.");
                dbConnectors[num].setDatabaseConnected(false);
                dbConnectors[num].connectionRetryCounter = 0;
            }
            return result;
        }
        return false;
    }

    /**
     * Stores override parameters for later connects, then passes them, or getParam() if null, to
     * the connector factory, fetching the factory first if needed.
     */
    public void setAnotherParametersForConnector(iParam newParam) {
        this.newParam = newParam;
        iParam param = newParam == null ? getParam() : newParam;
        if (dbConnectorFactory == null)
            dbConnectorFactory = (iDBConnectorFactory) pluginHolder.GetObjByInterfaceEx("iDBConnectorFactory", this.getShortName()).get(0);
        dbConnectorFactory.setAnotherParametersForConnector(param);
    }

    /**
     * The statement comes from the slot's StatementPool, which builds a new wrapper on each call.
     */
    public java.sql.PreparedStatement getPreparedStatement(String sql, int num) throws SQLException {
        if (dbConnectors == null || dbConnectors.length <=num)
            throw new SQLException("Database connectors is not inited correctly");
        PreparedStatement st = dbConnectors[num].getPreparedStatement(sql);
        return st;
    }

    /**
     * Returns the slot's live JDBC connection through getCionnection.
     */
    public java.sql.Connection getConnection(int num) throws SQLException {
        if (dbConnectors == null || dbConnectors.length <= num)
            throw new SQLException("Database connectors is not inited correctly");
        return dbConnectors[num].getCionnection();
    }

    /**
     * Closes st through the slot; sql plays no part.
     */
    public void freePreparedStatement(String sql, PreparedStatement st, int num) throws SQLException {
        if (dbConnectors == null || dbConnectors.length <=num)
            throw new SQLException("Database connectors is not inited correctly");
        dbConnectors[num].freePreparedStatement(sql, st);
    }

    @Override
    public void closeAllPreparedStatements(int num) {
        dbConnectors[num].closeAll();
    }

    @Override
    public void closeUnnecessary(int num) {
        dbConnectors[num].closeUnnecessary();
    }

    /**
     * Per-database state: the connector, the connected and problem flags, the time of the last
     * successful call, the retry bookkeeping used by reconnectIfNecessary, and a StatementPool. As
     * an inner class it reaches the outer reconnectIfNecessary, getParam and maxDbReconnectCount.
     */
    public class SingleConnection {
        private Logger log = Logger.getLogger("Main.Classes.MultiDatabaseServices.SingleConnection");

        /**
         * Keeps no statements between calls: each getFree builds a new wrapped PreparedStatement.
         */
        private class StatementPool {
            /**
             * Synchronized so that concurrent callers on one connector share the recursion counter
             * safely. getCionnection runs first, so a missing helper or connection fails before
             * anything is prepared. A null result is retried recursively and throws once the depth
             * passes maxRecursionDepth.
             */
            public synchronized PreparedStatement getFree(String sql) throws SQLException {
                PreparedStatement ret = null;
                log.trace("Create PreparedStatement for: " + sql);
                getCionnection();
                ret = createPreparedStatement(sql);
                recursionDepthLevel++;
                if (ret == null) {
                    if (recursionDepthLevel > maxRecursionDepth)
                        throw new SQLException("Max recursion level hit while getting db connection");
                    log.debug("Attehtion: recursion is faced during free db connection obtaining. Depth " + recursionDepthLevel);
                    ret = getFree(sql);
                }
                recursionDepthLevel--;
                return ret;
            }

            int recursionDepthLevel = 0;
            int maxRecursionDepth = 5;

            private PreparedStatement createPreparedStatement(String sql) throws SQLException {
                // Wraps the statement in PreparedStatementEx so its execute methods can recover;
                // sql is captured so the statement can be prepared again on the new connection.
                PreparedStatementEx ret = new PreparedStatementEx() {

                    // Recovery step: marks this connector disconnected, sleeps RECONNECT_DELAY ms,
                    // and runs the outer health pass, which reconnects disconnected connectors
                    // unless another pass holds MainLock. It then prepares sql again on the
                    // current connection and installs it with setPstmt. A failure to prepare is
                    // only logged at debug level.
                    private void writeLogAndReconnect(String where, SQLException e) {
                        if (log.isDebugEnabled())
                            log.debug(String.format("Database Error detected in %s. Error code: %d. Sql State: %s. Trying to reconnect",
                                    where, e.getErrorCode(), e.getSQLState()), e);
                        setDatabaseConnected(false);
                        try {
                            Thread.sleep(getParam().getKeyIntValue(getDatabaseName(), RECONNECT_DELAY, 500));
                        } catch (InterruptedException e1) {
                            log.warn("Database reconnect sleep is interrupted", e1);
                        }
                        reconnectIfNecessary();
                        try {
                            setPstmt(getDbConnector().getDBHelper().getConnection().
                                    prepareStatement(sql));
                        } catch (Exception e1) {
                            log.debug("Failed to create new statement", e1);
                        }
                    }

                    // Trace only: lists parameter values in ascending key order from getParams(),
                    // numbered from 1.
                    private void writePreparedStatementParametersToTrace() {
                        if (!log.isTraceEnabled())
                            return;
                        StringBuilder sb = new StringBuilder();
                        sb.append("Prepared statement arguments: ");
                        TreeMap<Integer, Object> reqParameters = getParams();
                        int paramOrder = 1;
                        for (Iterator<Integer> iterator = reqParameters.keySet().iterator();
                             iterator.hasNext(); ) {
                            Integer key = iterator.next();
                            sb.append(paramOrder++).append(":").append(reqParameters.get(key)).append(", ");
                        }
                        log.trace(sb);
                    }

                    // Tries up to maxDbReconnectCount + 1 times. Every failure except the last
                    // triggers writeLogAndReconnect, and the last is rethrown; with 3, attempts 0
                    // to 2 recover and attempt 3 throws.
                    public ResultSet executeQuery()
                            throws SQLException {
                        for (int i = 0; i <= maxDbReconnectCount; i++)
                            try {
                                writePreparedStatementParametersToTrace();
                                return getPstmt().executeQuery();
                            } catch (SQLException e) {
                                if (i < maxDbReconnectCount)
                                    writeLogAndReconnect("executeQuery", e);
                                else
                                    throw e;
                            }
                        log.warn("Internal error in the 'executeQuery' method. Please, call to support.");
                        return null;
                    }

                    // Takes the retrying path; executeUpdate(false) runs exactly once.
                    public int executeUpdate()
                            throws SQLException {
                        return executeUpdate(true);
                    }

                    public boolean execute()
                            throws SQLException {
                        for (int i = 0; i <= maxDbReconnectCount; i++)
                            try {
                                writePreparedStatementParametersToTrace();
                                return getPstmt().execute();
                            } catch (SQLException e) {
                                if (i < maxDbReconnectCount)
                                    writeLogAndReconnect("execute", e);
                                else
                                    throw e;
                            }
                        log.warn("Internal error in the 'execute' method. Please, call to support.");
                        return false;
                    }

                    // needToReconnect false makes maxCount 0, so the only attempt's error is
                    // thrown without recovery.
                    public int executeUpdate(boolean needToReconnect)
                            throws SQLException {
                        int maxCount = needToReconnect ? maxDbReconnectCount : 0;
                        for (int i = 0; i <= maxCount; i++)
                            try {
                                writePreparedStatementParametersToTrace();
                                return getPstmt().executeUpdate();
                            } catch (SQLException e) {
                                if (i < maxCount)
                                    writeLogAndReconnect("executeUpdate", e);
                                else
                                    throw e;
                            }
                        log.warn("Internal error in the 'executeUpdate' method. Please, call to support.");
                        return 0;
                    }

                    // Picks the JDBC setter from the value's runtime type: null is sent through
                    // setString, and any type not listed goes through setObject. An SQLException
                    // triggers writeLogAndReconnect.
                    protected void setParam(Integer key, Object value) {
                        for (int i = 0; i <= 3; i++) {
                            try {
                                if (value == null)
                                    getPstmt().setString(key, null);
                                else if (value instanceof Long)
                                    getPstmt().setLong(key, ((Long) value).longValue());
                                else if (value instanceof Integer)
                                    getPstmt().setInt(key, ((Integer) value));
                                else if (value instanceof java.sql.Timestamp)
                                    getPstmt().setTimestamp(key, ((java.sql.Timestamp) value));
                                else if (value instanceof Double)
                                    getPstmt().setDouble(key, ((Double) value));
                                else if (value instanceof Float)
                                    getPstmt().setFloat(key, ((Float) value));
                                else if (value instanceof String)
                                    getPstmt().setString(key, ((String) value));
                                else if (value instanceof java.math.BigDecimal)
                                    getPstmt().setBigDecimal(key, ((java.math.BigDecimal) value));
                                else if (value instanceof java.sql.Clob)
                                    getPstmt().setClob(key, ((java.sql.Clob) value));
                                else if (value instanceof java.sql.Blob)
                                    getPstmt().setBlob(key, (java.sql.Blob) value);
                                else if (value instanceof byte[])
                                    getPstmt().setBytes(key, (byte[]) value);
                                else if (value instanceof java.sql.Date)
                                    getPstmt().setDate(key, ((java.sql.Date) value));
                                else if (value instanceof java.sql.Time)
                                    getPstmt().setTime(key, ((java.sql.Time) value));
                                else if (value instanceof java.net.URL)
                                    getPstmt().setURL(key, ((java.net.URL) value));
                                else
                                    getPstmt().setObject(key, value);
                            } catch (SQLException e) {
                                writeLogAndReconnect("setParam", e);
                            }
                        }
                    }

                    // Prepares sql on the connector's current connection. i is the number of
                    // retries left: on failure with i above 0 it recovers and recurses with i - 1,
                    // and at i 0 it rethrows.
                    protected java.sql.PreparedStatement createPrepareStatement(int i)
                            throws SQLException {
                        try {
                            PreparedStatement pst
                                    = dbConnector.getDBHelper().getConnection().
                                    prepareStatement(sql);
                            return pst;
                        } catch (SQLException e) {
                            if (i == 0)
                                throw e;

                            writeLogAndReconnect("createPrepareStatement", e);
                            return createPrepareStatement(i - 1);
                        }
                    }


                };
                return ret;
            }
        }

        public iDBConnector getDbConnector() {
            return dbConnector;
        }

        /**
         * Closes the statement and ignores any error; sql is not used because nothing is pooled.
         */
        public void freePreparedStatement(String sql, PreparedStatement st) {
            try {
                st.close();
            } catch (Exception e) {
            }
        }

        /**
         * Empty body, so the calls from Stop and setDatabaseConnected have no effect here.
         */
        @Deprecated
        public void closeAll() {
        }
        @Deprecated
        public void closeUnnecessary() {
        }


        /**
         * Each call returns a new statement, which the caller releases with freePreparedStatement.
         */
        public PreparedStatement getPreparedStatement(String sql) throws SQLException {

            return pool.getFree(sql);

        }

        private StatementPool pool = new StatementPool();
        /**
         * Time in ms when reconnectIfNecessary last zeroed connectionRetryCounter; 0 until the
         * first reset.
         */
        public long prevTime = 0;
        /**
         * Set when a health pass fails on this connector so the error is logged once per streak;
         * cleared after a successful reconnect.
         */
        private boolean isReconnectErrorDetected = false;
        /**
         * Failed health checks since the last reset. It is zeroed after a reconnect, after 60 s,
         * and whenever a request finds the connector refused.
         */
        public int connectionRetryCounter;
        /**
         * Database number passed to the factory and to Connect: 1 to dbcount, or 0 for a single
         * unnumbered database.
         */
        public int dbNumber;

        boolean databaseConnected = false;

        public boolean isDatabaseConnected() {
            return databaseConnected;
        }

        /**
         * Clearing the flag also calls closeAll.
         */
        public void setDatabaseConnected(boolean databaseConnected) {
            this.databaseConnected = databaseConnected;
            if (!databaseConnected)
                closeAll();
        }

        /**
         * Resolves the helper's JDBC connection and throws if the helper or the connection is
         * null.
         */
        protected Connection getCionnection() throws SQLException {
            iDBConnector idbc = getDbConnector();
            iDBConnector.DBHelper dbh = idbc.getDBHelper();
            if (dbh == null)
                throw new SQLException("Failed to get connection - dbh is null");
            Connection con = dbh.getConnection();
            if (con == null)
                throw new SQLException("Failed to get connection - it is null.");
            return con;
        }

        iDBConnector dbConnector;
        /**
         * Set by any failed request and cleared by a successful reconnect or probe; while set, the
         * next request reconnects first and the health pass treats the connector as unhealthy.
         */
        boolean problemDetected=false;
        /**
         * Starts at construction time, so a new connector is not probed during its first
         * checkconnectiontimeout minutes.
         */
        Date lastSuccessfulExecTime = new Date();
    }
}
