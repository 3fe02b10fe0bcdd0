/*
 * Serves one TCP client at a time over a listening socket, bound to the given host when one is
 * supplied. start blocks until a client connects, then gives it a five-second read timeout.
 * receive reads one chunk into buffer, which getData returns, and send writes raw bytes. stop
 * closes the client so that a later start accepts a new one. No received flag is kept, so
 * isDataReceived always answers false.
 */
package com.evvonix.gr.ecrdll.script.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class SocketManager implements iConnectionManager {

	private Logger log = Logger.getLogger(SocketManager.class);
	private Socket socket;
	private ServerSocket serverSocket;
	private byte[] buffer;

	public SocketManager(String host, int port) throws IOException {
		log.trace("Initialization socket with port - " + port + " and host - "
				+ host);
		if (host != null && !host.isEmpty()) {
			this.serverSocket = new ServerSocket(port, 0,
					InetAddress.getByName(host));
		} else {
			this.serverSocket = new ServerSocket(port);
		}
	}

	public SocketManager(int port) throws IOException {
		this.serverSocket = new ServerSocket(port);
	}

	public void start() throws IOException {
		log.debug("Starting socket");
		try {
			while (socket == null) {
				socket = serverSocket.accept();
			}
			this.socket.setSoTimeout(5000);
		} catch (IOException e) {
			throw new IOException("Cannot open socket");
		}
	}

	public void stop() throws IOException {
		try {
			try {
				this.socket.shutdownInput();
				this.socket.shutdownOutput();
			} finally {
				Socket s = this.socket;
				// The field is cleared before close, so the next start accepts a new client even
				// if close throws.
				this.socket = null;
				s.close();
			}
		} catch (IOException e) {
			throw new IOException("Cannot stop socket", e);
		}
	}

	public int receive() throws SocketTimeoutException, IOException {
		InputStream is;
		int i = 0;
		try {
			// One read takes at most 9999 bytes; a longer request spans several calls, each
			// replacing buffer.
			byte[] bufferTemp = new byte[9999];
			is = socket.getInputStream();
			i = is.read(bufferTemp);
			// the client closed without sending
			if (i < 0) return i;
			this.buffer = new byte[i];
			System.arraycopy(bufferTemp, 0, this.buffer, 0, i);
			log.debug("REQUEST: " + new String(this.buffer));
		} catch (SocketTimeoutException e) {
			throw new SocketTimeoutException();
		} catch (IOException e) {
			throw new IOException("Cannot receive request");
		}
		return i;
	}

	public void send(byte[] data) throws IOException {
		if (data == null) return;
		OutputStream os;
		try {
			log.debug("RESPONSE:" + new String(data));
			os = socket.getOutputStream();
			os.write(data);
		} catch (IOException e) {
			throw new IOException("Cannot send response", e);
		}
	}

	public byte[] getData() {
		return this.buffer;
	}

	@Override
	public boolean isDataReceived() {
		return false;
	}
}
