/*
 * Serial port operations for other plugins: opening a port by number or name with line settings,
 * byte reads and writes, priority, open status and close.
 */
package Main.Hardware;

public interface iSerialComm {

	public abstract void InitPort(int comPort) throws Exception;

	public abstract void close();

	public abstract boolean writeByte(byte baSend);

	public abstract int readByte();

	public abstract boolean writeBytes(byte[] baData);
	
	public abstract int getPriority();

	public abstract boolean isOpen();

	public void _initPort(int comPort, int baud, int dataBits, int stopBits, int parity) throws Exception;

	void _initPort(String portList, int baud, int dataBits, int stopBits, int parity) throws Exception;

}
