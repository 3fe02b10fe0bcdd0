/*
 * Describes a floating-point column with an optional precision length, which is 0 when no maxLen
 * is given, and renders it as a FLOAT column definition.
 */
package Main.Classes.Util;

public class FieldDescrFloat extends BaseFieldDescr {
	/** Creates a new instance of FieldDescrFloat */
	public FieldDescrFloat(String n, String userFriendlyName) {
		super(n, 0, userFriendlyName, 1,
				false);
		dataType = 6;
	}

	public FieldDescrFloat(String n, int maxLen, String userFriendlyName) {
		super(n, maxLen, userFriendlyName, 1,
				false);
		dataType = 6;
	}

	public FieldDescrFloat(String n, int maxLen, String userFriendlyName,
			int showType) {
		super(n, maxLen, userFriendlyName, showType, false);
		dataType = 6;
	}

	public FieldDescrFloat(String n, String userFriendlyName, int showType) {
		super(n, 0, userFriendlyName, showType, false);
		dataType = 6;
	}

	public String getFieldCreationStr(String connectorType) {
		String res = getName();
		// Both branches emit FLOAT; "MSSQL" and "ORACLE" never get a size, while others get
		// FLOAT(length) when length is nonzero, e.g. 24 gives FLOAT(24) and 0 gives plain FLOAT.
		if ((connectorType.compareToIgnoreCase("MSSQL") == 0)
				|| (connectorType.compareToIgnoreCase("ORACLE") == 0)) {
			res += " FLOAT";
		} else {
			res += " FLOAT";
			if (length != 0) {
				res += "(" + length + ")";
			}
		}
		return res;
	}

	public boolean needQuotas() {
		return false;
	}
}
