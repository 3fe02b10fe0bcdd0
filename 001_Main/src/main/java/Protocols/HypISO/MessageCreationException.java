/*
 * Checked exception that carries an optional detail message.
 */
package Protocols.HypISO;

public class MessageCreationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MessageCreationException()
	{
		super();
	}

	public MessageCreationException(String msg)
	{
		super(msg);
	}
}
