/*
 * Declares Init and a send of byte data tagged with a protocol name that returns an int.
 */
package Main.Interfaces;

public interface iCommunicator {

	void Init();
	
	int send(String protocolName, byte[] data, boolean setup, boolean deactivate);

}
