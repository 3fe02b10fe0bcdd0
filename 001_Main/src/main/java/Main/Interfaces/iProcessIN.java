/*
 * Accepts a raw byte message tagged with its source communication context.
 */
package Main.Interfaces;

public interface iProcessIN {
	int putInProcIN(String srcCommContext, byte[] message);
}
