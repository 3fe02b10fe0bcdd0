package Main.Interfaces;

import java.util.HashMap;

/**
 * Interface declaring base parsing methods.
 */
public interface iFileParser {

	/** General type constant */
	String SECTION_NAME = "parser";

	/**	Separator between the information fields in the file */
	String SEPARATOR_KEY_NAME = "separator";
	
	//Parses the incoming files and puts them to the base
	void parseFilesAndPutDataInDB();

	/**
	 * Returns a specific symbol, used as a separator of the fields in the file
	 * @return String, containing symbol, used as a separator.
	 */
	String getFieldsSeparator();

	/**
	 * Sets a specific symbol as a separator of the fields in the file
	 */
	void setFieldsSeparator(String tabulator);

	/**
	 * Returns map containing matching between the names of parsed file and names of the column of table to insert to.
	 * @return map<String,String> containing file names as keys and table names as values.
	 */
	HashMap<String, String> getBridgeFileTable();

	/**
	 * Adds new matching the names of parsed file and names of the column of table to insert to.
	 * @param fileName - name of file
	 * @param tableName - name of table
	 */
	boolean addBridgeFileTable(String fileName, String tableName);

	/**
	 * Removes a matching the names of parsed file and names of the column of table to insert to.
	 * @param fileName - name of file
	 */
	void removeBridgeFileTable(String fileName);
	
	/**
	 * Adds key to file parsing
	 * @param filename
	 * @param key
	 * @return boolean
	 * 			true - new key added
	 * 			false - old values was updated with new key
	 */
	boolean addBridgeTableKey(String filename, int key);

	/**
	 * Removes a key from list of file parsing
	 * @param filename
	 */
	void removeBridgeTableKey(String filename);

}
