package Main.Classes.TCP;

/**
 * Interface for handling connections. It can be joint to any specific implementation - ssl tcp or just tcp.
 */
public interface iSingleConnection {
	/**
	 * getState returns one of these four values, from 0 to 3.
	 */
	public static final int CLOSED = 0; // Socket is closed and can be freed.
	public static final int OPENING = 1; // Socket is not ready for data yet.
	public static final int OPENED = 2; // Socket is ready for data.
	public static final int CLOSING = 3; // Socket is closing.

	/**
	 * Send message through socket. If data cannot be sent now, they should be queued to send after.
	 * @param data - data to send through socket.
	 */
	public void send(byte[] data);
	
	/**
	 * Close connection. All threads working on it should be stopped immediately.
	 */
	public void close();
	/**
	 * Get current socket state.
	 * @return current socket state (CLOSED|OPENING|OPENED|CLOSING).
	 */
	public int getState();
	/**
	 * Return string representing this socket.
	 * @return string representing this socket.
	 */
	public String getName();
	/**
	 * Check if connection didn't send or receive some bytes and was in OPENED state for more of that time. Then socket may be stale and should be closed.
	 * @param seconds - maximum allowed interval of inactivity of socket.
	 * @return true - if socket is imparted.
	 */
	public boolean checkStale(int seconds);
}
