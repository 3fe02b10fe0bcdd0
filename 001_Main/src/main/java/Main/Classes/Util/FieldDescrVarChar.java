/*
 * Describes a variable-length text column: it keeps FieldDescr's constructors and quoting but
 * replaces dataType with 5 and applies its own size limits per connector.
 */
package Main.Classes.Util;

/**
 * Subclass of FieldDescr that models varchar database fields
 *
 */
public class FieldDescrVarChar extends FieldDescr {
	/** Creates a new instance of FieldDescrVarChar */
	public FieldDescrVarChar(String n, int l, String userFriendlyName) {
		super(n, l, userFriendlyName);
		dataType = 5;
	}

	public FieldDescrVarChar(String n, int l, String userFriendlyName, int showType) {
		super(n, l, userFriendlyName, showType);
		dataType = 5;
	}

	public String getFieldCreationStr(String connectorType) {
		String result = getName();
		// "MYSQL" and "MSSQL" return at once while the others append to result; e.g. length 100
		// gives CHAR(100) on MYSQL, NVARCHAR(100) on MSSQL, VARCHAR2(100) on ORACLE and
		// VARCHAR(100) elsewhere.
		if (connectorType.compareToIgnoreCase("MYSQL") == 0) {
			if (length < 255) {
				return getName() + " CHAR(" + getLength() + ")";
			} else {
				return getName() + " MEDIUMTEXT";
			}
		} else if (connectorType.compareToIgnoreCase("MSSQL") == 0) {
			if (length < 4000) {
				return getName() + " NVARCHAR(" + length + ")";
			} else {
				return getName() + " NTEXT ";
			}
		} else if (connectorType.compareToIgnoreCase("ORACLE") == 0) {
			if (getLength() < 2000) {
				result += " VARCHAR2(" + getLength() + ")";
			} else {
				result += " CLOB";
			}
		} else {
			result += " VARCHAR(" + getLength() + ")";
		}
		return result;
	}
}
