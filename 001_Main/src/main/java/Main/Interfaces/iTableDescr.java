/*
 * Describes a table for display: its name, field descriptors, data rows and actions, plus a
 * user-facing name. It also holds the select, from and where parts of a composite query, query and
 * GUI-visibility flags, and index fields.
 */
package Main.Interfaces;

public interface iTableDescr {
	
	public String getName();
	public void setName(String name);
	
	public iFieldDescr[] getFields();
	public void setFields(iFieldDescr[] fields);
	public String[] getData();
	
	public iTableActions[] getTableActionArray();
	
	public String getUserFriendlyName();
	public void setUserFriendlyName(String s);
	
	public String getCompositeQuerySelect();
	public void setCompositeQuerySelect(String query);
	
	public String getCompositeQueryFrom();
	public void setCompositeQueryFrom(String query);
	
	public String getCompositeQueryWhere();
	public void setCompositeQueryWhere(String query);
	
	public boolean isAQuery();
	public boolean isShowOnGUI();
	public void setShowOnGUI(boolean showOnGUIException);
	
	public String[] getIndexFields();

}
