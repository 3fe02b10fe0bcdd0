/*
 * Connects to an Apache Derby database and keeps its tables in line with table descriptions.
 * Connect reads settings stored under the database name, builds a network-client or embedded URL,
 * loads the driver and hands the connection to setConnection, which creates the helper from
 * createDbHelper. recreateTables and the creation helpers then issue SQL through that helper.
 * Connect refuses to run on the instance with the guard flag still set; getInstance returns a
 * fresh, started instance with the flag cleared. Stop releases the helper and then shuts down the
 * embedded Derby engine.
 */
package Main.Classes.DBConnector;

import Main.Classes.Util.DiskTools;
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

import org.apache.log4j.Logger;

/**
 * Represents Database connector for Apache Derby data bases.
 *
 */
public class DerbyConnector  extends CommonConnector implements iDBConnector {
	
	/** Logging facility for log4j */
	private final static Logger Log4 = Logger.getLogger(DerbyConnector.class);

	
	/**
	 * Parameter key; when it is absent, Connect uses the network client.
	 */
	private final static String USEDERBYSERVER = "useDerbyServer";
	private String character = null;
	private String collate = null;
	
	@Override
	protected DBHelper createDbHelper() {
		// Derby needs no wrapper, so the helper returns the connection unchanged.
		return new DBHelper(){
			@Override
			public Connection decorateConnection(Connection con) {
				return con;
			}
		};
	}

	@Override
	public void Start(iPluginHolder ph) throws Exception{
		super.Start(ph);
	}
	
	@Override
	public void Stop() {
		// Releases the helper first; if that fails, the error is logged and engine shutdown still
		// proceeds.
		try {
			iDBConnector.DBHelper dbh = getDBHelper();
			if (dbh!=null){
				dbh.clear();
			}
		} catch (SQLException e) {
			Log4.error("Error when stop Derby Connector", e);
		}
		boolean gotSQLExc = false;
		try{
			// An empty database name in this URL targets the whole embedded Derby system. A
			// successful shutdown is reported as an SQLException with state XJ015, so a normal
			// return or any other state counts as abnormal.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		}catch(SQLException se){
			String state = se.getSQLState();
			//this exception only says that DERBY successfully shutdown - no actually erro
			if( state != null && state.equals("XJ015")){
				gotSQLExc = true;
			}
		}
		if (gotSQLExc == false){
			Log4.warn("Derby database did not shut down normally");
		}
		else {
			Log4.info("Derby database shut down normally");
		}
		super.Stop();
	}

	@Override
	public String getType() {
		return "Derby";
	}

	@Override
	public int getPriority() {
		return 9;
	}
	
	@Override
	public String getShortName() {
		return "Derby SQL DB Connector";
	}
	
	
	//let's make sure noone will try to instantinate this class and call Start with what this method returns
	boolean notInstantinationProtection = true;
	
	/**
	 * Set by Connect to the client or embedded driver class, which is then loaded by reflection.
	 */
	String driver;

	@Override
	public void Connect(String databaseName) throws Exception  {
		Connect(databaseName, 0);
	}
	
	@Override
	public void recreateTables(iTableDescr[] tablelist) throws SQLException
	{
		for (int tableIndex=0; tableIndex<tablelist.length; tableIndex++)
		{
			String tableName = tablelist[tableIndex].getName();
				//checking is table exist by requesting it
			if(!tablelist[tableIndex].isAQuery())
			{
				try
				{
					// Each table is probed by selecting from it. Any SQLException, not only a
					// missing table, leads to createTable and then fillTable.
					String req = "SELECT * FROM "+tableName;
					Statement stmt = getDBHelper().makeStatement(null);
	    			stmt.setMaxRows(1); //limit resultset
	    			ResultSet rs = stmt.executeQuery(req); //execute query
	    			stmt.setMaxRows(0); //remove row limit
	    			// getExistingFields reads only the column names from the metadata and closes
	    			// rs. Missing columns are then added by ALTER TABLE.
	    			checkColoumns(getExistingFields(rs), tablelist[tableIndex]);
				}
				//if exception got: table is not found: need to be re-created
				catch (SQLException e)
				{
					String msg = e.getMessage();
					String Error = "Table "+tableName+" not found. "
							+(msg==null?"":msg+". ")+"Creating new one.";
					Log4.error(Error);
					createTable(tableName, tablelist[tableIndex]);
					fillTable(tableName, tablelist[tableIndex]);
				}
			} //if table should be created, do so
		}
	}

	@Override
	public void createTable(String tableName, iTableDescr tableDescr)
			throws SQLException
	{
//exception if not found: need create table
		String req = "CREATE TABLE "+tableName+"(";
		iFieldDescr[] m_tableField = tableDescr.getFields();
		String pk = "";
		for (int j=0; j<m_tableField.length; j++)
		{
			req += m_tableField[j].getFieldCreationStr(getType());
			if(m_tableField[j].isPrimaryKey()){
				// Example: primary keys id and code give pk ", id, code". substring(1) then yields
				// " id, code" for the PRIMARY KEY clause.
				pk += ", "+m_tableField[j].getName();
			}
			if (j!=m_tableField.length-1)
				req += ", ";
		}
		//add primary key constraint
		if (pk.length()>0){
			req += (", PRIMARY KEY ("+pk.substring(1)+")");
		}
		
		// Derby takes no character set or collation in CREATE TABLE; its database fixes both.
		req += (")");
		System.out.println(req);
		getDBHelper().execute(req);
	}
	
