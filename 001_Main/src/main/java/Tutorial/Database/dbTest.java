/*
 * Sets up a one-table test database and runs a one-shot test against it. Start connects first,
 * then doTestStuff inserts one fixed record, prints every row and ends the process. The schema
 * lives in regTable, which is the only entry in tableList and is returned by getTableList.
 * printRows reads each column by the field names in that descriptor. updateStatus changes STATUS
 * for a TID and MID pair, quoting each value first.
 */
package Tutorial.Database;

import Main.Classes.DatabaseServices;
import Main.Classes.Util.FieldDescr;
import Main.Classes.Util.FieldDescrInt;
import Main.Classes.Util.FieldDescrLong;
import Main.Classes.Util.FieldDescrTime;
import Main.Classes.Util.FieldDescrVarChar;
import Main.Classes.Util.TableDescr;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;
import Main.Remote.TableView.Common.client.tableName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

 public class dbTest extends DatabaseServices 
 {
  private final static Logger Log4 = Logger.getLogger(dbTest.class);

  /**
   * This name is both the SQL table and the database name. printRows accepts only this exact
   * string.
   */
  public final String Table = "dbTest";

  @Override
  public String getShortName()
  {
    return "Test database types";
  }

  @Override
  public void Start(iPluginHolder ph) throws Exception 
  { 
    super.Start(ph);
    ConnectToDB();
    doTestStuff();
  }

  SimpleDateFormat dateFormatter = null;
  /**
   * These are the width of the TID VARCHAR column and the one-character STATUS field used in
   * regTable.
   */
  static final int tidFieldLength = 250;
  static final int statusLength = 1;
  private String getCurrentTime()
  {
	Date dateNow = new Date(); 	  
    if (dateFormatter == null)
    {
      // Created on first use and reused
      dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    // The result is 19 characters, with the date, then the local time to the second. addOrder uses
    // it as the SVCTIME value.
    return dateFormatter.format(dateNow);
  }

  @Override
  public int getPriority()
  {
    return 30;
  }

  // Doubles single quotes so a value cannot break out of an SQL string literal
  private static String sqlQuote(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }

  public boolean updateStatus(String tid, String mid, String status)
  {
    // Every value goes through sqlQuote, so a status of O'K is sent as O''K inside the literal.
    String Exec = "UPDATE " + Table + " SET STATUS = '" + sqlQuote(status) + "' WHERE (TID = '" 
               + sqlQuote(tid) + "' AND MID = '" + sqlQuote(mid) + "')";
    try
    {   
      int X = executeUpdate(Exec);
      // The result is true only when at least one row matched. Zero rows, or an exception that is
      // only logged, gives false.
      return (X > 0);
    }
    catch (Exception Ex)
    {
      String Error = "Error updating status in db: " + Ex.toString();
      Log4.error(Error);
    }
    return false;
  }

  @Override
  public String getDatabaseName()
  {
    return Table;
  }
  
  @Override
  public iTableDescr[] getTableList()
  {
    return tableList;
  }

  /**
   * The field order here is the column order printRows prints.
   */
  iTableDescr regTable = 
      new TableDescr(Table, true,
                     new iFieldDescr[] 
                         {
                           new FieldDescrInt("ID", "Record ID"),
                           new FieldDescrVarChar("TID", tidFieldLength, "Terminal"),
                           new FieldDescrLong("MID", "Merchant"),
                           new FieldDescrTime("SVCTIME", "Call time"),
                           new FieldDescr("STATUS", statusLength, "Call status")
                         }, null);

  iTableDescr[] tableList = { regTable };

  public void printRows(String tableName)
  {
    // The comparison is exact and case-sensitive, and any other name only logs an error. A null
    // name throws NullPointerException.
    if (tableName.compareTo(Table) != 0)
    {
      Log4.error("getRows requested with incorrect table name <" + tableName + ">");
      return;
    }
    
    ResultSet rs = null;
    String Exec = "SELECT * FROM " + Table;

    // The column count comes from the descriptor, not the ResultSet, so only these five columns
    // are read, each by name.
    int fldCnt = regTable.getFields().length;

    try
    {
      rs = executeQuery(Exec);
      System.out.println("---------" + Table + "----------");
      while (rs.next())
      {
        for (int i=0; i < fldCnt; i++)
        {
          // Each value is followed by " - ", so every row ends with a trailing separator. A SQL
          // NULL prints as "null".
          System.out.print(rs.getString(regTable.getFields()[i].getName()) + " - ");
        }
        System.out.println("");
      }
      System.out.println("---------");
    }
    catch (SQLException Ex)
    {
      String Error = "Error loading records from Key Update DB: " + Ex.toString();
      Log4.error(Error);
    }
  }

  public void doTestStuff()
  {
    addOrder("12345", "54321");
	printRows(Table);

	// This stops the whole JVM, so Start never returns to its caller.
	System.exit(0);

  }

 // Inserts a fixed test record; the arguments are not used
 public boolean addOrder(String tid, String mid)
 {
   // Only SVCTIME varies. The MID 1234567890123456789 is below Long.MAX_VALUE (about 9.22e18), so
   // it fits the long field.
   String sql = "INSERT INTO " + Table + "(ID, TID, MID, SVCTIME, STATUS)"
				   + " VALUES (1, \"2\", 1234567890123456789, \"" + getCurrentTime() +"\", \"5\")";
   sql = unEscape(sql);
   boolean ret = false;
   try
   {
      execute(sql);
      // This is reached only if execute did not throw. A failure is logged with its stack trace.
      ret = true;
   }
   catch (Exception Ex)
   {
      Log4.error("Error saving Key Update request into  database", Ex);	  
   }
   return ret;
 }

 @Override
 public tableName[] getTableNames() throws Exception 
 {
   return getTableNames("Tuturial tables");
 }   
 }
