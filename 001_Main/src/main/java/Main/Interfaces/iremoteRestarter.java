/*
 * Exposes one no-argument action, RestartNow.
 */
package Main.Interfaces;

public interface iremoteRestarter {
	public void RestartNow();
}
