/*
 * Declares an empty interface; implementing it adds no methods or constants.
 */
package Protocols.AlphyraISO;

public interface iterminalInit {		
	
}
