/*
 * Carries one parameter's description to a remote client: its name, label, comment, read-only flag
 * and limits, with the value always held as text. The typed constructors set the type code (1
 * integer, 2 string, 3 boolean), convert the value to a string and zero the limits that don't
 * apply. All of them delegate to the full constructor, which only assigns fields.
 */
package Main.Remote.ParamModification.Common.client;

import java.io.Serializable;

// used by remote user client
public class SendableParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	public String varName;
	public String label;
	public String value;
	public String comment;
	public int type;
	public boolean readOnly;
	public int minLen;
	public int maxLen;
	public int minValue;
	public int maxValue;	
	
	/**
	 * Leaves every reference null and every number zero, so type stays 0, which none of the typed
	 * constructors uses.
	 */
	public SendableParameter() {
		this(null, null, null, null, 0, false,0,0,0,0);
	}

	/**
	 * Arguments run length limits first, then value limits; a call that swaps the pairs compiles
	 * silently, since all four are ints.
	 */
	public SendableParameter(String varName, String label, String value,
			String comment, int type, boolean readOnly, 
			int minLen, int maxLen, int minValue, int maxValue) {

		this.varName = varName;
		this.label = label;
		this.value = value;
		this.comment = comment;
		this.type = type;
		this.readOnly = readOnly;
		this.maxLen = maxLen;
		this.minLen = minLen;
		this.maxValue = maxValue;
		this.minValue = minValue;
		
	}
	
	// type 1: integer parameter
	public SendableParameter(String varName, String label, int value,
			String comment, boolean readOnly, int minValue, int maxValue) {
		// An int 5 is stored as "5"; only the value limits are kept, and the length limits become
		// 0.
		this(varName, label, new Integer(value).toString(), comment, 1, readOnly,0,0,minValue,maxValue);
	}

	// type 2: string parameter
	public SendableParameter(String varName, String label, String value,
			String comment, boolean readOnly, int minLen, int maxLen) {
		// Only the length limits are kept; the value limits become 0.
		this(varName, label, value, comment, 2, readOnly,minLen,maxLen,0,0);		
	}	

	// type 3: boolean parameter
	public SendableParameter(String varName, String label, boolean value,
			String comment, boolean readOnly) {
		// Stores the literal "true" or "false" with every limit at 0.
		this(varName, label, value?"true":"false", comment, 3, readOnly,0,0,0,0);		
	}	
	
	
}
