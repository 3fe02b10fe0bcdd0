/*
 * Wraps one non-blocking socket channel registered with the server's selector; the server
 * dispatches read and write readiness to doRead and doWrite, and received bytes go to the server
 * callbacks. Outgoing messages from send are queued and drained only while writeReady is set,
 * which first happens on a write event; a partial write keeps the leftover buffer and re-arms
 * write interest so the next write event resumes it. Closing runs through close, closeComplete and
 * stateChange, which call each other, with sessionState choosing each path. lastTouchTime feeds
 * checkStale for the table's idle cleanup.
 */
package Main.Classes.TCP;

import Main.Classes.CommonServices;
import Main.Interfaces.iPluginHolder;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class NIOSingleConnection extends CommonServices implements iSingleConnection {

	private static final Logger Log4 = Logger.getLogger(NIOSingleConnection.class);
	private SelectionKey nioSelectionKey;
	// 0 - disconnected, 1 - connecting, 2 - connected, 3 - shutting down
	private int sessionState;
	private LinkedList<byte[]> sendingQueue = new LinkedList<byte[]>();
	private ByteBuffer recvBuffer = null;
	private ByteBuffer sendBuffer = null;
	private boolean writeReady = false;
	private String contextName = "";
	private NIOServer pServer = null;
	/**
	 * Updated at construction, on every write attempt and on every read that brings data.
	 * Staleness therefore measures time since the last traffic either way.
	 */
	private long lastTouchTime = 0;
	private int maxRecvBufferSize = 4096;

	/**
	 * A connected channel gets read and write interest and state 2, a pending connect gets
	 * OP_CONNECT and state 1, and any other channel keeps state 0. The receive buffer is at least
	 * maxRecvBufferSize: a requested 1024 becomes 4096, while 8192 stays 8192.
	 */
	NIOSingleConnection(SelectionKey selectionKey,
			NIOServer server,
			String name,
			iPluginHolder ph,
			int recvBufferSize) throws Exception {

		super.Start(ph);

		updateLastTouchTime();
		SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
		if (socketChannel.isConnected()) {
			selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
			sessionState = 2;
		} else {
			if (socketChannel.isConnectionPending()) {
				selectionKey.interestOps(SelectionKey.OP_CONNECT);
				sessionState = 1;
			}
		}
		nioSelectionKey = selectionKey;
		selectionKey.attach(this);
		if (recvBufferSize < maxRecvBufferSize) {
			recvBufferSize = maxRecvBufferSize;
		}
		recvBuffer = ByteBuffer.allocate(recvBufferSize);
		pServer = server;
		contextName = name;
	}

	/**
	 * The table entry is removed first on every call. In state 2 the socket is shut down and the
	 * state set to 3, so stateChange does nothing more. In state 1 or 3 closeComplete runs, sets
	 * state 0 and calls back into close, which then only removes the table entry again.
	 */
	public void close() {
		try {
			TableOfConnections toc = pServer.getTableOfConnections();
			if (toc != null) {
				toc.delete(contextName);
			}
			if (sessionState != 0) {

				try {
					pServer.serverCallbacks.onDisconnect(this);
				} catch (Exception cbe) {
					Log4.warn("disconnect callback failed", cbe);
				}

				SocketChannel sc = (SocketChannel) nioSelectionKey.channel();
				if (sc.isOpen()) {
					if (sessionState == 2) {
						Log4.debug("shutting down the connection and its socket " + contextName);
						
						sessionState = 3;
						Socket sock = sc.socket();
						try {
							sock.shutdownOutput();
							sock.shutdownInput();
							sock.close();
						} catch (ClosedChannelException e1) {

						} catch (IOException se) {
							Log4.warn("socket shutdown failed (IOException) with message", se);
						} catch (Exception ex) {
							Log4.warn("socket shutdown failed (Exception) with message", ex);
						}
						stateChange(sessionState);
					} else {
						Log4.debug("close complete from Close");
						closeComplete();
					}
				} else {
					Log4.debug("socket is already closed");
				}
			}
		} catch (Exception e) {
			Log4.warn("close failed", e);
		}
	}

	/**
	 * Waking the selector lets a blocked select return, and detaching leaves a null attachment for
	 * later dispatch. Since the state is 0 before stateChange calls close, onDisconnect is not
	 * invoked on this path.
	 */
	private void closeComplete() {
		Log4.trace("closing nio channel");
		try {
			nioSelectionKey.interestOps(0);
			SocketChannel sc = (SocketChannel) nioSelectionKey.channel();
			if (sc != null && sc.isOpen()) {
				sc.close();
			}
			nioSelectionKey.selector().wakeup();
			nioSelectionKey.attach(null);
		} catch (CancelledKeyException cke) {
			Log4.trace("socket was closed programmatically: " + cke.getMessage());
		} catch (IOException ce) {
			Log4.trace("close failed: " + ce.getMessage());
		}
		sessionState = 0;
		stateChange(sessionState);
	}

	/**
	 * Only write interest is set here; the following doWrite switches interest to read.
	 */
	public void doConnect() {
		SocketChannel sc = (SocketChannel) nioSelectionKey.channel();
		try {
			sc.finishConnect();
			nioSelectionKey.interestOps(SelectionKey.OP_WRITE);
			Log4.debug("connect complete");
			sessionState = 2;
			stateChange(sessionState);
			pServer.serverCallbacks.onConnect(this);
		} catch (IOException e) {
			Log4.error("Failure during connect completion",e);
			closeComplete();
		}
	}

	/**
	 * The buffer is cleared each time, so a callback receives only this read's bytes. A length of
	 * 0 does nothing; a negative length, from end of stream or an IOException, passes null to the
	 * callback as an end marker and then closes.
	 */
	public void doRead() {
		SocketChannel sc = (SocketChannel) nioSelectionKey.channel();
		if (sc.isOpen()) {
			recvBuffer.clear();
			int len;
			try {
				len = sc.read(recvBuffer);
			} catch (IOException e) {
				Log4.warn("Reading from port failed", e);
				len = -1;
			}

			if (len > 0) {
				updateLastTouchTime();
				recvBuffer.flip();
				byte b[] = new byte[len];
				recvBuffer.get(b);
				pServer.serverCallbacks.onInputLine(this, b);
			}

			if (len < 0) {
				pServer.serverCallbacks.onInputLine(this, null);
				closeComplete();
			}
		}
	}

	/**
	 * Interest drops to read only so the selector stops reporting write readiness; write re-adds
	 * it only when data is left over. A pending partial buffer is resumed before the queue,
	 * keeping message order.
	 */
	public void doWrite() {
		nioSelectionKey.interestOps(SelectionKey.OP_READ);
		writeReady = true;
		if (sendBuffer != null) {
			write(sendBuffer);
		}
		writeQueued();
	}

	public void send(byte[] bytArray) {
		sendingQueue.add(bytArray);
		writeQueued();
	}

	public String getName() {
		return contextName;
	}

	public void setName(String nm) {
		contextName = nm;
	}

	public int getState() {
		return sessionState;
	}

	public void stateChange(int state) {
		if(state == 0) {
			close();
		}
	}

	/**
	 * On a partial write, clearing writeReady stops writeQueued's loop. For example, if 6000 of
	 * 10000 bytes are written, the remaining 4000 wait in sendBuffer for the next doWrite.
	 */
	private void write(ByteBuffer data) {
		SocketChannel sc = (SocketChannel) nioSelectionKey.channel();
		if (sc.isOpen()) {
			if (data.hasRemaining()) {
				try {
					sc.write(data);
				} catch (IOException e) {
					Log4.warn("Failure during writing to socket", e);
					Log4.debug("close socket from write");
					closeComplete();
				}
			}
			if (sc.isOpen() && data.hasRemaining()) {
				Log4.debug("write blocked");
				writeReady = false;
				nioSelectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				sendBuffer = data;
			} else {
				sendBuffer = null;
			}
		} else {
			Log4.debug(" -- write already closed");
		}

		updateLastTouchTime();
	}

	private void write(byte[] bMsg) {
		try {
			ByteBuffer buf = ByteBuffer.wrap(bMsg);
			write(buf);
		} catch (Exception e) {
			Log4.warn("Failure during data writing", e);
		}
	}

	/**
	 * Messages are taken from the head, so they are sent in the order given to send.
	 */
	private void writeQueued() {
		while (writeReady && sendingQueue.size() > 0) {
			byte[] msg = sendingQueue.remove(0);
			write(msg);
		}
	}

	private void updateLastTouchTime() {
		lastTouchTime = System.currentTimeMillis();
	}

	/**
	 * The timeout is in seconds and compared with milliseconds: 60 means stale only after more
	 * than 60000 ms without traffic.
	 */
	public boolean checkStale(int timeout) {
		if (timeout == 0)
			return false;
		long diff = System.currentTimeMillis() - lastTouchTime;
		if ((timeout * 1000) < diff) {
			return true;
		}
		return false;
	}
}
