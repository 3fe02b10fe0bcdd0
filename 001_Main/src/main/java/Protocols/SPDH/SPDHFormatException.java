/*
 * Unchecked exception for SPDH format errors that can also carry the field and sub-field codes
 * involved; constructors that omit either code leave it at '!'.
 */
package Protocols.SPDH;

public class SPDHFormatException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;

	public SPDHFormatException (final String message) 
	{
		super(message);
	}
	
	public SPDHFormatException (final String message,
			                    final char fieldName) 
	{
		super (message);
		
		this.fieldName = fieldName;
	}
	
	public SPDHFormatException (final String message,
                                final char fieldName,
                                final char subFieldName) 
	{
		super (message);
		
		this.fieldName = fieldName;
		this.subFieldName = subFieldName;
	}	
	
	public char getFieldName ()
	{
		return (fieldName);
	}
	
	public char getSubFieldName ()
	{
		return (subFieldName);
	}
	
	/**
	 * '!' marks a code no constructor supplied, so callers can tell it apart from a real field
	 * code.
	 */
	private char fieldName = '!';
	private char subFieldName = '!';
}
