/*
 * Keeps one TCP connection to a configured host and exchanges framed byte messages with it for
 * state holders. SendMsg connects on demand, with retries, and the inner ClientThread writes the
 * payload after adding an optional five-byte header and an optional two-byte length. The same
 * thread's run loop polls the input stream, splits what arrives into length-prefixed frames and
 * strips their headers. It then hands the payloads to the state holder found from the latest
 * SendMsg context and asks the state manager to process them. Failures close the socket and drop
 * the thread through KillSession, and an error status is recorded on the state; Start must run
 * first to load host, port and framing options.
 */
package Main.Classes.Network;

import Main.Classes.BasePlugin;
import Main.Classes.Util.Convert;
import Main.Classes.Util.StateHolder;
import Main.Classes.Util.StateHolderContext;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iStateManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import src.com.evvonix.jplatform.log.Trace;

public class NetworkWork extends BasePlugin implements iNetworkController,
		iNetworkControllerConst {
	private static final Logger Log4 = Logger.getLogger(NetworkWork.class);

	/**
	 * Guards connection setup and teardown; SendMsg, initParamsAndConnect and KillSession all take
	 * it, and being reentrant lets SendMsg call the other two while holding it.
	 */
	private ReentrantLock lock = new ReentrantLock();

	private iStateManager stateManager = null;
	private ClientThread clientThread = null;
	private Socket currentSocket;
	private DataInputStream m_DIS;
	private DataOutputStream m_DOS;
	private boolean addLength = true;
	private String port;
	private String host;
	private int dest;
	private boolean addTPDU;
	/**
	 * Context of the most recent SendMsg; received data and errors go to the state holder found
	 * from it, so replies are matched to whichever call set it last.
	 */
	private StateHolderContext context;
	private int src;

	/**
	 * Poll interval in milliseconds for every sleep loop, and also the amount added to the wait
	 * counter on each poll.
	 */
	static final int step = 10;

	/**
	 * Reader thread started by connectToHost and kept until interruptThread; sendMsg runs on the
	 * caller's thread, so the flags shared with run are volatile.
	 */
	private class ClientThread extends Thread {
		private ReentrantLock threadLock = new ReentrantLock();

		private volatile boolean interrupted = false;
		/**
		 * Reply timeout in milliseconds; zero or less means waitData never times out.
		 */
		private int timeout;
		private volatile boolean allInterrupted = false;

		private volatile boolean stopListening = false;
		private volatile int waitTimeOut = 0;

		/**
		 * Sets all three flags so the next wait throws and the receive loop ends at its next
		 * check; the stream itself is not closed here.
		 */
		public void interruptThread() {
			interrupted = true;
			allInterrupted = true;
			stopListening = true;
		}

		public void clearTimeout() {
			waitTimeOut = 0;
		}

		ClientThread() {
		}

		/**
		 * Any exception that escapes the receive loop closes the session and reports its message
		 * as an error to the current state holder.
		 */
		public void run() {
			threadLock.lock();
			try {
				if (currentSocket == null) {
					throw new Exception("Communication socket is not opened");
				}
				if (!interrupted) {
					waitResponseFromHost(m_DIS);
				} else
					Log4.debug("NC Sending thread interrupted before receive");
			} catch (Exception e) {
				KillSession();
				responseError("Network error: " + e.getMessage());
			} finally {
				threadLock.unlock();
			}
		}

		/**
		 * Clearing interrupted and stopListening lets a wait paused by an earlier timeout resume,
		 * and zeroing the counter after the write starts the reply timeout now; with 30000 ms that
		 * is about 3000 polls of 10 ms.
		 */
		public void sendMsg(byte[] dataToSend, int timeout) throws Exception {
			this.timeout = timeout;
			interrupted = false;
			stopListening = false;
			sendDataToHost(dataToSend, m_DOS);
			clearTimeout();
		}

		private void sendDataToHost(byte[] dataToSend, DataOutputStream m_DOS)
				throws Exception {
			try {
				// Header is the fixed byte 0x60, then destination and source as two BCD bytes
				// each; when toBcd yields one byte it fills the low position and the high one
				// stays zero.
				if (addTPDU) {
					byte[] newmes = new byte[dataToSend.length + 5];
					newmes[0] = (byte) 0x60;
					byte[] bDest = Convert.toBcd(dest);
					if (bDest.length == 2) {
						newmes[1] = bDest[0];
						newmes[2] = bDest[1];
					} else
						newmes[2] = bDest[0];

					byte[] bSrc = Convert.toBcd(src);
					if (bSrc.length == 2) {
						newmes[3] = bSrc[0];
						newmes[4] = bSrc[1];
					} else
						newmes[4] = bSrc[0];

					System.arraycopy(dataToSend, 0, newmes, 5,
							dataToSend.length);
					dataToSend = newmes;
				}
				ByteBuffer m_ByteBuff;
				// The length counts everything after its own two bytes, header included; a 10-byte
				// payload with header gives size 15 and 17 bytes sent.
				if (addLength) {
					byte[] newmes = new byte[dataToSend.length + 2];
					short size = (short) (newmes.length - 2);
					Convert.makeTCPmsgLen(newmes, size);
					System.arraycopy(dataToSend, 0, newmes, 2,
							dataToSend.length);
					m_ByteBuff = ByteBuffer.allocate(newmes.length);
					m_ByteBuff.put(newmes);
				} else {
					m_ByteBuff = ByteBuffer.allocate(dataToSend.length);
					m_ByteBuff.put(dataToSend);
				}

				m_ByteBuff.flip();
				if (Log4.isDebugEnabled()) {
					Log4.debug(String.format("Sending data to host %s",
							currentSocket.getInetAddress()
									.getCanonicalHostName()));
					Log4.debug(new Trace(String
							.format("Sending to host %s message ",
									currentSocket.getInetAddress()
											.getCanonicalHostName()), m_ByteBuff
							.array()));
				}

				m_DOS.write(m_ByteBuff.array());

			} catch (Exception e) {
				// Rethrown with the host name; SendMsg catches this, frees the state and kills the
				// session.
				throw new Exception(String.format(
						"Cannot send message to host %s. By reason: %s",
						currentSocket.getInetAddress().getCanonicalHostName(),
						e.getMessage()));
			}
		}

		/**
		 * Returns the bytes available, or 0 if stopListening is set during the wait. Throws when
		 * the timeout passes or the thread is stopping. A timeout also pauses listening, so later
		 * calls wait until sendMsg clears both flags.
		 */
		private int waitData(DataInputStream m_DIS) throws Exception {
			int gotData = 0;
			waitTimeOut = 0;
			while (stopListening) {
				checkInterrupted();
				sleep(step);
			}
			while (!interrupted) {
				if ((gotData = m_DIS.available()) != 0 || stopListening)
					break;

				try {
					sleep(step);
					waitTimeOut += step;
					if (waitTimeOut > timeout && timeout > 0) {
						interrupted = true;
						stopListening = true;
					}
				} catch (InterruptedException e) {
					System.out.println("Waiting interrupted");
					break;
				}
			}
			if (interrupted)
				throw new Exception("Waiting of data from host interrupted.");

			return gotData;
		}

		/**
		 * Each pass waits for data, reads one available chunk, splits it into messages and stores
		 * them as one batch. An exception in a pass is reported as an error and the loop goes on,
		 * so after a timeout the next pass blocks in waitData until sendMsg clears the flags.
		 */
		private void waitResponseFromHost(DataInputStream m_DIS)
				throws Exception {
			Log4.debug("Waiting response from HOST");
			while (!allInterrupted) {
				try {
					LinkedList<byte[]> inArrayData = new LinkedList<byte[]>();
					byte[] m_Byte = (byte[]) null;
					int gotData = 0;
					// waitData returns 0 when listening is paused, so this retries; only a full
					// stop escapes, through checkInterrupted.
					while ((gotData = waitData(m_DIS)) == 0)
						checkInterrupted();
					if (Log4.isDebugEnabled()) {
						Log4.debug("Got notification about incoming data "
								+ gotData + " bytes");
					}
					m_Byte = new byte[gotData];
					m_DIS.read(m_Byte);
					// Only length-prefixed input is split into frames. Unframed mode passes the
					// whole chunk on as one message.
					if (addLength) {
						int len;
						// Seven is the two length bytes plus the five header bytes; a length too
						// small to cover the header is rejected.
						int headerLen = addTPDU ? 7 : 2;
						do {
							// A chunk that ends after one length byte gets its second byte read
							// before parsing.
							if (m_Byte.length < 2) {
								waitData(m_DIS);
								m_Byte = Arrays.copyOf(m_Byte, 2);
								m_DIS.readFully(m_Byte, 1, 1);
							}
							len = Convert.getTCPmsgLen(m_Byte);
							if (len < 0 || len + 2 < headerLen)
								throw new Exception(
										"Invalid message length from host: " + len);
							// The frame is at least as long as the bytes held, so it is collected
							// into a buffer of len + 2. Reads are capped at the remaining space,
							// so bytes of a following frame stay in the stream; e.g. len 20 with
							// 12 bytes held reads 10 more.
							if (len + 2 >= m_Byte.length) {
								ByteBuffer m_ByteBuff = ByteBuffer
										.allocate(len + 2);
								m_ByteBuff.clear();
								m_ByteBuff.put(m_Byte);

								while (m_ByteBuff.position() < len + 2) {
									gotData = waitData(m_DIS);
									if (gotData < 1)
										throw new Exception(
												"Error waiting for full message from host");

									m_Byte = new byte[Math.min(gotData,
											m_ByteBuff.remaining())];
									int read = m_DIS.read(m_Byte);
									if (read < 0)
										throw new Exception(
												"Error waiting for full message from host");
									m_ByteBuff.put(m_Byte, 0, read);
								}
								// Emptying the chunk ends the do loop.
								m_Byte = new byte[0];
								m_ByteBuff.flip();
								if (Log4.isDebugEnabled())
									Log4.debug(new Trace(
											"Data Recieved From Host by Network Controller",
											m_ByteBuff.array()));

								inArrayData
										.add(Arrays.copyOfRange(
												m_ByteBuff.array(), addTPDU ? 7
														: 2, m_ByteBuff.array().length));
							} else {
								// The chunk holds more than one frame, so the first is cut off and
								// the rest kept; e.g. 30 bytes with len 10 and no header yields
								// payload bytes 2 to 11 and leaves 18 bytes.
								byte[] firstData = Arrays.copyOfRange(m_Byte, 0,
										len + 2);

								if (Log4.isDebugEnabled()) {
									Log4.debug(new Trace(
											"Data Recieved From Host by Network Controller",
											firstData));
								}

								inArrayData.add(Arrays.copyOfRange(firstData,
										addTPDU ? 7 : 2, len + 2));

								m_Byte = Arrays.copyOfRange(m_Byte, len + 2,
										m_Byte.length);
							}
						} while (m_Byte.length > 0);

					} else {
						ByteBuffer m_ByteBuff = ByteBuffer.allocate(m_Byte.length);
						m_ByteBuff.clear();
						m_ByteBuff.put(m_Byte);
						inArrayData.add(m_ByteBuff.array());

						m_ByteBuff.flip();
						if (Log4.isDebugEnabled()) {
							Log4.debug(new Trace(
									"Data Recieved From Host by Network Controller",
									m_ByteBuff.array()));
						}
					}
					// Every frame parsed from this chunk goes to the state holder in one call.
					storeReceivedData(inArrayData);
				} catch (Exception e) {
					if (currentSocket != null)
						responseError(String
								.format("Cannot receive response from host %s. By reason: %s",
										currentSocket.getInetAddress()
												.getCanonicalHostName(),
										e.getMessage()));
				}
			}
		}

		/**
		 * Reacts only to allInterrupted, set by interruptThread; a timeout alone does not trigger
		 * it.
		 */
		private void checkInterrupted() throws Exception {
			if (allInterrupted)
				throw new Exception("Time out or interrupted");
		}
	}

	/**
	 * Reconnects when the socket or the thread is missing or dead, then sends with a reply timeout
	 * in seconds taken from the state; -1 becomes 30, so 45 gives 45000 ms. A send failure is
	 * reported as an error rather than thrown, while connect failures are rethrown after
	 * KillSession.
	 */
	public void SendMsg(byte[] msg, StateHolder state) throws Exception {
		lock.lock();
		try {
			context = state.getContext();
			if ((currentSocket == null) || (!currentSocket.isConnected())
					|| (clientThread == null) || (!clientThread.isAlive())) {
				initParamsAndConnect(state);
			}
			int connectTimeout = state.GetVarInt("NetworkController CONNECT_TIMEOUT");
			if (connectTimeout == -1) {
				connectTimeout = 30;
			}
			connectTimeout *= 1000;
			try {
				clientThread.sendMsg(msg, connectTimeout);
				state.SetNextAlarmTime(new Date().getTime() + connectTimeout);
			} catch (Exception e) {
				state.setBusyToFree();
				String error = "Error send message to host: " + e.getMessage();
				KillSession();
				responseError(error);
			}
		} catch (Exception e) {
			KillSession();
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Waits for and takes the busy flag. If the state already holds data, it becomes element 0 and
	 * the new frames shift up; otherwise the first frame is stored as received data. With three
	 * frames and no prior data, frames 1 and 2 go to numbered vars and the count is 3. It then
	 * marks status 0 and Updated, sets an alarm 30 s ahead, frees the state and runs WorkOut.
	 */
	private void storeReceivedData(LinkedList<byte[]> inArrayData)
			throws Exception {
		if (stateManager == null)
			return;
		StateHolder state = stateManager.find(context);
		while (state.isBusy()) {
			Thread.sleep(step);
		}
		state.SetBusyFlag();

		byte[] data = state.getData();
		if (data != null) {
			inArrayData.addFirst(data);
		} else
			state.StoreRecievedData(inArrayData.get(0), false);
		for (int i = 1; i < inArrayData.size(); i++) {
			state.SetVar("Network incoming data" + i, inArrayData.get(i));
		}
		state.SetVar("Count of incoming data", inArrayData.size());
		state.SetVar("TransactionProcessStatus", 0);
		state.setStatusFlag(iStateManager.ProcessingTypes.Updated);
		state.SetNextAlarmTime(new Date().getTime() + 30000L);
		state.setBusyToFree();

		stateManager.WorkOut();
	}

	/**
	 * Only sets the flag; the next waitData call blocks in its first loop until sendMsg clears it.
	 */
	public void StopListening() {
		if (clientThread != null) {
			clientThread.stopListening = true;
		}
	}

	public int getPriority() {
		return 4;
	}

	public String getShortName() {
		return "NetworkController";
	}

	/**
	 * Takes the first registered iStateManager and reads the NetworkController section; the
	 * defaults are header on, destination and source 0, localhost, port 800 and length prefix on.
	 */
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		stateManager = ((iStateManager) pluginHolder.GetObjByInterface(
				"iStateManager", getShortName()).get(0));
		addTPDU = getParam().getKeyBoolValue("NetworkController",
				ADD_TPDU, true);

		dest = getParam().getKeyIntValue("NetworkController",
				DESTINATION, 0);

		src = getParam().getKeyIntValue("NetworkController",
				SOURCE, 0);

		host = getParam().getKeyValue("NetworkController", HOST,
				"localhost");

		port = getParam().getKeyValue("NetworkController", PORT,
				"800");

		addLength = getParam().getKeyBoolValue("NetworkController",
				ADD_LENGTH, true);
	}

	/**
	 * Converts seconds to milliseconds on the current thread only; it is a no-op with no thread,
	 * and the next sendMsg overwrites it.
	 */
	public void setTimeout(int timeout) {
		if (clientThread == null)
			return;
		clientThread.timeout = (timeout * 1000);
	}

	/**
	 * Signals the thread and drops it, then closes and clears the socket, so the next SendMsg
	 * reconnects with a new thread; close errors are only logged. The reader thread calls this
	 * too, so the lock serializes it with SendMsg.
	 */
	public void KillSession() {
		lock.lock();

		try {
			if (clientThread != null) {
				Log4.trace("Connection closed");
				if (clientThread.isAlive())
					clientThread.interruptThread();

				clientThread = null;
			}
			if ((currentSocket != null) && (currentSocket.isConnected())) {
				currentSocket.close();
			}

			currentSocket = null;
		} catch (Exception e) {
			Log4.error("Cannot close socket", e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The retry count comes from the state, and -1 becomes 3.
	 */
	private void initParamsAndConnect(StateHolder state) throws Exception {
		lock.lock();
		try {
			int portInt = Integer.parseInt(port);
			int maxConnectRetries = state
					.GetVarInt("NetworkController CONNECT_RETRIES_COUNT");
			if (maxConnectRetries == -1) {
				maxConnectRetries = 3;
			}

			connectToHost(host, portInt, maxConnectRetries);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Manual check: connects to the host and port from args, sends a test message and waits for
	 * Enter. Without Start, stateManager is null, so replies and errors are dropped, and addTPDU
	 * keeps its field default false.
	 */
	public static void main(String[] args) {
		Log4.setLevel(Level.ALL);
		NetworkWork nc = new NetworkWork();
		Log4.info("Test started");
		try {
			String host = "localhost";
			int port = 800;
			if ((args != null) && (args.length >= 1)) {
				host = args[0];
			}
			if ((args != null) && (args.length >= 2)) {
				port = Integer.parseInt(args[1]);
			}

			Log4.info(String.format("Trying to connect to %s:%d", new Object[] {
					host, Integer.valueOf(port) }));
			nc.connectToHost(host, port, 3);
			Log4.info(String.format("Trying to send data", new Object[0]));
			nc.SendMsg("Test Message".getBytes(), new StateHolder(
					new StateHolderContext("", "", ""), true, null));
			Thread.sleep(1000L);
			System.out.println("Press <Enter> to exit");
			try {
				System.in.read();
			} catch (IOException e) {
			}

			nc.KillSession();
		} catch (Exception e) {
			Log4.error("Could not make Test", e);
		}
	}

	/**
	 * Attempts follow each other with no delay, and the existing reader thread is reused if
	 * present. With 3 allowed, attempts 1 and 2 log warnings and the third failure rethrows its
	 * message.
	 */
	private void connectToHost(String host, int port, int maxConnectRetries)
			throws Exception {
		InetSocketAddress isa = new InetSocketAddress(host, port);

		int retries = 0;
		do
			try {
				if (Log4.isDebugEnabled()) {
					Log4.debug(String
							.format("Trying (%d) to open host/port %s:%s",
									new Object[] { Integer.valueOf(retries + 1),
											host, Integer.valueOf(port) }));
				}

				// A socket closed by a failed attempt cannot connect again, so each retry gets a
				// new one.
				if (currentSocket == null || currentSocket.isClosed()) {
					currentSocket = new Socket();
					currentSocket.setReceiveBufferSize(4096);
					currentSocket.setSendBufferSize(4096);
				}
				if (!currentSocket.isConnected()) {
					currentSocket.connect(isa);
				}

				m_DOS = new DataOutputStream(currentSocket.getOutputStream());
				m_DIS = new DataInputStream(currentSocket.getInputStream());
				Log4.info(String.format("Connected with %s:%s successful.",
						new Object[] { host, Integer.valueOf(port) }));

				if (clientThread == null) {
					clientThread = new ClientThread();
					clientThread.start();
				}
				return;
			} catch (Exception e) {
				String errMsg = e.getMessage();
				if (++retries == maxConnectRetries) {
					Log4.warn(String.format(
							"Cannot connect to server: maximum (%d) connect attempts failed",
							new Object[] { Integer.valueOf(maxConnectRetries) }));
					throw new Exception(errMsg);
				}
				Log4.warn(String
						.format("Cannot connect to server: attempt %d of %d",
								new Object[] { Integer.valueOf(retries),
										Integer.valueOf(maxConnectRetries) }));
			}
		while (true);
	}

	/**
	 * Waits for the busy flag, then sets status 2 and the message, marks Updated, frees the state
	 * and sets an alarm 30 s ahead. Unlike storeReceivedData it does not call WorkOut, and it
	 * returns quietly when no state is found.
	 */
	private void responseError(String message) {
		if (stateManager == null)
			return;
		StateHolder state = stateManager.find(context);
		if (state == null)
			return;

		while (state.isBusy())
			try {
				Thread.sleep(step);
			} catch (InterruptedException e) {
			}
		state.SetBusyFlag();
		state.SetVar("TransactionProcessStatus", 2);
		state.SetVar("ProcessStatusMessage", message);
		state.setStatusFlag(iStateManager.ProcessingTypes.Updated);
		state.setBusyToFree();
		state.SetNextAlarmTime(new Date().getTime() + 30000L);
	}
}
