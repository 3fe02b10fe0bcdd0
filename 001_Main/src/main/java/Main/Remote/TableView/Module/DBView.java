/*
 * Publishes one RMI object that takes table-viewing requests and hands each one to a database
 * module. Start must run first: it fetches the iSysStat service, passing any failure to
 * systemExit.exit, and collects the iDBaccessor objects that the plugin holder returns under
 * "RMIentrance". getTableNames merges the table lists of all modules and caches the result. getDB
 * serves requests only once that cache holds a table, and it picks the module from the text before
 * ':' in the requested name. Errors raised by modules are logged and returned as null or 0 instead
 * of being thrown to the client.
 */
package Main.Remote.TableView.Module;

import Main.Classes.Util.systemExit;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iSysStat;
import Main.Remote.TableView.Common.client.CommonDataFilter;
import Main.Remote.TableView.Common.client.CommonTableColumn;
import Main.Remote.TableView.Common.client.tableName;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DBView extends UnicastRemoteObject implements iDBView {
	private static final Logger Log4 = Logger.getLogger(DBView.class); 
	private static final long serialVersionUID = 1L;

	protected DBView () throws RemoteException {
		super ();
	}

	public iPluginHolder pluginHolder = null;
	public iSysStat Stat = null;
	
	public void Start (iPluginHolder ph) {
		pluginHolder = ph;
		
		try {
			Stat = (iSysStat) pluginHolder.GetFirstObjByInterface("iSysStat", "CommonServices");
		} catch (Exception e) {
			systemExit.exit("Cannot get access to base services in RMI entrance class.", e);
		}
		
		prepareDataBaseList ();
	}

	/**
	 * Pairs an accessor with its module name. The name is read once, when the list is built.
	 */
	private class dbSummary {
		public dbSummary (iDBaccessor db, String moduleName) {
			this.db = db;
			this.moduleName = moduleName;
		}
		public iDBaccessor db = null;
		public String moduleName = null;
	}
	
	private ArrayList<dbSummary> allAccessibleDataBases = null;
	private tableName[] allTablesInAllDatabases = null;

	private void prepareDataBaseList () {
		allAccessibleDataBases = new ArrayList<dbSummary> ();
		
		ArrayList<Object> objList = pluginHolder.GetObjByInterfaceEx("iDBaccessor", "RMIentrance");
		for (Object obj : objList) {
			allAccessibleDataBases.add(new dbSummary ((iDBaccessor) obj, ((iDBaccessor) obj).getModuleName()));
		}
	}
	
	@Override
	public tableName[] getTableNames() throws RemoteException {
		ArrayList<tableName[]> summArrayOfTableNames = new ArrayList<tableName[]>();
		int countAllTables = 0;
		
		// A module that throws is logged and skipped, so the other modules still contribute their
		// tables.
		for (dbSummary dataBaseAccessor : allAccessibleDataBases) {
			try {
				tableName[] singleModuleTableNamesArray = dataBaseAccessor.db.getTableNames();
				// Null and empty arrays are dropped here, so the merged count covers only real
				// entries.
				if (singleModuleTableNamesArray != null && singleModuleTableNamesArray.length > 0) {
					summArrayOfTableNames.add(singleModuleTableNamesArray);
					countAllTables += singleModuleTableNamesArray.length;
				}
			} catch (Exception e) {
				Log4.error("Get table names failed", e);
			}
		}

		// No data found - return NULL
		if (countAllTables == 0) return null;
		
		// Prepare result array
		tableName[] mergedTableNames = new tableName[countAllTables];

		// Concatenate results into one array
		int resultArrayPos = 0;
		// Modules keep the order in which the plugin holder returned them. For example, arrays of
		// 3 and 2 names fill positions 0..2 and then 3..4.
		for (tableName[] arrayOfTableNames : summArrayOfTableNames) {
			for (tableName singleTableName : arrayOfTableNames) {
				mergedTableNames[resultArrayPos++] = singleTableName;
			}
		}
		
		// getDB checks this cache, so a client has to list the tables before it asks for columns
		// or rows. An empty result returns earlier and leaves any previous cache in place.
		allTablesInAllDatabases = mergedTableNames;
		return mergedTableNames;
	}
	
	/**
	 * Each failed check is logged and yields null. For example, "sales:orders" gives the module
	 * "sales", and the first list entry with exactly that name (case-sensitive) wins. The table
	 * part after ':' is not checked here.
	 */
	public dbSummary getDB (String tableName) {
		if (allTablesInAllDatabases == null || allTablesInAllDatabases.length == 0) {
			Log4.error("RMI entrance was called without necessary preparations");
			return null;
		}

		if (allAccessibleDataBases == null || allAccessibleDataBases.size() == 0) {
			Log4.error("RMI entrance was called without necessary preparations");
			return null;
		}
	
		if (tableName == null || tableName.length() == 0) {
			Log4.error("RMI client asked for data without table name");
			return null;
		}
	
		// Table name is "module:table"
		int pos = tableName.indexOf(':');
		if (pos == -1) {
			Log4.error("RMI client asked for incorrect module/table name " + tableName);
			return null;
		}
		
		String moduleToWorkWith = tableName.substring(0, pos);
		
		dbSummary foundDB = null;
		for (dbSummary databases : allAccessibleDataBases) {
			if (databases.moduleName.compareTo(moduleToWorkWith) == 0) {
				foundDB = databases;
				break;
			}
		}
		if (foundDB == null) {
			Log4.error("RMI client is asked for module <" + moduleToWorkWith + ">, but it is not in the list");
			return null;
		}

		return foundDB;
	}
	
	
	/**
	 * The full "module:table" name is passed on unchanged, so the accessor also receives its own
	 * module prefix.
	 */
	public CommonTableColumn[]	getColumns (String tableName) throws RemoteException {
		try {
			dbSummary foundDB = getDB (tableName);
			if (foundDB == null) return null;
			
			return foundDB.db.getColumns(tableName);
		} catch (Exception e) {
			Log4.error("Error loading table columns", e);
			return null;
		}
	}
	/**
	 * A return of 0 stands both for an empty result and for a failed lookup or accessor call.
	 */
	public int	getRowsCount (String tableName, CommonDataFilter[] filters) throws RemoteException {
		try {
			dbSummary foundDB = getDB (tableName);
			if (foundDB == null) return 0;
			
			return foundDB.db.getRowsCount(tableName, filters);
		} catch (Exception e) {
			Log4.error("Error loading row count", e);
			return 0;
		}
	}
	/**
	 * The paging and sort arguments go to the accessor untouched. A failed lookup or accessor call
	 * gives null.
	 */
	public String[][]	getRows (String tableName, int startRow, int rowsCount, CommonDataFilter[] filters, String sortColumn, boolean sortOrder) throws RemoteException {
		try {
			dbSummary foundDB = getDB (tableName);
			if (foundDB == null) return null;
			
			return foundDB.db.getRows(tableName, startRow, rowsCount, filters, sortColumn, sortOrder);
		} catch (Exception e) {
			Log4.error("Error loading row data", e);
			return null;
		}
	}
}
