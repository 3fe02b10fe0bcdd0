/*
 * Loads delimited text files into database tables. Start and forceParse read the "tablefile="
 * start arguments and keep the files that exist. They then read each file's header to bind the
 * file to a known table and an optional key column, and finally process every bound file line by
 * line. A table without a key column is emptied and refilled with inserts. With a key, each line
 * updates the row whose key matches, or inserts a new row. All SQL goes through the database
 * service found in the plugin holder, and the statement helpers share one lock.
 */
package Main.Classes.Util.FileParser;

import Main.Classes.BasePlugin;
import Main.Interfaces.iDatabaseServices;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iFileParser;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class FileParser extends BasePlugin implements iFileParser {
	private static final Logger Log4 = Logger.getLogger(FileParser.class);
	/**
	 * Keeps the statement-running helpers to one at a time. Each helper releases it before
	 * throwing its own errors and in a finally around the database call.
	 */
	private ReentrantLock MainLock = new ReentrantLock();
	private iPluginHolder ph = null;
	private iDatabaseServices db = null;
	/**
	 * Used as a regular expression in split. Start prefixes a backslash, so the default "|"
	 * becomes "\|". The setter stores its argument unchanged, so callers must pass the regex form.
	 */
	private String fieldsSeparator = null;
	/**
	 * Maps a file path to its table name. The files parsed are exactly the keys of this map.
	 */
	private HashMap<String, String> bridgeFileTable = new HashMap<String, String>();
	/**
	 * Maps a table name to the zero-based index of its key column. A table with no entry is fully
	 * replaced on each parse.
	 */
	private HashMap<String, Integer> bridgeTableKey = new HashMap<String, Integer>();

	public String getFieldsSeparator() {
		return fieldsSeparator;
	}

	public void setFieldsSeparator(String fieldsSeparator) {
		this.fieldsSeparator = fieldsSeparator;
	}

	public HashMap<String, String> getBridgeFileTable() {
		return bridgeFileTable;
	}

	public FileParser() {
	}

	/**
	 * Resolves the database service and the separator but leaves the holder field unset.
	 * findTableFiles reads that field, so parsing needs Start or forceParse.
	 */
	public FileParser(iPluginHolder ph) throws Exception {
		super.Start(ph);

		this.db = (iDatabaseServices) ph.GetFirstObjByInterface("iDatabaseServices", getShortName());
		// the separator is escaped because it is used as a regular expression
		this.fieldsSeparator = "\\"
				+ getParam().getKeyValue("parser", "separator", "|");
		Log4.trace("Separator: " + this.fieldsSeparator);
	}
	
	public void forceParse(iPluginHolder ph) throws Exception {
		super.Start(ph);
		Log4.debug("FilePraser Starting..");
		this.ph = ph;
		this.db = (iDatabaseServices) ph.GetFirstObjByInterface("iDatabaseServices", getShortName());

		this.fieldsSeparator = "\\"
				+ getParam().getKeyValue("parser", "separator", "|");
		Log4.trace("Separator: " + this.fieldsSeparator);

		// Bridges must exist before parsing, because parsing visits only bridged files.
		createBridges(findTableFiles());
		parseFilesAndPutDataInDB();
	}

	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		Log4.debug("FilePraser Starting.");
		this.ph = ph;
		this.db = (iDatabaseServices) ph.GetFirstObjByInterface("iDatabaseServices", getShortName());

		this.fieldsSeparator = "\\"
				+ getParam().getKeyValue("parser", "separator", "|");
		Log4.trace("Separator: " + this.fieldsSeparator);

		createBridges(findTableFiles());
		parseFilesAndPutDataInDB();
	}

	/**
	 * Each argument "tablefile=data/users.txt" contributes the text after its first '=', here
	 * "data/users.txt". A missing file is logged as a warning and skipped, and the other arguments
	 * are still read.
	 */
	private LinkedList<String> findTableFiles() {
		Log4.trace("Start searching names");
		LinkedList<String> files = new LinkedList<String>();
		String[] args = this.ph.getStartArguments();
		for (int i = 0; i < args.length; i++) {
			try {
				String fileName = null;
				if ((fileName = args[i]).startsWith("tablefile=")) {

					if (!isFileExists(fileName = fileName.substring(fileName
							.indexOf("=") + 1))) {
						throw new Exception("File is not exists: " + fileName);
					} else {
						Log4.trace(fileName);
						files.add(fileName);
					}
				}
			} catch (Exception e) {
				Log4.warn(e.getMessage());
			}
		}
		Log4.debug("End searching names");
		return files;
	}

	/**
	 * For the header "Table=users=Key=2", split gives [Table, users, Key, 2], so the table is
	 * users and the stored key index is 1. Files that are empty, whose header names an unknown
	 * table, or that cannot be read get no bridge and are never parsed.
	 */
	private void createBridges(LinkedList<String> fileNames) {
		Log4.debug("Start creating bridges...");
		for (String file : fileNames) {
			try {
				String tableName = null;
				String keyNumber = null;
				String str;
				BufferedReader in = new BufferedReader(new FileReader(file));
				try {
				// the first non-empty line is the header: Table=<name>[=Key=<number>]
				while ((str = in.readLine()) != null && str.length() == 0)
					;
				if (str == null) {
					in.close();
					continue;
				}
				String[] elements = str.split("=");
				if (elements.length > 1
						&& elements[0]
								.compareToIgnoreCase("Table") == 0) {
					tableName = elements[1];
				}
				if (elements.length > 3
						&& elements[2].compareToIgnoreCase("Key") == 0) {
					keyNumber = elements[3];
				}
				if (tableName != null && isTable(tableName)) {
					bridgeFileTable.put(file, tableName);
					Log4.debug("New bridge file-table: " + file + "-"
							+ tableName);
					// The header key is one-based and is stored zero-based. It must consist of the
					// digits 1 to 9 and must fall within the table's field count.
					if (keyNumber != null
							&& keyNumber.matches("[1-9]+")
							&& isTabelsField(tableName,
									Integer.parseInt(keyNumber) - 1)) {

						bridgeTableKey.put(tableName, Integer.parseInt(keyNumber) - 1);
						Log4.debug("New bridge table-key: " + tableName + "-"
								+ keyNumber);
					}
				}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log4.error("Cannot work with file " + file, e);
			}
		}
		Log4.debug("End creating bridges.");
	}

	/**
	 * Compares case-insensitively against the table list of the database service.
	 */
	private boolean isTable(String tableName) {
		boolean isTable = false;
		for (iTableDescr td : db.getTableList()) {
			if (td.getName().compareToIgnoreCase(tableName) == 0) {
				isTable = true;
				break;
			}
		}
		return isTable;
	}

	private boolean isFileExists(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * fieldNumber is zero-based: for a 3-field table, 0 to 2 pass and 3 fails. getTable returns
	 * null for an unknown table, so callers check isTable first.
	 */
	private boolean isTabelsField(String tableName, int fieldNumber) {
		if (getTable(tableName).getFields().length < fieldNumber + 1) {
			return false;
		}
		return true;
	}

	/**
	 * Files are visited in HashMap order. A failure in one file is logged and the rest still run.
	 */
	public void parseFilesAndPutDataInDB() {
		Log4.debug("Start parsing files...");
		for (String fileName : bridgeFileTable.keySet()) {
			try {
				processFile(fileName);
			} catch (Exception e1) {
				Log4.error("Error perform parsing file and put data in db", e1);
			}
		}
		Log4.info("End parsing files.");
	}

	/**
	 * The number of columns must equal the table's field count, and values pair with the fields in
	 * descriptor order. A value stays unquoted only if its field needs no quotes and the text is
	 * numeric. For example, fields (id, name) with the columns " 7 " and "O'Neil" give "INSERT
	 * INTO t (id,name)  VALUES (7,'O''Neil') ".
	 */
	public void insertRecordTable(String tableName, String[] columns)
			throws Exception {
		MainLock.lock();
		iTableDescr td = getTable(tableName);
		if (td == null) {
			MainLock.unlock();
			throw new Exception("Table " + tableName
					+ " not found.");
		}
		String exec = "INSERT INTO " + tableName + " (";
		iFieldDescr[] fields = td.getFields();
		if (fields.length != columns.length) {
			String fieldString = "";
			for (iFieldDescr field : fields) {
				fieldString += field.getName() + "|";
			}

			String columnString = "";
			for (String column : columns) {
				columnString += column + "|";
			}

			MainLock.unlock();
			throw new Exception("Count of table columns (" + fieldString + ") "
					+ "not coincide with count of file fields ("
					+ columnString + "). " + "Check it.");
		}
		// Builds "a,b,c) ".
		for (int i = 0; i < fields.length; i++) {
			exec += fields[i].getName() + (i == fields.length - 1 ? ") " : ",");
		}

		exec += " VALUES (";
		for (int i = 0; i < columns.length; i++) {
			String value = null;
			if (fields[i].needQuotas() || !isNumericLiteral(columns[i])) {
				value = "'" + columns[i].replace("'", "''") + "'";
			} else {
				value = columns[i].trim();
			}
			if (i == columns.length - 1) {
				exec += value + ") ";
			} else {
				exec += value + ",";
			}

		}
		try {
			db.execute(exec);
		} catch (SQLException e) {
			throw new Exception("Error Inserting new record in table "
					+ tableName);
		} finally {
			MainLock.unlock();
		}
	}

	/**
	 * BigDecimal accepts forms such as "-2.5" and "1e3". Surrounding spaces are trimmed first.
	 */
	private static boolean isNumericLiteral(String value) {
		try {
			new java.math.BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void removeAllRecordsFromTable(String tableName) throws Exception {
		MainLock.lock();
		String exec = "DELETE FROM " + tableName;
		Log4.trace(exec);
		try {
			db.execute(exec);
		} finally {
			MainLock.unlock();
		}
	}

	public int getPriority() {
		return 80;
	}

	public String getShortName() {
		return "File Parser";
	}

	/**
	 * Evaluation stops at the first failed check, so the table is checked only when the file
	 * exists, and the warning names the first failure.
	 */
	public boolean addBridgeFileTable(String fileName, String tableName) {
		boolean isFileExists = false;
		boolean isTableExists = false;
		if ((isFileExists = isFileExists(fileName))
				&& (isTableExists = isTable(tableName))) {
			bridgeFileTable.put(fileName, tableName);
			return true;
		} else if (!isFileExists) {
			Log4.warn("File not exists: " + fileName);
		} else if (!isTableExists) {
			Log4.warn("Table not exists: " + tableName);
		}
		return false;
	}

	public void removeBridgeFileTable(String fileName) {
		bridgeFileTable.remove(fileName);
	}

	/**
	 * Unlike the file header, keyNumber here is already zero-based.
	 */
	public boolean addBridgeTableKey(String tableName, int keyNumber) {
		boolean isTableExists = false;
		boolean isKeyNumberExists = false;

		if ((isTableExists = isTable(tableName))
				&& (isKeyNumberExists = isTabelsField(tableName, keyNumber))) {

			bridgeTableKey.put(tableName, keyNumber);

			return true;
		} else if (!isTableExists) {

			Log4.warn("Table not exists: " + tableName);
		} else if (!isKeyNumberExists) {
			Log4.warn("Field number " + keyNumber + " does not exists in table: "
					+ tableName);
		}
		return false;
	}

	public void removeBridgeTableKey(String tableName) {
		bridgeTableKey.remove(tableName);
	}

	/**
	 * Assigns every non-key column as a quoted string and matches the row on the key column. With
	 * key index 0 and columns [k, x, y], this gives "UPDATE t SET b='x',c='y' WHERE a='k'". The
	 * table must have a key bridge, and columns beyond the field count raise an index error that
	 * processFile logs.
	 */
	private void updateRecord(String tableName, String[] columns)
			throws Exception {
		MainLock.lock();
		String exec = "UPDATE " + tableName + " SET ";
		iTableDescr table = getTable(tableName);
		int keyNaumber = bridgeTableKey.get(tableName);
		for (int i = 0; i < columns.length; i++) {
			if (i != keyNaumber) {
				// no comma before the first assigned column
				if (!(i == 0 || (i == 1 && keyNaumber == 0))) {
					exec += ",";
				}
				exec += table.getFields()[i].getName() + "='"
						+ columns[i].replace("'", "''") + "'";
			}
		}
		exec += " WHERE " + table.getFields()[keyNaumber].getName() + "="
				+ "'" + columns[keyNaumber].replace("'", "''") + "'";
		try {
			db.execute(exec);
		} catch (SQLException e) {
			throw new Exception("Error Inserting new record in table "
					+ tableName);
		} finally {
			MainLock.unlock();
		}
	}

	/**
	 * Returns true when at least one row's key column equals keyValue. The result set is closed
	 * before the lock is released.
	 */
	private boolean isRecordExists(String tableName, String keyValue)
			throws Exception {
		MainLock.lock();
		iTableDescr table = getTable(tableName);
		String exec = "SELECT * FROM " + tableName + " WHERE "
				+ table.getFields()[bridgeTableKey.get(tableName)].getName()
				+ "=" + "'" + keyValue.replace("'", "''") + "'";
		try {
			ResultSet rs = db.executeQuery(exec);
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new Exception("Error selectiong records from table "
					+ tableName);
		} finally {
			MainLock.unlock();
		}
	}

	/**
	 * Any failure here becomes an Exception with no message, which leaves processFile and is
	 * logged by parseFilesAndPutDataInDB.
	 */
	private boolean isTableEmpty(String tableName) throws Exception {
		MainLock.lock();
		String exec = "SELECT * FROM " + tableName;
		try {
			ResultSet rs = db.executeQuery(exec);
			if (rs.next()) {
				rs.close();
				return false;
			}
			rs.close();
		} catch (Exception e) {
			throw new Exception();
		} finally {
			MainLock.unlock();
		}
		return true;
	}

	private iTableDescr getTable(String tableName) {
		for (iTableDescr td : db.getTableList()) {
			if (td.getName().compareToIgnoreCase(tableName) == 0) {
				return td;
			}
		}
		return null;
	}

	/**
	 * Emptiness is read once, before any line is processed. If a keyed table starts empty, every
	 * line is inserted without a lookup.
	 */
	public void processFile(String fileName) throws Exception {
		String tableName = null;
		if ((tableName = bridgeFileTable.get(fileName)) == null) {
			throw new Exception("Table for file " + fileName
					+ " did not found.");
		}
		boolean isTableEmpty = isTableEmpty(tableName);
		// without a key column the table is fully replaced by the file contents
		if (bridgeTableKey.get(tableName) == null) {
			removeAllRecordsFromTable(tableName);
			isTableEmpty = true;
		}
		Log4.debug("Table \"" + tableName + "\" is empty: " + isTableEmpty);
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		String line;
		try {
		while ((line = in.readLine()) != null) {
			// Skips empty lines, # comments, the Table= header and lines holding the Ctrl-Z
			// end-of-file character.
			if (line.length() != 0 && !line.startsWith("#")
					&& !line.regionMatches(true, 0, "Table=", 0, 6)
					&& !line.contains("\032")) {
				Log4.debug("Readed following string: " + line);
				try {
					// The negative limit keeps trailing empty fields, so "a|b|" gives the three
					// columns a, b and "", which then pass the count check.
					String[] columns = line.split(fieldsSeparator, -2);

					// A table without a key is always treated as empty, so this short-circuit
					// keeps the null key from being unboxed.
					if (isTableEmpty
							|| !isRecordExists(tableName,
									columns[bridgeTableKey.get(tableName)])) {

						insertRecordTable(tableName, columns);
					} else {
						updateRecord(tableName, columns);
					}
				} catch (Exception e) {
					// A bad line is logged, and reading continues with the next line.
					Log4.error("Problem parse file", e);
				}
			}
		}
		} finally {
			in.close();
		}
	}
}
