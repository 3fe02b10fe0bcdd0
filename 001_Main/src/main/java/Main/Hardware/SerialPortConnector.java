/*
 * Opens a serial port through the RXTX library, sets its line parameters and passes incoming bytes
 * to a subclass. _initPort looks up the port by name, opens it, wraps its streams in m_DIS and
 * m_DOS, and registers a SerialDataListener. That listener reads what is available and hands it to
 * decodeMessage. Writes go straight to m_DOS and clear the static ALL_RECEIVED flag, which the
 * listener checks before reading. The read, write and available methods use the streams that
 * _initPort creates, so it must succeed before they are called.
 */
package Main.Hardware;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

import src.com.evvonix.jplatform.log.Trace;

/**
 * Serial Comm
 */
public abstract class SerialPortConnector
{

	private static final Logger Log4 = Logger.getLogger(SerialPortConnector.class);
	
	/**
	 * Parity "None".
	 */
	public static final int NOPARITY = 0;
	/**
	 * Parity "Odd".
	 */
	public static final int ODDPARITY = 1;
	/**
	 * Parity "Even".
	 */
	public static final int EVENPARITY = 2;
	/**
	 * Parity "Mark".
	 */
	public static final int MARKPARITY = 3;
	/**
	 * Parity "Space".
	 */
	public static final int SPACEPARITY = 4;
	/**
	 * 1 stop bit.
	 */
	public static final int ONESTOPBIT = 0;
	/**
	 * 1.5 stop bits.
	 */
	public static final int ONE5STOPBITS = 1;
	/**
	 * 2 stop bits.
	 */
	public static final int TWOSTOPBITS = 2;

	protected DataInputStream m_DIS = null;
	protected DataOutputStream m_DOS = null;
	SerialPort m_SerialPort = null;

	/**
	 * Shared by all instances. While it is true, the listener skips incoming data; writeBytes and
	 * writeByte set it back to false.
	 */
	static boolean ALL_RECEIVED;

