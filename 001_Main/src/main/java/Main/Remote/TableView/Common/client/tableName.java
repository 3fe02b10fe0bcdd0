/*
 * Serializable holder sent to RMI clients that names a module, a table and an internal table name;
 * the values are set once in the constructor and only read afterwards.
 */
package Main.Remote.TableView.Common.client;

import java.io.Serializable;

public class tableName implements Serializable {
	private static final long serialVersionUID = 1L;

	public tableName (String module, String table, String itn) {
		this.module = module;
		this.table = table;
		internalTableName = itn;
	}
	
	public String getModule () {return module;}
	public String getTable () {return table;}
	public String getInternalTableName () {return internalTableName;}
	
	private String module, table, internalTableName;
}
