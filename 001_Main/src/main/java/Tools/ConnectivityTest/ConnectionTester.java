/*
 * Client for a small command protocol over a fresh socket per call. Each public method may
 * override the stored host and port, builds a request from a five-character prefix plus a decimal
 * command digit, and hands it to dispatchRequest. dispatchRequest sends it, waits briefly for a
 * reply and maps the reply's answer code to a String, Boolean or byte array. Host and port are
 * instance fields, so a value given once stays in force for later calls on the same object, and
 * each caller casts the Object to the type its command expects.
 */
package Tools.ConnectivityTest;

import Main.Classes.Util.Convert;

import Protocols.ConnectivityTestResponder.iCommonConsts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ConnectionTester implements iCommonConsts {

	/**
	 * Number of 50 ms waits for reply bytes; with count running from 0 to 10, dispatchRequest
	 * gives up after 11 sleeps, about 550 ms.
	 */
	private int max_retries = 10;
	private String host = "127.0.0.1";
	private int port = 8000;
	/**
	 * Sends request, followed by array when it is not null, in a single write; returns null on
	 * timeout, an unknown answer code or any exception.
	 */
	private Object dispatchRequest(String request, byte[] array) {
		InputStream inStream = null;
		OutputStream outStream = null;
		DataInputStream m_DIS = null;
		DataOutputStream m_DOS = null;
		Socket sock = null;
		try {
			sock = new Socket(host, port);
			inStream = sock.getInputStream();
			outStream = sock.getOutputStream();
			m_DIS = new DataInputStream(inStream);
			m_DOS = new DataOutputStream(outStream);
			if (array != null) {
				byte[] finalArray = new byte[request.length() + array.length];
				System.arraycopy(request.getBytes(), 0, finalArray, 0,
						request.length());
				System.arraycopy(array, 0, finalArray, request.length(),
						array.length);
				m_DOS.write(finalArray);
			} else {
				m_DOS.write(request.getBytes());
			}
			int count = 0;
			int gotData = 0;
			// available() is polled instead of a blocking read, so a silent server yields null
			// rather than hanging; at most the bytes counted when data first appears are read.
			while ((gotData = m_DIS.available()) == 0) {
				try {
					Thread.sleep(50);
					if (count == max_retries) {
						return null;
					} else {
						count++;
					}
				} catch (InterruptedException e) {

				}
			}
			byte[] m_Byte = (byte[])null;
			m_Byte = new byte[gotData];
			m_DIS.read(m_Byte);
			sock.close();
			// byte 5 of the reply carries the answer code, the payload starts at byte 6
			byte[] bcommand = new byte[1];
			System.arraycopy(m_Byte, 5, bcommand, 0, 1);
			int result = Convert.toIntA(bcommand);
			// Codes 0 and 7 give a String, 1 and 3 a Boolean, 2 and 4 the payload from byte 6 on,
			// and 5 and 6 either that payload or a short marker picked by the reply's first byte.
			switch (result) {
			case 0: {
				return "Server restarting ...";
			}
			case 1: {
				return true;
			}
			case 2: {
				byte[] holder = new byte[m_Byte.length - 6];
				System.arraycopy(m_Byte, 6, holder, 0,
						m_Byte.length - 6);
				return holder;
			}
			case 3: {
				// For code 3 a first byte of 48 gives false and any other value gives true.
				if (m_Byte[0] == 48) {
					return false;
				}
				return true;
			}
			case 4: {
				byte[] holder = new byte[m_Byte.length - 6];
				System.arraycopy(m_Byte, 6, holder, 0,
						m_Byte.length - 6);
				return holder;
			}
			// First byte 48 returns the payload, 49 to 51 return yes, serv or gui as bytes, any
			// other value no; code 6 maps the same way.
			case 5: {
				if (m_Byte[0] == 48) {
					byte[] message = new byte[m_Byte.length - 6];
					System.arraycopy(m_Byte, 6, message, 0,
							m_Byte.length - 6);
					return message;
				} else if (m_Byte[0] == 49) {
					return new String("yes").getBytes();	
				} else if (m_Byte[0] == 50) {
					return new String("serv").getBytes();	
				} else if (m_Byte[0] == 51) {
					return new String("gui").getBytes();	
				}
				return new String("no").getBytes();
			}
			case 6: {
				if (m_Byte[0] == 48) {
					byte[] message = new byte[m_Byte.length - 6];
					System.arraycopy(m_Byte, 6, message, 0,
							m_Byte.length - 6);
					return message;
				} else if (m_Byte[0] == 49) {
					return new String("yes").getBytes();	
				} else if (m_Byte[0] == 50) {
					return new String("serv").getBytes();	
				} else if (m_Byte[0] == 51) {
					return new String("gui").getBytes();	
				}
				return new String("no").getBytes();
			}
			case 7: {
				return "Server stopping ...";
			}
			default:
				System.out.println("Incorrect server response!");
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every exit path, including the timeout return and exceptions; closing an
			// already closed socket has no effect.
			if (sock != null) {
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Any non-null Boolean reply to command 1 counts as connected, including false from code 3; a
	 * non-Boolean reply throws ClassCastException, caught here like a bad port, giving false.
	 */
	public boolean getConnectionStatus(String Host, String Port) {
		try {
			if (Host != null) {
				host = Host;
			}
			if (Port != null) {
				port = Integer.parseInt(Port);
			}
			Boolean result = (Boolean) dispatchRequest(new StringBuilder("XXXXX")
							.append(Integer.toString(1))
							.toString(), null);
			if (result != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			System.out.println(new StringBuilder("Error parsing input parameters ...").append(e.getMessage()).toString());
			return false;
		}
	}

	/**
	 * True only for a Boolean true reply; a non-numeric Port throws NumberFormatException to the
	 * caller, as in every method here without a try block.
	 */
	public boolean applyConfigFile(byte[] array, String Host, String Port) {
		if (Host != null) {
			host = Host;
		}
		if (Port != null) {
			port = Integer.parseInt(Port);
		}
		return Boolean.TRUE.equals(dispatchRequest(new StringBuilder("XXXXX")
				.append(Integer.toString(3)).toString(), array));
	}

	public byte[] requestConfig(String Host, String Port) {
		if (Host != null) {
			host = Host;
		}
		if (Port != null) {
			port = Integer.parseInt(Port);
		}
		// A reply that is not a byte array, such as the String of code 0 or 7, throws
		// ClassCastException to the caller.
		return (byte[]) dispatchRequest(new StringBuilder("XXXXX")
				.append(Integer.toString(2)).toString(), null);
	}
	
	/**
	 * A null reply becomes an error message, while a bad port or a non-String reply prints a
	 * message and returns null.
	 */
	public String restartServer(String Host, String Port) {
		try {
			if (Host != null) {
				host = Host;
			}
			if (Port != null) {
				port = Integer.parseInt(Port);
			}
			String result = (String) dispatchRequest(new StringBuilder("XXXXX")
					.append(Integer.toString(0))
					.toString(), null);
			if (result != null) {
				return result;
			}
			return "Error restarting server";
		} catch (Exception e) {
			System.out.println(new StringBuilder("Error parsing input parameters").append(e.getMessage()).toString());
			return null;
		}
	}
	

	/**
	 * Returns the payload or marker bytes of codes 2, 4, 5 or 6, or null on timeout or error.
	 */
	public byte[] applyLicenseFile(byte[] array, String Host, String Port) {
		if (Host != null) {
			host = Host;
		}
		if (Port != null) {
			port = Integer.parseInt(Port);
		}
		return (byte[]) dispatchRequest(new StringBuilder("XXXXX")
				.append(Integer.toString(5))
				.toString(), array);
	}

	public byte[] requestLicense(String Host, String Port) {
		if (Host != null) {
			host = Host;
		}
		if (Port != null) {
			port = Integer.parseInt(Port);
		}
		return (byte[]) dispatchRequest(new StringBuilder("XXXXX")
				.append(Integer.toString(4)).toString(), null);
	}
	
	public byte[] applyWholeLicenseFile(byte[] array, String Host, String Port) {
		if (Host != null) {
			host = Host;
		}
		if (Port != null) {
			port = Integer.parseInt(Port);
		}
		return (byte[]) dispatchRequest(new StringBuilder("XXXXX")
				.append(Integer.toString(6))
				.toString(), array);
	}
	

	/**
	 * Result handling matches restartServer, with command 7.
	 */
	public String stopServer(String Host, String Port) {
		try {
			if (Host != null) {
				host = Host;
			}
			if (Port != null) {
				port = Integer.parseInt(Port);
			}
			String result = (String) dispatchRequest(new StringBuilder("XXXXX")
					.append(Integer.toString(7))
					.toString(), null);
			if (result != null) {
				return result;
			} else {
				return "Error stopping server";
			}
		} catch (Exception e) {
			System.out.println(new StringBuilder("Error parsing input parameters").append(e.getMessage()).toString());
			return null;
		}
	}
}
