package Main.Interfaces;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * Database services. This plugin is responsible for managing database connections
 */
public interface iDatabaseServices {

	/**
	 * Get name of database
	 * @return name of database
	 */
	public String getDatabaseName();
	
	//Connect to database (this procedure maintains the reconnection if DBMS falled down)
	public void ConnectToDB();

	//Get table list
	public iTableDescr[] getTableList();

	//Delete all records in this table
	public abstract void DeleteAllRecs(String tableName);

	//	Checking if database is still alive
	public boolean isDatabaseConnected();

	public abstract String unEscape(String Value);

	public boolean execute(String query) throws SQLException;

	public int executeUpdate(String query) throws SQLException;

	public ResultSet executeQuery(String query) throws SQLException;

	/**
	 * Statements are taken from storage by query text. Hand each one back with
	 * freePreparedStatement using the same query.
	 */
	public PreparedStatement getPreparedStatement(String query) throws SQLException;

	public void freePreparedStatement(String query, PreparedStatement pstmt) throws SQLException;

	/**
	 * Close all prepared statements
	 */
	public void closeAll();

	/**
	 * Closing statements if needed. DO NOT CALL DIRECTLY!
	 */
	public void closeUnnecessary();


}
