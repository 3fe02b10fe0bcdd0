/*
 * Checked exception whose message is just the given description.
 */
package Main.Classes;

public class IllegalTypeException extends Exception
{
	static final long serialVersionUID = 2L;
	
	public IllegalTypeException( String descr )
    {
		super( descr );
    }
	
}