	@Override
	protected void fillTable(String tableName, iTableDescr tableDescr)
			throws SQLException
	{
		String[] dataArray = tableDescr.getData();
		if (dataArray == null)
			return;
		
		// Builds a single multi-row INSERT. Example: fields a, b and data {"1,'x'", "2,'y'"} give
		// "INSERT INTO T (a, b) values (1,'x'), (2,'y')". Each data string must already hold SQL
		// literals in field order.
		String exec = "INSERT INTO "+tableName+" (";
		for (int i=0, fMax=tableDescr.getFields().length-1; i<=fMax; i++){
			iFieldDescr fd = tableDescr.getFields()[i];
			exec += fd.getName();
			if (i<fMax)
				exec += ", ";
		}
		exec +=") values ";
		for (int i=0, fMax=dataArray.length-1; i<=fMax; i++){
			String str = dataArray[i];
			exec +="("+str+")";
			if (i<fMax)
				exec += ", ";
		}
		System.out.println(exec);
		getDBHelper().execute(exec);
	}
	

	
	
	@Override
	public iDBConnector getInstance(){
		//system needs to create different connector for each data base plugin in application context
		DerbyConnector res = new DerbyConnector();
		// Clearing the flag lets Connect run on this instance. A failure in Start is only logged,
		// and the instance is still returned.
		res.notInstantinationProtection=false;
		try {
			res.Start(pluginHolder);
		} catch (Exception e) {
			Log4.error("Could not start Connector", e);
		}
		return res;
	}
	

   public String unEscape(String sql){
	   return sql.replace('\"', '\'');
   }

	public String getFullSQLDate()
	{
		return getFullSQLDate(new Date());
	}
	
	public String getFullSQLDate(Date what)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(what);
	}
	
	public boolean checkDBConnection(){
		return true;
	}
	
	/* (non-Javadoc)
	 * @see Main.Interfaces.iDBConnector#Connect(java.lang.String)
	 */
	@Override
	public void Connect(String databaseName, int num) throws Exception  {
		String snum;
		// Example: num 0 reads unsuffixed keys such as dbname, while num 2 reads dbname2, dbport2
		// and so on.
		if(num==0){ 
			snum ="";
		}else{
			snum = Integer.toString(num);
		}
		if (notInstantinationProtection){
			throw new Exception("Development problem: need to instantinate DerbyConnector instead of using one, taken from PluginHolder.");
		}
	    boolean useDerbyServer = getParam().getKeyBoolValue(databaseName, USEDERBYSERVER+snum, true); 
		character = getParam().getKeyValue(databaseName, CHARACTER+snum, null);
		collate = getParam().getKeyValue(databaseName, COLLATE+snum, null);
		String hddDBName = getParam().getKeyValue(databaseName, KEY_DBNAME+snum, "");
		// An empty or absent dbname setting falls back to the database name itself.
		if(hddDBName==null || hddDBName.length()==0){
			hddDBName=databaseName;
		}
		Log4.info("Using Apache Derby data base");
		if (useDerbyServer){
			driver = "org.apache.derby.jdbc.ClientDriver";
			String port = getParam().getKeyValue(databaseName, KEY_PORT+snum, "1527"); //default: 1527 
			if(hddDBName==null || hddDBName.length()==0){
				hddDBName=databaseName;
			}
			String dbAddr = getParam().getKeyValue(databaseName, KEY_HOST+snum, "localhost");
			String user = getParam().getKeyValue(databaseName, KEY_USER+snum, "app");
			String password = getParam().getKeyValue(databaseName, KEY_PASSWORD+snum, "app");						
			url = String.format("jdbc:derby://%s:%s/%s;user=%s;password=%s;create=true",dbAddr, port, hddDBName, user, password );
		}else{
		    driver = "org.apache.derby.jdbc.EmbeddedDriver";
			//expand environment variables in the database path
			hddDBName=DiskTools.checkEnvInString(hddDBName);
  		    url = "jdbc:derby:" + hddDBName+";create=true";		
		}
		try {
			// a new instance registers the driver again after an embedded shutdown
			Class.forName(driver).getDeclaredConstructor().newInstance();
			// The regex replaces the password value with asterisks so the credentials do not reach
			// the log.
			Log4.debug("Database URL: "+url.replaceAll(";password=[^;]*", ";password=***"));
			Connection dbConnection = DriverManager.getConnection(url);
			setConnection(dbConnection);
			// Creating a statement checks that the connection works. Any failure is logged and
			// rethrown as a generic exception without the original cause.
			getDBHelper().makeStatement(null); //check connection
		} catch (ClassNotFoundException e) {
			Log4.error("System Error when loading " + getShortName()+"- not all required program classes are presented", e);
			throw new Exception("Cannot load "+ getShortName()+" (no libraries?)");
		} catch (Exception e) {
			Log4.error("System failure wile loading "+getShortName(), e);
			throw new Exception("Cannot connect "+getShortName());
		}
	}
	
	@Override
	public String getDriver(){
		return "org.apache.derby.jdbc.ClientDriver";
	}
	
	@Override
	public String getUrl(){
		return url;
	}


	/* (non-Javadoc)
	 * @see Main.Classes.DBConnector.CommonConnector#getSQLforChekTable(java.lang.String)
	 */
	@Override
	protected String getSQLforChekTable(String tableName) {
		// The base recreateTables uses this query; the Derby override of recreateTables builds the
		// same SELECT inline.
		return "select * from "+tableName;
	}

}
