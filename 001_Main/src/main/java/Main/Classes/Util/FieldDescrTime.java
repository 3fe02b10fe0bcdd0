/*
 * Describes a date-time column: it reuses FieldDescr with length 0, replaces dataType with 2, and
 * picks a timestamp or fixed character type per connector.
 */
package Main.Classes.Util;

public class FieldDescrTime extends FieldDescr {
	/** Creates a new instance of FieldDescrTime */
	public FieldDescrTime(String n, String userFriendlyName) {
		super(n, 0, userFriendlyName);
		dataType = 2;
	}

	public FieldDescrTime(String n, String userFriendlyName, int showType) {
		super(n, 0, userFriendlyName, showType);
		dataType = 2;
	}

	public String getFieldCreationStr(String connectorType) {
		String result = getName();
		// The "ODBC" and "TINISQL" connectors get fixed character columns, CHAR(20) and CHAR(14);
		// any name not matched falls back to DATETIME.
		if (connectorType.compareToIgnoreCase("ORACLE") == 0) {
			result += " TIMESTAMP(2)";
		} else if (connectorType.compareToIgnoreCase("ODBC") == 0) {
			result += " CHAR(20)";
		} else if (connectorType.compareToIgnoreCase("TINISQL") == 0) {
			result += " CHAR(14)";
		} else if (connectorType.compareToIgnoreCase("Derby") == 0) {
			result += " TIMESTAMP";
		} else if (connectorType.compareToIgnoreCase("PostGreSQL") == 0) {
			result += " TIMESTAMP";
		} else if (connectorType.compareToIgnoreCase("Interbase") == 0) {
			result += " TIMESTAMP";
		} else {
			result += " DATETIME";
		}
		return result;
	}
}
