/*
 * Describes one typed plugin parameter: its name, its name in the file, its owning plugin and its
 * PlugParamType. Each typed getter and setter declares IllegalTypeException.
 */
package Main.Interfaces;

import Main.Classes.IllegalTypeException;

public interface iPlugParam {

	public static enum PlugParamType{
		NOT_DEFINED,
		INTEGER,
		TEXT,
		FILEPATH,
		DATETIME, 
		BOOL
	}

	public String getName();
	public boolean nameIs(String name_in);
	public PlugParamType getType();
	public String getNameInFile();
	public String getPlugin();

	public int getIntParam() throws IllegalTypeException;
	public void setIntParam(int NewValue) throws IllegalTypeException;
	public String getIntUnit();

	public String getStringParam() throws IllegalTypeException;
	public void setStringParam(String NewValue) throws IllegalTypeException;

	public boolean getBooleanParam() throws IllegalTypeException;
	/**
	 * Takes the new value as a String, unlike the int setter.
	 */
	public void setBooleanParam(String NewValue) throws IllegalTypeException;

}
