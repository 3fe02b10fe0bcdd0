/*
 * Holds a single callback, startProcess, for timer-driven work.
 */
package Main.Interfaces;

public interface iTimerCallable {
	public void startProcess();
}
