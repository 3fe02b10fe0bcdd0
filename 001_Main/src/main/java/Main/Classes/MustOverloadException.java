/*
 * Checked exception whose message wraps the given method name in a fixed sentence asking for an
 * override.
 */
package Main.Classes;

public class MustOverloadException extends Exception	{
	
	static final long serialVersionUID = 1L;
	
	public MustOverloadException( String str )	{
		super( "Metod " + str + " cannot be called from base class and should be overloaded." );
	}
	
}
