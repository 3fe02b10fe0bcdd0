/*
 * Checked exception whose message is just the given description.
 */
package Main.Classes;

public class ParamNotFoundException extends Exception	{
	
	static final long serialVersionUID = 3L;
	
	public ParamNotFoundException( String descr )	{
		super( descr );
	}
	
}
