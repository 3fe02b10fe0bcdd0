/*
 * Remote contract that clients look up at rmiPath to list tables and to fetch columns, row counts
 * and pages of rows. Table names passed in take the form "module:table".
 */
package Main.Remote.TableView.Module;

import Main.Remote.TableView.Common.client.CommonDataFilter;
import Main.Remote.TableView.Common.client.CommonTableColumn;
import Main.Remote.TableView.Common.client.tableName;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface iDBView extends Remote {
	/**
	 * This Naming URL gives no port, so the default registry port 1099 on the local machine is
	 * used.
	 */
	public static final String rmiPath = "//localhost/dataBaseViewer";

	public tableName[] getTableNames() throws RemoteException;
	public CommonTableColumn[]	getColumns		(String tableName) throws RemoteException;
	
	public int 				getRowsCount    (String tableName, CommonDataFilter[] filters) throws RemoteException;
	public String[][]		getRows         (String tableName, int startRow, int rowsCount, CommonDataFilter[] filters, String sortColumn, boolean sortOrder) throws RemoteException;
}
