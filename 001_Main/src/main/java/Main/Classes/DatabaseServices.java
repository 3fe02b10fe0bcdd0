/*
 * Gives each database operation a form without the trailing int argument. Every public method here
 * passes its arguments unchanged to an overload that takes one more int, and always passes 0. That
 * overload is inherited or declared elsewhere. The operations cover SQL execution on a shared or
 * own statement, queries, connection state, SQL date strings, clearing tables, unescaping, paged
 * and filtered row reads, and prepared statement lifetime. The class holds no state of its own.
 */
package Main.Classes;

import Main.Interfaces.iDatabaseServices;
import Main.Remote.TableView.Common.client.CommonDataFilter;
import Main.Remote.TableView.Module.iDBaccessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Stays abstract, so a concrete subclass must supply whatever the superclass and iDatabaseServices
 * still leave open.
 */
public abstract class DatabaseServices extends MultiDatabaseServices
		implements iDatabaseServices {
	
	public boolean execute( String sql ) throws SQLException	{
		return execute( sql, 0 );
	}
	
	public boolean executeOwnStmt( String sql ) throws SQLException	{
		return executeOwnStmt( sql, 0 );
	}
	
	public int executeUpdate( String sql ) throws SQLException	{
		return executeUpdate( sql, 0 );
	}
	
	public int executeUpdateOwnStmt( String sql ) throws SQLException	{
		return executeUpdateOwnStmt( sql, 0 );
	}
	
	public ResultSet executeQuery( String sql ) throws SQLException	{
		return executeQuery( sql, 0 );
	}
	
	public ResultSet executeQueryOwnStmt( String sql ) throws SQLException	{
		return executeQueryOwnStmt( sql, 0 );
	}
	
	public ResultSet getResultSet( String sql ) throws SQLException	{
		return getResultSet( sql, 0 );
	}
	
	public boolean isDatabaseConnected( ) {
		return isDatabaseConnected( 0 );
	}
	
	public void setDatabaseConnected( boolean databaseConnected )	{
		setDatabaseConnected( databaseConnected, 0 );
	}

	public String getFullSQLDate()	{
		return getFullSQLDate( 0 );
	}
	
	public String getFullSQLDate( Date date )	{
		return getFullSQLDate( date, 0 );
	}
	
	public void DeleteAllRecs(String table) {
		DeleteAllRecs(table, 0);
	}
	
	public String unEscape(String query) {
		return unEscape( query, 0 );
	}
	
	public int getRowsCount(String tableName, CommonDataFilter[] filters) throws Exception {
		return getRowsCount(tableName, filters, 0);
	}
	
	/**
	 * startRow, rowsCount, the filters, sortColumn and sortOrder are passed on as given; only the
	 * trailing 0 is added.
	 */
	public String[][] getRows(String tableName, int startRow, int rowsCount, CommonDataFilter[] filters, String sortColumn, boolean sortOrder) throws Exception {
		return getRows(tableName, startRow, rowsCount, filters, sortColumn, sortOrder, 0);
	}

	public PreparedStatement getPreparedStatement( String SQL ) throws SQLException	{
		return getPreparedStatement( SQL, 0 );
	}
	
	/**
	 * Takes the SQL text as well as the statement, matching the arguments of getPreparedStatement.
	 */
	public void freePreparedStatement( String SQL, PreparedStatement pStmt ) throws SQLException	{
		freePreparedStatement( SQL, pStmt, 0 );
	}
	
	/**
	 * Forwards to closeAllPreparedStatements, not to a same-named overload, unlike the other
	 * methods.
	 */
	public void closeAll( )	{
		closeAllPreparedStatements( 0 );
	}
	
	public void closeUnnecessary( )	{
		closeUnnecessary( 0 );
	}
	
	public Connection getConnection( ) throws SQLException	{
		return getConnection( 0 );
	}
	
}
