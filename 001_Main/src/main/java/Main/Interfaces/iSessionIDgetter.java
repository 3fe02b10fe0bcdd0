/*
 * Supplies a session ID string to callers.
 */
package Main.Interfaces;

public interface iSessionIDgetter {
	public String getSessionID();
}
