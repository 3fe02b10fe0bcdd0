/*
 * Common contract for the serial and TCP transports: start, then send, receive or getData, then
 * stop.
 */
package com.evvonix.gr.ecrdll.script.socket;

import java.io.IOException;
import java.net.SocketTimeoutException;

public interface iConnectionManager {

	void start() throws IOException;

	void stop() throws IOException;

	int receive() throws SocketTimeoutException, IOException;

	void send(byte[] data) throws IOException;

	byte[] getData();
	
	boolean isDataReceived();

}
