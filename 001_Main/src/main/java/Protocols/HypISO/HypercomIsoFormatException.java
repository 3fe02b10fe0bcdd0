/*
 * Unchecked exception for a format error that also records the number of the field at fault.
 */
package Protocols.HypISO;

public class HypercomIsoFormatException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public HypercomIsoFormatException(String message, int fieldNumber)
	{
		super(message);
		
		this.fieldNumber = fieldNumber;
	}

	public int getFieldNumber()
	{
		return fieldNumber;
	}

	/**
	 * The -1 initializer runs before the constructor body, so the stored value is always the
	 * constructor's argument.
	 */
	private int fieldNumber = -1;
}