	/**
	 * List all com ports
	 * @return com ports list
	 */
	public static HashMap<String, CommPortIdentifier> getComPorts()
	{
		Enumeration<?> pList = CommPortIdentifier.getPortIdentifiers();

		HashMap<String, CommPortIdentifier> commMap = new HashMap<String, CommPortIdentifier>();

		// Only ports of type PORT_SERIAL are kept, keyed by name, so a later port with the same
		// name replaces the earlier one.
		while (pList.hasMoreElements()) {
			CommPortIdentifier cpi = (CommPortIdentifier) pList.nextElement();

			String name = cpi.getName();
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				Log4.info("Found com port: " + name);
				commMap.put(name, cpi);
			}
		}
		return commMap;
	}

	/**
	 * Set true only at the end of a successful _initPort and set false by Stop(); close() alone
	 * leaves it unchanged.
	 */
	private boolean status;

	public boolean isOpen()
	{
		return status;
	}

	CommPortIdentifier cpi = null;
	CommPort cp = null;
	private String port;

	/**
	 * Errors raised after the port is opened (listener, stream or parameter errors) close it
	 * before rethrowing. PortInUseException and NoSuchPortException are rethrown as they are,
	 * since no port was opened.
	 */
	public void _initPort(String port, int baud, int dataBits, int stopBits, int parity) throws Exception {
		this.port = port;

		try {
			cpi = CommPortIdentifier.getPortIdentifier(port);
			// Opens the port under the owner name "PinPad", waiting up to 1000 ms if another
			// application holds it.
			cp = cpi.open("PinPad", 1000);
			if (cp instanceof SerialPort)
			{
				m_SerialPort = (SerialPort) cp;
				// Indexed by the configured stop bits value, so that value must be 0 to 3; for
				// example ONE5STOPBITS (1) is passed on as 3. Index 3 stays 0.
				byte[] stopBitsLookup = new byte[4];

				// configured stop bits value -> RXTX stop bits value
				stopBitsLookup[0] = 1;
				stopBitsLookup[1] = 3;
				stopBitsLookup[2] = 2;

				m_SerialPort.setSerialPortParams(baud, dataBits, stopBitsLookup[stopBits], parity);

				if (m_SerialPort.isReceiveThresholdEnabled() == true)
					Log4.info("Threshold supported");

				m_SerialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

				// initializing data input/output streams
				m_DIS = new DataInputStream(m_SerialPort.getInputStream());
				m_DOS = new DataOutputStream(m_SerialPort.getOutputStream());

				// Without this the port sends no DATA_AVAILABLE events, and the listener never
				// reads.
				m_SerialPort.notifyOnDataAvailable(true);
			}
			m_SerialPort.addEventListener( getEventListener());
			Log4.info("Serial Port initialized with settings: " + port + " Bits speed: " + baud + " Data Bits: " + dataBits + " Stop Bits: " + stopBits + " Parity: " + parity + "\n");
			status = true;
		}
		catch (TooManyListenersException ev) {
			Log4.error("Too many listeners", ev);
			close();
			throw new Exception(ev);
		}
		catch (IOException e) {
			Log4.error("Serial Port Error: Could't open data stream", e);
			close();
			throw new Exception(e);
		}
		catch (UnsupportedCommOperationException e) {
			Log4.error("Serial Port Error. Unsupported comm operation exception", e);
			close();
			throw e;
		}
		catch (PortInUseException e) {
			Log4.error(String.format("Opening Serial Port Error: Port %s is in use. ", port), e);
			throw e;
		}
		catch (NoSuchPortException e) {
			Log4.error(String.format("Open Serial Port Error. No such port: %s. Check parameters. ", port), e);
			throw e;
		}
	}

	/*
	 * Creates the listener for incoming serial data
	 */
	protected SerialDataListener getEventListener()
	{
		return new SerialDataListener();
	}
	
	protected abstract void decodeMessage(String port, byte[] data);

	
	private class SerialDataListener implements SerialPortEventListener
	{
		@Override

		public void serialEvent(SerialPortEvent ev)
		{
			try
			{
				switch (ev.getEventType())
				{
					case SerialPortEvent.DATA_AVAILABLE:
						// The buffer is sized from the bytes available when the event fires. If
						// none are available, an empty array still reaches decodeMessage unless
						// ALL_RECEIVED is set.
						byte b[] = new byte[m_DIS.available()];

					if (!ALL_RECEIVED)
					{
						if (m_DIS.available()>0)
							m_DIS.read(b);

						if (Log4.isDebugEnabled())
							Log4.debug(new Trace("Incoming data via COM port", b));

						decodeMessage(port, b);
					}
					break;
				}
			}
			catch (IOException e) {
				// A read error is only logged; the data for this event is dropped and the listener
				// stays registered.
				Log4.error("Serial Port IO ERROR reading multiple bytes", e);
			}
		}

	}

	/**
	 * Unlike close(), this also clears the status that isOpen() reports.
	 */
	public void Stop()
	{
		status = false;
		close();
	}

	/**
	 * m_DIS and m_DOS are not cleared here, so isValid() gives the same result after close.
	 */
	public void close()
	{
		if(m_SerialPort!=null)
			m_SerialPort.close();

		m_SerialPort = null;
	}

	public boolean writeBytes(byte[] data)
	{
		try
		{
			if (Log4.isDebugEnabled())
				Log4.debug(new Trace("Serial:Comm", data));

			m_DOS.write(data);
			ALL_RECEIVED = false;
			return true;
		}
		catch (IOException e) {
			Log4.error("Unable to write Serial port", e);
			return false;
		}
	}

	public boolean writeByte(byte b) {
		try
		{
			m_DOS.writeByte(b);
			ALL_RECEIVED = false;
		}
		catch (IOException e) {
			Log4.error("Serial Port IO ERROR WRITING BYTE", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns the signed byte value, from -128 to 127. Any exception, including one from a stream
	 * not yet created, is logged and returns 0.
	 */
	public int readByte() {
		try {
			return m_DIS.readByte();
		}
		catch (Exception e)	{
			Log4.error("Serial Port IO error reading byte", e);
			return 0;
		}
	}

	public OutputStream getOutputStream()
	{
		return m_DOS;
	}

	public InputStream getInputStream()
	{
		return m_DIS;
	}

	public boolean isValid()
	{
		if(m_DOS == null || m_DIS == null)
			return false;
		else return true;
	}

	/**
	 * Returns -1 when the stream throws IOException.
	 */
	public int available() {
		try {
			return m_DIS.available();
		}
		catch (IOException e)
		{
			Log4.error("Serial Port Error: Got IOException in avaialable", e);
			return -1;
		}
	}

}
