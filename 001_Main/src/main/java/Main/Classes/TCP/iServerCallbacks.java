package Main.Classes.TCP;

/**
 * Interface of callback class for NIOServer. It determines which methods should be implemented for processing events of server.
 */
public abstract class iServerCallbacks {
	/**
	 * Method for processing previously received data from the client. Application coordinated through substituting of functionality here.
	 * @param connectionObject - object of connection from which raw data was got.
	 * @param data - data itself.
	 * @return number of bytes from data array which are successfully processed and shouldn't be redelivered.
	 */
	public abstract int onInputLine(iSingleConnection connectionObject, byte[] data);
	/**
	 * Event of incoming new connection.
	 * @param connectionObject - object of connection through which new connection was connected.
	 */
	public abstract void onConnect(iSingleConnection connectionObject);
	/**
	 * Event of disconnection.
	 * @param connectionObject - object of connection for which disconnection was made.
	 */
	public abstract void onDisconnect(iSingleConnection connectionObject);
	/**
	 * Event of starting of the server.
	 */
	public abstract void onStartup();
	/**
	 * Event of stopping of the server.
	 */
	public abstract void onShutdown();
}
