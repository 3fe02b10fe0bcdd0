/*
 * A prioritized sender of byte data tagged with a protocol name that returns an int.
 */
package Main.Interfaces;

public interface iCommHolder {

	int getPriority();

	int send(String protocolName, byte[] data, boolean setup, boolean deactivate);

}
