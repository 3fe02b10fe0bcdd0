package Main.Hardware;

import Main.Classes.BasePlugin;
import Main.Classes.Util.systemExit;
import Main.Hardware.iSerialManager.iSerialManager;
import Main.Interfaces.iPluginHolder;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Plugin that opens the configured serial port at Start and hands every received chunk to the
 * first iSerialManager the plugin holder returns.
 */
public class SerialComm extends BasePlugin implements iSerialComm {

	private static final Logger Log4 = Logger.getLogger(SerialComm.class);

	private static final String EXITONFAIL = "exitonfail";

	public static final String SECTION = "serial";

	public static final String KEY_VALUE_DATA_BITS = "DataBits";
	public static final String KEY_VALUE_SPEED = "Speed";
	public static final String KEY_VALUE_STOP_BITS = "StopBits";
	public static final String KEY_VALUE_COM_PORT = "COMPort";
	public static final String KEY_VALUE_PARITY = "Parity";

	protected iSerialManager m_SerialManager = null;

	protected SerialPortConnector connector;

	private boolean exitOnFail;

	@Override
	public boolean isOpen()
	{
		// The connector knows whether its port is open; close() drops the connector.
		return connector != null && connector.isOpen();
	}

	@Override
	public void Start(iPluginHolder holder) throws Exception {
		super.Start(holder);
		// The connector is created before the manager lookup below. Its callback reads
		// m_SerialManager only when data arrives, and the port is opened after the lookup.
		connector = new SerialPortConnector(){
			@Override
			protected void decodeMessage(String port, byte[] data) {
				Log4.debug("Received data from " + port);
				m_SerialManager.DecodeMessage(data);
			}
		};
		
		m_SerialManager = (iSerialManager) pluginHolder.GetFirstObjByInterface("iSerialManager", getShortName());

		// The default is true, so any initialization failure ends the process unless the config
		// sets this key to false.
		exitOnFail = getParam().getKeyBoolValue(SECTION, EXITONFAIL, true);
		String port = getParam().getKeyValue(SerialComm.SECTION, KEY_VALUE_COM_PORT, null);
		try
		{
			// Any device name is opened, e.g. "COM1" or "/dev/ttyS0". A missing name is logged and
			// the port stays closed.
			if (port != null)
				InitPort(port);
			else Log4.error("Port name (mandatory parameter) is not provided. Port not opened.");

		}
		catch (UnsatisfiedLinkError e)
		{
			// UnsatisfiedLinkError is an Error, not an Exception, so the handler below would not
			// catch it. It is raised when a native library cannot be loaded.
			String msg = "Error during servial port initialization. Probably RXTX library isn't installed";
			if (exitOnFail)
				systemExit.exit(msg, e);
			else Log4.error(msg, e);
		}
		catch (Exception e)
		{
			String msg = "General problem while initializing serial port";
			if (exitOnFail)
				systemExit.exit(msg, e);
			else Log4.error(msg, e);
		}
	}

	@Override
	public int getPriority() {
		return 8;
	}

	/**
	 * Init the serial port
	 * @param comPort port number
	 * @throws java.lang.Exception
	 */
	@Override
	public void InitPort(int comPort) throws Exception
	{
		InitPort(comPort, null, true);
	}

	/**
	 * Init the serial port
	 * @param comPort port string (for example COM1)
	 * @throws java.lang.Exception
	 */
	public void InitPort(String comPort) throws Exception {
		InitPort(0, comPort, false);
	}
	
	/**
	 * Init the serial port
	 * @param comPort port number (if used)
	 * @param sComPort port string (if used)
	 * @param which 	true - used first param, false used second param
	 * @throws java.lang.Exception
	 */
	private void InitPort(int comPort, String sComPort, boolean which) throws Exception
	{
		// All four settings are mandatory. A missing key reaches parseInt as null, which throws
		// NumberFormatException and ends up in the handler below.
		try {
			int iSpeed = Integer.parseInt(getParam().getKeyValue(SECTION, KEY_VALUE_SPEED, null));
			int iDataBits = Integer.parseInt(getParam().getKeyValue(SECTION, KEY_VALUE_DATA_BITS, null));
			int iStopBits = Integer.parseInt(getParam().getKeyValue(SECTION, KEY_VALUE_STOP_BITS, null));
			int iParity = Integer.parseInt(getParam().getKeyValue(SECTION, KEY_VALUE_PARITY, null));

			if (which)
				_initPort(comPort, iSpeed, iDataBits, iStopBits, iParity);
			else _initPort(sComPort, iSpeed, iDataBits, iStopBits, iParity);
		}
		catch (Exception e)
		{
			String msg = "Could not open port";
			// With exitOnFail false, the error is logged here and rethrown, so Start's handler
			// logs it a second time.
			if (!exitOnFail)
			{
				Log4.error(msg, e);
				throw e;
			}
			else systemExit.exit(msg, e);
		}
	}

	/**
	 * Init the serial port
	 * @param comPort port number
	 * @param baud serial speed
	 * @param dataBits data bits 5,6,7,8
	 * @param stopBits stop bits (0,1,2)
	 * @param parity parity (0,1,2,3,4)
	 * @throws java.lang.Exception
	 */
	@Override
	public void _initPort(int comPort, int baud, int dataBits, int stopBits, int parity) throws Exception {

		// For example, port 3 becomes "COM3".
		String port = "COM" + comPort;
		_initPort(port, baud, dataBits, stopBits, parity);
	}
	@Override
	public void Stop()
	{
		close();
	}

	@Override
	public void close()
	{
		if(connector!=null)
			connector.close();
		// After close, every read/write method throws NullPointerException until Start creates a
		// new connector.
		connector = null;
	}

	@Override
	public boolean writeBytes(byte[] data)
	{
		return connector.writeBytes(data);
	}

	@Override
	public boolean writeByte(byte byteVal)
	{
		return connector.writeByte(byteVal);
	}

	@Override
	public int readByte() {
		return connector.readByte();
	}

	public OutputStream getOutputStream()
	{
		// Reads the connector field directly. It is null until _initPort has opened a SerialPort.
		return connector.m_DOS;
	}

	public InputStream getInputStream()
	{
		return connector.m_DIS;
	}

	public boolean isValid()
	{
		if(getOutputStream() == null || getInputStream()==null)
			return false;
		else return true;
	}

	public int available() {
		return connector.available();
	}

	@Override
	public String getShortName()
	{
		return "SerialComm";
	}

	@Override
	public void _initPort(String comPort, int baud, int dataBits, int stopBits, int parity) throws Exception {
		// Requires Start to have run first, because the connector is created there.
		connector._initPort(comPort, baud, dataBits, stopBits, parity);
	}
}
