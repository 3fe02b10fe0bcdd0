package Main.Classes.DBConnector;

import Main.Classes.BasePlugin;
import Main.Interfaces.iDBConnector;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Represents Database connector and c9ommon functionality for differnt data bases.
 *
 */
public abstract class CommonConnector extends BasePlugin implements iDBConnector {
	/** Logging facility for log4j */
	private final static Logger Log4 = Logger.getLogger(CommonConnector.class);

	public final String KEY_USER = "user";
	public final String KEY_PASSWORD = "password";
	public final String KEY_INTEGRATEDSECUR = "integratedsecurity";
	public final String KEY_HOST = "dbaddress";
	public final String KEY_PORT = "dbport";
	public final String KEY_DBNAME = "dbname";
	public final String CHARACTER = "character";
	public final String COLLATE = "collate";
	
	protected String url;
	protected String user;
	protected String password;
	
	@Override
	public int getPriority() {
		return 7;
	}
	
	
	
	/** Checks if tables with given names are correct, and re-creates them of they are not
	 * 
	 * @param tablelist list of iTableDescr objects, that describe tabes data base must have
	 * @throws SQLException if re-creation was failed
	 */
	public void recreateTables(iTableDescr[] tablelist) throws SQLException
	{
		// Each table is probed with a one-row query. Any SQLException from the probe makes the
		// table be created and filled. Entries marked isAQuery are skipped.
		for (int tableIndex=0; tableIndex<tablelist.length; tableIndex++)
		{
			String tableName = tablelist[tableIndex].getName();
				//checking is table exist by requesting it
			if(!tablelist[tableIndex].isAQuery())
			{
				try
				{
					String req = getSQLforChekTable(tableName);
					Statement stmt = dbHelper.makeStatement();
	    			stmt.setMaxRows(1); //limit resultset
	    			ResultSet rs = stmt.executeQuery(req); //execute query
	    			HashSet<String> colomns = null;
	    			try {
	    				colomns = getExistingFields(rs);
	    			}
	    			finally{
	    				// The helper's statement is closed even if reading metadata throws, and
	    				// before missing columns are added.
	    				dbHelper.closeStatement();
	    			}
	    			checkColoumns(colomns, tablelist[tableIndex]);
				}
				//if exception got: table is not found: need to be re-created
				catch (SQLException e)
				{
					String msg = e.getMessage();
					String Error = "Table "+tableName+" not found. "
							+(msg==null?"":msg+". ")+"Creating new one.";
					Log4.warn(Error);
					createTable(tableName, tablelist[tableIndex]);
					fillTable(tableName, tablelist[tableIndex]);
				}
			} //if table should be created, do so
		}
	}

	/**
	 * Adds each described column the table lacks, comparing names in upper case. Null field
	 * entries are skipped. Failures are logged, never thrown, so one bad column does not stop the
	 * rest.
	 */
	protected void checkColoumns(HashSet<String> colomns, iTableDescr tableDescr) {
		try{
			iFieldDescr[] fields =  tableDescr.getFields();
			for(int i=0; i < fields.length; i++){
				if(fields[i]!=null && !colomns.contains(fields[i].getName().toUpperCase())){
					String sql = String.format("ALTER TABLE %s ADD %s", tableDescr.getName(), fields[i].getFieldCreationStr(getType()) );
					Log4.trace(sql);
					try{
						executeUpdate(sql);
						Log4.trace( String.format("Field '%s' was added into '%s' table.",fields[i].getName(),tableDescr.getName()));
						
					}catch(Exception e){
						Log4.error("Could not add field "+fields[i].getName(), e);
					}
				}
			}
		}catch(Exception e){
			Log4.error("Error checking table columns", e);
		}
	}

	private void executeUpdate(String sql) throws SQLException {
		// Closes any statement the helper still holds before making a new one, and closes it again
		// afterwards.
		dbHelper.closeStatement();
		Statement st = dbHelper.makeStatement();
		st.executeUpdate(sql);
		dbHelper.closeStatement();
	}


