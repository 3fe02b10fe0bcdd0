/*
 * Local contract that each database module implements to feed DBView. DBView matches accessors by
 * getModuleName and forwards full "module:table" names to them. Unlike iDBView, these methods may
 * throw any Exception, which DBView logs before returning null or 0.
 */
package Main.Remote.TableView.Module;

import Main.Remote.TableView.Common.client.CommonDataFilter;
import Main.Remote.TableView.Common.client.CommonTableColumn;
import Main.Remote.TableView.Common.client.tableName;

public interface iDBaccessor {
	public String getModuleName ();

	public tableName[] 		   getTableNames   () throws Exception;
	public CommonTableColumn[] getColumns      (String tableName) throws Exception;
	
	public int 				getRowsCount    (String tableName, CommonDataFilter[] filters) throws Exception;
	public String[][]		getRows         (String tableName, int startRow, int rowsCount, CommonDataFilter[] filters, String sortColumn, boolean sortOrder) throws Exception;

}
