package Main.Interfaces;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This plugin is responsible for managing database connections
 */

public interface iMultiDatabaseServices {

	/**
	 * Get name of database
	 * @return name of database
	 */
	public String getDatabaseName();

	/**
	 * Connect to database (this procedure maintains the reconnection if DBMS falled down).
	 */
	public void ConnectToDB();
	
	/**
	 * Connect to database
	 * @param nodelay true - wait for db availability, 
	 * 					false - do not wait for db availability
	 */
	public void ConnectToDB(boolean nodelay);
	
	
	/**
	 * Connect to database
	 * @param nodelay true - wait for db availability, 
	 * 					false - do not wait for db availability
	 */
	public void connectToDB(boolean nodelay, boolean silent) throws SQLException, NullPointerException;

	/**
	 * Connect to database
	 * @param silent silent mode
	 */
	public void connect(boolean silent) throws SQLException, NullPointerException, Exception;
	
	/**
	 * Get table list
	 * @return table list
	 */
	public iTableDescr[] getTableList();

	/**
	 * Get DB count
	 * @return DB count
	 */
	public int getDBCount();
	
	/**
	 * Delete all records in this table
	 * @param tableName table name
	 * @param dbNumber DB number
	 */
	public void DeleteAllRecs(String tableName, int dbNumber);

	/**
	 * Checking if database is still alive
	 * @return true:Database is still alive, else false
	 */
	public boolean isDatabaseConnected(int dbNumber);
	
	/**
	 * Set connect flag to DB
	 * @param flag true - connected, false - not connected
	 */
	public void setDatabaseConnected(boolean flag, int dbNumber);

	/**
	 * 	This function return a SQL Safeth String will all special chars
	 *             escaped needless to say most usefull to excape any first
	 *             chars of something you try to insert into a SQL DB sentence
	 * @param s value to replace
	 * @return unescaped string
	 */
	public String unEscape(String s, int dbNumber);


	    /**
    * just execute simple statement
    * @param query sql text for execution
    * @return resultset flag
    * @throws SQLException in case if something went wrong.
    */
	public boolean execute(String query, int dbNumber) throws SQLException;

	    /**
    * just execute simple statement
    * @param query sql text for execution
    * @return result of update
    * @throws SQLException in case if something went wrong.
    */
	public int executeUpdate(String query, int dbNumber) throws SQLException;

	    /**
    * just execute simple statement with query
    * @param query sql text for execution
    * @return select result
    * @throws SQLException in case if something went wrong.
    */
	public ResultSet executeQuery(String query, int dbNumber) throws SQLException;

	/**
	 * Execute own statement
	 * @param query sql text for execution
	 * @return resultset flag
	 * @throws SQLException in case if something went wrong.
	 */
	public boolean executeOwnStmt(String query, int dbNumber) throws SQLException;

	/**
	 * Execute own statement
	 * @param query sql text for execution
	 * @return result of update
	 * @throws SQLException in case if something went wrong.
	 */
	public int executeUpdateOwnStmt(String query, int dbNumber) throws SQLException;
	
	/**
	 * The dbNumber argument selects which database the call runs against. getDBCount reports how
	 * many there are.
	 */
	public ResultSet getResultSet(String query, int dbNumber) throws SQLException;

	/**
	 * Setting parameters for instance of iDBConnector
	 * @param par 		- instance of iParam
	 */
	public void setAnotherParametersForConnector(iParam par);

	    /**
    * executes own statement
    * @param query sql text for execution
    * @return select result
    * @throws SQLException in case if something went wrong.
    */
	public ResultSet executeQueryOwnStmt(String query, int dbNumber) throws SQLException;

	/**
	 * Get the prepared statement from storage.
	 * @param query query
	 * @param dbNumber DB number
	 * @return prepared statement
	 * @throws SQLException exception
	 */
	public PreparedStatement getPreparedStatement(String query, int dbNumber) throws SQLException;

	/**
	 * Set the statement to the storage.
	 * @param query query
	 * @param pstmt prepared statement
	 * @param dbNumber db number
	 * @throws SQLException exception
	 */
	public void freePreparedStatement(String query, PreparedStatement pstmt, int dbNumber) throws SQLException;

	/**
	 * Close all prepared statements
	 */
	public void closeAllPreparedStatements(int dbNumber);

	/**
	 * Closing statements if needed. DO NOT CALL DIRECTLY
	 */
	public void closeUnnecessary(int dbNumber);

}