	protected HashSet<String> getExistingFields(ResultSet rs)
			throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int col = meta.getColumnCount();
		HashSet<String> colomns = new HashSet<String>();
		for(int i=1; i <= col; i++){
			// Names are stored in upper case to match the lookup in checkColoumns. The result set
			// is closed here, and a failed close is ignored.
			colomns.add(meta.getColumnName(i).toUpperCase());
		}
		try{rs.close();}catch(Exception e){}
		return colomns;
	}


	/** This function could be redefined for more specific (such as charset etc.)
	 * @param tableName - table name
	 * @param tableDescr - table description
	 * @throws SQLException A SQL exception
	 */
	protected void createTable(String tableName, iTableDescr tableDescr) throws SQLException {
		//exception if not found: need create table
		String req = "CREATE TABLE "+tableName+"(";
		iFieldDescr[] m_tableField = tableDescr.getFields();
		String pk = "";
		for (int j=0; j<m_tableField.length; j++)
		{
			req += m_tableField[j].getFieldCreationStr(getType());
			if(m_tableField[j].isPrimaryKey()){
				// Each key name gets a ", " prefix; substring(1) later drops only the first comma,
				// so keys id and code give " id, code".
				pk += ", "+m_tableField[j].getName();
			}
			if (j!=m_tableField.length-1)
				req += ", ";
		}
		//add primary key constraint
		if (pk.length()>0){
			req += (", PRIMARY KEY ("+pk.substring(1)+")");
		}
		req += ")";
		
		dbHelper.execute(req);
		//Create SQL indexes fields
		String[] indexFields = tableDescr.getIndexFields();
		if (indexFields == null)
			return;
		try
		{
			for (int j=0; j<indexFields.length; j++)
			{
				// Index names are the table name, "id" and the position, so table USERS with two
				// index fields gets USERSid0 and USERSid1. The first failure ends the loop and is
				// only logged; the table stays created.
				req = String.format("CREATE INDEX %sid%d ON %s (%s)", tableName, j, tableName, indexFields[j]);
				dbHelper.execute(req);
			}
		}
		catch (Exception e)
		{
			Log4.error("Could not create Index", e);
		}
		
	}
	
	/** Fills table if it is default one
	 * @param tableName - table name
	 */
	protected void fillTable(String tableName, iTableDescr tableDescr) throws SQLException
	{
		String[] dataArray = tableDescr.getData();
		if (dataArray == null)
			return;
		
		// One INSERT per data row. Each row string is pasted verbatim as the VALUES list and must
		// match all fields in their declared order.
		for (int i=0, eMax=dataArray.length-1; i<=eMax; i++){
			String exec = "INSERT INTO "+tableName+" (";
			for (int j=0, fMax=tableDescr.getFields().length-1; j<=fMax; j++){
				iFieldDescr fd = tableDescr.getFields()[j];
				exec += fd.getName();
				if (j<fMax)
					exec += ", ";
			}
			exec +=") VALUES ";
			String str = dataArray[i];
			exec +="("+str+")";
			Log4.trace(exec);
			dbHelper.execute(exec);
		}
		
	}
	
	// ==========================================================
	// Common data base requests to perform request to Data base
	// ==========================================================
	
	/** Object to provide access to data base */
	private DBHelper dbHelper;

	/** could be redefined for more specific ( such as closing disconnect data base) */
	public DBHelper getDBHelper() {
		return dbHelper;
	}
	/** retrieve data base helper that fits Connection specific for this data base
	 * @return data base helper for given connection
	 */
	protected abstract DBHelper createDbHelper();
	
	@Override
	public final void setConnection(Connection con) {
		// The helper is created once; later calls only hand it the new connection.
		if(dbHelper==null){ dbHelper = createDbHelper();}
		dbHelper.setConnection(con);
	}

   /**
    * converts string from JSON format to SQL one
    * @param sql
    * @return sql string
    */
   public String unEscape(String sql){
	   // Every double quote becomes a single quote, including quotes inside values.
	   return sql.replace('\"', '\'');
   }

	/** returns full SQL date for given date
	 * 
	 * @return string with full date
	 */
	public String getFullSQLDate()
	{
		return getFullSQLDate(new Date());
	}
	
	/** returns full SQL date for given date
	 * 
	 * @param what Date to convert to string
	 * @return string with full date
	 */
	public String getFullSQLDate(Date what)
	{
		// 24-hour clock in the default time zone. A new formatter per call means no
		// SimpleDateFormat instance is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(what);
	}
	
	public boolean checkDBConnection(){
		try {
			if(dbHelper.getConnection() == null || dbHelper.getConnection().isClosed()){
				return false;
			}
			try{
				// The JDBC timeout argument is in seconds. Drivers written before isValid existed
				// throw AbstractMethodError.
				return dbHelper.getConnection().isValid(60);
			}catch(java.lang.AbstractMethodError ame){
				Log4.trace("Driver does not support checking of connection validity. Use meta data to do Select");
				DatabaseMetaData meta = dbHelper.getConnection().getMetaData();
				// Fallback: select from the first listed table. With no tables, getString fails
				// and the catch returns false.
				ResultSet res = meta.getTables(null, null, null, new String[]{"TABLE"});
				res.next();
				String tableName = res.getString("TABLE_NAME");
				res.close();
				res = dbHelper.executeQuery("SELECT * FROM "+tableName);
				res.close();
				return true;
			}
		} catch (Exception e) {
			Log4.info("Database connection is broken. Need to reconnect", e);
			return false;
		}
	}
	
	@Override
	public void Connect(String databaseName) throws Exception {
		Connect(databaseName, 0);
	}
	
	@Override
	public void Start(iPluginHolder ph) throws Exception{
		super.Start(ph);
	}
	
	@Override
	public void Stop() {
		if(dbHelper!=null){
			try {
				// A failed clear is only logged, so super.Stop still runs.
				dbHelper.clear();
			} catch (SQLException e) {
				Log4.error("Could not Stop db connector", e);
			}
		}
		super.Stop();
	}
	
	
	@Override
	public abstract String getDriver(); 
	
	@Override
	public String getUrl(){
		return url;
	}
	@Override
	public String getUserName(){
		return user;
	}
	@Override
	public String getPassword(){
		return password;
	}
	
	/** Creates SQL query to check if table with given name exist.
	 * @param tableName
	 * @return SQL query statement
	 */
	protected abstract String getSQLforChekTable(String tableName);
}
