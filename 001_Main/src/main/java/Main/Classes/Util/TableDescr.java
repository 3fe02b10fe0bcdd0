/*
 * Holds the description of one database table or composite query: its database name, display name,
 * GUI visibility, field descriptors, initial data rows, table actions, index fields and the three
 * SQL fragments of a composite query. Every constructor delegates to init, which fills all fields
 * in one place and supplies null for whatever that constructor does not take. Arrays are stored
 * and returned by reference, so a caller that changes a returned array changes this description
 * too. isAQuery tells a plain table from a composite query by looking at the select fragment
 * alone.
 */
package Main.Classes.Util;

import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iTableActions;
import Main.Interfaces.iTableDescr;

public class TableDescr implements iTableDescr 
{
	private	String					userFriendlyName;
	private	String					tableNameInDB;
	private	boolean					showOnGUI;
	/**
	 * The three composite query fragments are kept exactly as given; only compositeQuerySelect
	 * decides isAQuery, so From and Where may be set without turning this into a query.
	 */
	private	String					compositeQuerySelect	;
	private	String					compositeQueryFrom		;
	private	String					compositeQueryWhere		;
	private	iFieldDescr[]			fields					= null						;
	private	String[]				initialTestData			= null						;
	private	iTableActions[]			TableActionArray		= null						;
	/**
	 * Only the constructor that takes indexFields sets this; every other constructor leaves it
	 * null.
	 */
	private String[]				indexFields				= null						;
	
	private void init(String tableName, boolean showOnGUI, String userFriendlyName, iFieldDescr[] flds, String[] tableData,String compositeQuerySelect,String compositeQueryFrom, String compositeQueryWhere, iTableActions[] ActionsArray, String[] indexFields)
	{
		this.setName(tableName);
		this.showOnGUI = showOnGUI;
		// A null or empty friendly name falls back to the table name, e.g. tableName "T_USER" with
		// userFriendlyName "" displays as "T_USER".
		if (userFriendlyName != null && userFriendlyName.length()>0)
			this.setUserFriendlyName(userFriendlyName);
		else
			this.setUserFriendlyName(tableName);
		this.setCompositeQuerySelect(compositeQuerySelect);
		this.setCompositeQueryFrom(compositeQueryFrom);
		this.setCompositeQueryWhere(compositeQueryWhere);
		
		fields = flds;
		this.initialTestData = tableData;
		this.TableActionArray = ActionsArray;
		this.indexFields = indexFields;
	}

	
	/**
	 * Constructor
	 * @param tableName
	 * @param showOnGUI			- if true - the table is visible on GUI
	 * @param userFriendlyName	- use if it need to name the table otherwise than <i>tableName</i>
	 * @param flds
	 * @param tableData
	 * @param ActionsArray
	 * @param composityQuerySelect
	 * @param compositeQueryFrom
	 * @param compositeQueryWhere
	 */
	public TableDescr(String tableName, boolean showOnGUI, String userFriendlyName, iFieldDescr[] flds, String[] tableData, String composityQuerySelect, String compositeQueryFrom, String compositeQueryWhere,  iTableActions[] ActionsArray)
	{
		// The only constructor that sets the query fragments; indexFields stays null here.
		init(tableName, showOnGUI, userFriendlyName, flds, tableData, composityQuerySelect,compositeQueryFrom,compositeQueryWhere,ActionsArray, null);
	}
		
	public TableDescr(String tableName, boolean showOnGUI, iFieldDescr[] flds, iTableActions[] ActionsArray)
	{
		// No initial data and no query fragments; the table name doubles as the friendly name.
		init(tableName, showOnGUI, tableName, flds, null, null, null, null, ActionsArray, null);
	}
	
	public TableDescr(String tableName, boolean showOnGUI, iFieldDescr[] flds, String[] tableData, iTableActions[] ActionsArray)
	{
		init(tableName, showOnGUI, tableName, flds, tableData, null,null,null,ActionsArray, null);
	}
	
	public TableDescr(String tableName, boolean showOnGUI, String userFriendlyName, iFieldDescr[] flds, String[] tableData, iTableActions[] ActionsArray)
	{
		init(tableName, showOnGUI, userFriendlyName, flds, tableData, null,null,null,ActionsArray, null);
	}
	
	public TableDescr(String tableName, boolean showOnGUI, String userFriendlyName, iFieldDescr[] flds, String[] tableData,iTableActions[] ActionsArray, String[] indexFields)
	{
		init(tableName, showOnGUI, userFriendlyName, flds, tableData, null,null,null,ActionsArray, indexFields);
	}
	
	@Override
	public String getName() {
		return tableNameInDB;
	}

	@Override
	public void setName(String n) {
		tableNameInDB = n;
	}
	
	@Override
	public iFieldDescr[] getFields() {
		return fields;
	}
	
	@Override
	public String[] getData() {
		return initialTestData;
	}

	@Override
	public iTableActions[] getTableActionArray() {
		return TableActionArray;
	}


	@Override
	public String getUserFriendlyName() {
		return userFriendlyName;
	}


	@Override
	public void setUserFriendlyName(String userFriendlyName) {
		this.userFriendlyName = userFriendlyName;
	}


	@Override
	public String getCompositeQuerySelect() {
		return compositeQuerySelect;
	}


	@Override
	public void setCompositeQuerySelect(String compositeQuerySelect) {
		this.compositeQuerySelect = compositeQuerySelect;
	}


	@Override
	public String getCompositeQueryFrom() {
		return compositeQueryFrom;
	}


	@Override
	public void setCompositeQueryFrom(String compositeQueryFrom) {
		this.compositeQueryFrom = compositeQueryFrom;
	}


	@Override
	public String getCompositeQueryWhere() {
		return compositeQueryWhere;
	}


	@Override
	public void setCompositeQueryWhere(String compositeQueryWhere) {
		this.compositeQueryWhere = compositeQueryWhere;
	}


	@Override
	public boolean isAQuery() {
		// Only a non-null, non-empty select fragment marks a query, e.g. select "" with a
		// non-empty from fragment still returns false.
		if (this.compositeQuerySelect!=null && this.compositeQuerySelect.length()>0)
			return true;
		return false;
	}


	@Override
	public boolean isShowOnGUI() {
		return showOnGUI;
	}


	@Override
	public void setShowOnGUI(boolean showOnGUI) {
		this.showOnGUI = showOnGUI;
	}


	@Override
	public String[] getIndexFields() {
		return indexFields;
	}


	@Override
	public void setFields(iFieldDescr[] fieldDescrs) 
	{
		fields = fieldDescrs;
	}
}
