/*
 * Checked exception that carries only the description it is given.
 */
package Main.Classes;

public class FatalBufferOverflow extends Exception {

	private static final long serialVersionUID = 1L;

	public FatalBufferOverflow(String descr)
    {
      super(descr);
    }
    
}
