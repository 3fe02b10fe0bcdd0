/*
 * Runtime exception for ISO format errors that carries a standard number.
 */
package Protocols.BasementISO;

public class ISOFormatException extends RuntimeException
{

	protected ISOFormatException(String message, int standardNumber) {
		super(message);
		this.standardNumber = standardNumber;
	}
	
	public ISOFormatException(String message) {
		super(message);
		standardNumber = 0;
	}
	
	public int getStandardNumber() {
		return standardNumber;
	}

	/**
	 * Both constructors assign this after the initializer runs, so -1 is never observed.
	 */
	private int	 standardNumber=-1;
	
}
