/*
 * Takes raw serial bytes; SerialComm passes each received chunk to DecodeMessage.
 */
package Main.Hardware.iSerialManager;

public interface iSerialManager {
	
	boolean DecodeMessage(byte[] data);
}
