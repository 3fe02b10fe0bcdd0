package Main.Interfaces;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Interface for driver
 */
public interface iDBConnector {
	/**
	 * Getting type of connection
	 * @return connection type
	 */
	String getType();

	/**
	 * Connecting to database
	 * @param prefix table prefix
	 * @throws java.lang.Exception all possible exception
	 */
	void Connect(String prefix) throws Exception;

	/**
	 * Connecting to database
	 * @param prefix table prefix
	 * @param DBCount
	 * @throws java.lang.Exception all possible exception
	 */
	void Connect(String prefix, int DBCount) throws Exception;

	/**
	 * Create all tables
	 * @param tables list of tables from DatabaseServices
	 * @throws java.lang.Exception exception from DB
	 */
	void recreateTables(iTableDescr[] tables) throws Exception;

	DBHelper getDBHelper();

	void setConnection(Connection conn);

	iDBConnector getInstance();

	void Stop();

	String unEscape(String text);

	public String getFullSQLDate();

	public String getFullSQLDate(Date date);

	public boolean checkDBConnection();
	
	public String getUrl();
	
	public String getDriver();
	
	public String getUserName();

	/**
	 * Holds one connection and one cached Statement. setConnection always runs the connection
	 * through decorateConnection.
	 */
	abstract class DBHelper {

		Logger log = Logger.getLogger(DBHelper.class);

	    /**
	     * Database connection
	     */
		private Connection con = null;

		/**
	     * Cached sql statement for database operations
	     *
	     */
		private Statement stmt = null;

		/**
		 * The connection is closed before the cached statement. If the statement's close throws,
		 * the connection is already cleared.
		 */
		public void clear() throws SQLException
		{
			try {
				if(con!=null)
					con.close();
			}
			catch (UnsupportedOperationException e)
			{

			}

			con = null;

			if (stmt!=null)
				stmt.close();
			stmt = null;
		}

	    /**
	     * Getter for DB connection
	     * @return database connection
	     */
		public Connection getConnection() {
			return con;
		}

		/**
		 * Setup database connection.
		 * @param con - connection
		 */
		public final void setConnection(Connection con)
		{
			// This is final, so subclasses can change the stored connection only through
			// decorateConnection.
			this.con = decorateConnection(con);
		}

		public abstract Connection decorateConnection(Connection con);

	    /**
	     * Create statement for query execution
	     * @param queryText query text
	     * @return sql statement
	     * @throws SQLException in case if something went wrong.
	     */
	    public Statement makeStatement(String queryText) throws SQLException
	    {
	    	// queryText is ignored. Every call returns the same cached statement.
	    	return makeStatement();
	    }

	    /**
	     * Create statement for query execution
	     * @return sql statement for use with execute method
	     * @throws SQLException in case if something went wrong.
	     */
	    public Statement makeStatement() throws SQLException
	    {
	    	// Requires a connection to be set, otherwise this throws NullPointerException.
	    	if (stmt==null) //Statement caching
	    		stmt = con.createStatement();
	        return stmt;
	    }

	    /**
	     * just execute simple statement
	     * @param queryText sql text for execution
	     * @return resultset flag
	     * @throws SQLException in case if something went wrong.
	     */
		public boolean execute(String queryText) throws SQLException
	    {
	    	// Uses a new statement each time, so the cached one and any open ResultSet on it are
	    	// left untouched.
	    	Statement s = con.createStatement();
	    	try {
	    		return s.execute(queryText);
	    	} finally {
	    		s.close();
	    	}
	    }

	    /**
	     * just execute simple statement
	     * @param queryText sql text for execution
	     * @return result of update
	     * @throws SQLException in case if something went wrong.
	     */
		public int executeUpdate(String queryText) throws SQLException
	    {
	    	Statement s = con.createStatement();
	    	try {
	    		return s.executeUpdate(queryText);
	    	} finally {
	    		s.close();
	    	}
	    }

	    /**
	     * just execute simple statement with query
	     * @param queryText sql text for execution
	     * @return select result
	     * @throws SQLException in case if something went wrong.
	     */
		public ResultSet executeQuery(String queryText) throws SQLException
	    {
	    	// Uses the shared cached statement. Running another query on it closes the ResultSet
	    	// returned earlier.
	    	Statement s = makeStatement();
	    	return s.executeQuery(queryText);
	    }

		public void closeStatement()
		{
			if(stmt!=null)
				try {
					stmt.close();
				} catch (SQLException ex) {

				}
				// Runs whether or not close succeeded, so the next makeStatement creates a new
				// statement.
				stmt = null;
		}
	}

	public String getPassword();
}
