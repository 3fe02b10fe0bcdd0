/*
 * Answers remote-console requests as a plugin. RecognizeData claims incoming data that begins with
 * a fixed five-character prefix. DecodeIncomingData stores the buffer in the per-connection
 * StateHolder. ProcessData then reads the command byte after the prefix and replies through the
 * communicator: restart, stop, status, reading or applying the XML configuration, and reading or
 * applying license data. Start looks up the state manager, communicator, plugin holder and license
 * store, and ProcessData needs all of them, so Start must run first. On every path, including
 * failures, ProcessData removes the request's state from the state manager.
 */
package Protocols.ConnectivityTestResponder;

import Main.Classes.BasePlugin;
import Main.Classes.ProcessIN;
import Main.Classes.Util.Convert;
import Main.Classes.Util.StateHolder;
import Main.Classes.Util.systemExit;
import Main.Interfaces.iCommonStateEngine;
import Main.Interfaces.iCommunicator;
import Main.Interfaces.iLicenseUser;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iStateManager;

import org.apache.log4j.Logger;

public class ConnectResponder extends BasePlugin implements iCommonStateEngine, iCommonConsts{
	private static final Logger Log4 = Logger.getLogger(ConnectResponder.class);
	/**
	 * Key under which DecodeIncomingData records the request stage in the StateHolder.
	 */
	private static final String STATE = "State";
    
	/**
	 * Stage value stored under STATE when a client's data has just been decoded.
	 */
	private static final int NEWFROMCLIENT = 20;
	
	iStateManager m_StateManager = null;	// List of multiple states
	
	/**
	 * These collaborators stay null until Start resolves them.
	 */
	iCommunicator piCommunicator = null;
	iPluginHolder pluginHolder = null;
	iLicenseUser licenseStorage = null;

	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		
		pluginHolder = ph;
		
		// Each collaborator is the first object the plugin holder has registered under the named
		// interface, requested with this plugin's short name.
		m_StateManager = (iStateManager)pluginHolder.GetFirstObjByInterface("iStateManager", getShortName());
		piCommunicator = (iCommunicator)pluginHolder.GetFirstObjByInterface("iCommunicator", getShortName());
		
		licenseStorage = (iLicenseUser)pluginHolder.GetFirstObjByInterface("iLicenseUser", getShortName());
	}

	@Override
	public int getPriority() {
		return 31;
	}

	@Override
	public String getShortName() {
		return "Status Responder";
	}

	@Override
	public boolean RecognizeData(ProcessIN.ProcINHolder procINState) {
		try{
			// Decodes the raw data with the platform default charset and checks for the prefix;
			// any exception thrown while doing so counts as not recognized.
			if(!new String(procINState.getData()).startsWith("XXXXX")){
				return false;
			}
		}catch(Exception e){
			return false;
		}

		return true;
	}

	@Override
	public int DecodeIncomingData(ProcessIN.ProcINHolder procINState, StateHolder state) {
		// Sets the stage to NEWFROMCLIENT (20), then stores the whole buffer; the returned count
		// is the buffer's full length.
		state.SetVar(STATE, NEWFROMCLIENT);
		
		byte[] data = (byte[]) procINState.getData();
		
		state.StoreRecievedData(data, false);
		return data.length;
	}

	static boolean needFraming = true;

	@Override
	public boolean ProcessData(StateHolder state) {
		try{
			
			byte[] data = state.getData();
			
			// the command byte follows the five-byte prefix
			byte[] bcommand = new byte[1];
			System.arraycopy(data, 5, bcommand, 0, 1);
		
			// Request layout: bytes 0 to 4 are the prefix, byte 5 is the command, and from byte 6
			// on is the payload for the apply commands. A buffer shorter than six bytes throws
			// before this line and ends in the catch block.
			int command = Convert.toIntA(bcommand);
			
			String commContext = state.getContext().getCommunicationContext(); 
			
			switch(command){
			// Replies with OK_RESPONSE and removes the state before restarting, then returns
			// early, so the shared removal further down is skipped.
			case restartCommand: 
				piCommunicator.send(commContext, ("YYYYY" + Integer.toString(OK_RESPONSE)).getBytes(), false, true);
				m_StateManager.RemoveFromStateArray(state);
				pluginHolder.Restart();				
				return true;
				
			// Replies with the stopServer code, removes the state, stops the plugins and then
			// exits the process without waiting.
			case stopServer: 
				piCommunicator.send(commContext, ("YYYYY" + Integer.toString(stopServer)).getBytes(), false, true);
				m_StateManager.RemoveFromStateArray(state);
				pluginHolder.Stop();
				systemExit.setDoWait(false);
				systemExit.exit("Server stopped");
				
				return true;	
				
			case statusRequest :
				piCommunicator.send(commContext, ("YYYYY" + Integer.toString(statusRequest)).getBytes(), false, true);
				break;
				
			case configRequest :
				// The reply is a 6-byte header (prefix plus the command digit) followed by the XML
				// bytes from offset 6. Copying exactly 6 header bytes holds because every command
				// code is a single digit; for example configRequest 2 gives the prefix followed by
				// "2".
				byte[] file = getParam().retriveConfigFileinXMLEx();
				byte[] totalHolder = new byte[file.length + 6];
				System.arraycopy(("YYYYY" + Integer.toString(configRequest)).getBytes(), 0, totalHolder, 0, 6);
				System.arraycopy(file, 0, totalHolder, 6, file.length);
				piCommunicator.send(commContext, totalHolder, false, true);
				break;
				
			case configApply :
				
				// The payload is everything after the command byte, so a 106-byte request yields
				// 100 config bytes, and a request of exactly 6 bytes yields an empty payload.
				byte[] configHolder = new byte[data.length -6];
				System.arraycopy(data, 6, configHolder, 0, data.length -6);
				
				System.out.println("Received config is " + configHolder);
				
				// A rejected config gets a reply whose first character is '0' in place of the
				// prefix's first character.
				if(getParam().applyReceivedXMLFileEx(configHolder)){
					piCommunicator.send(commContext, ("YYYYY" + Integer.toString(configApply)).getBytes(), false, true);
				}else{
					piCommunicator.send(commContext, ("0YYYY" + Integer.toString(configApply)).getBytes(), false, true);
				}

				break;
				
			case licenseRequest :
				
				byte[] license = licenseStorage.retriveConfigLicenseinXML();
				byte[] send = new byte[license.length + 6];
				System.arraycopy(("YYYYY" + Integer.toString(licenseRequest)).getBytes(), 0, send, 0, 6);
				System.arraycopy(license, 0, send, 6, license.length);
				piCommunicator.send(commContext, send, false, true);
				
				break;
				
			case licenseApply :
				
				byte[] licenseHolder = new byte[data.length -6];
				System.arraycopy(data, 6, licenseHolder, 0, data.length - 6);
				
				String response = null;
				
				int applyFlag = licenseStorage.applyReceivedXMLConfigLicense(licenseHolder, false);
				
				// Flag 0 gives the plain prefix, and flags 1 to 3 replace its first character with
				// the flag digit; for example flag 2 gives "2YYYY5". Flags 4 and 5 and any other
				// value give a '0'-led reply with error text. The literal cases match OK_RESPONSE
				// through FILE_ERROR_RESPONSE by value.
				switch(applyFlag){
					case 0:
						response = "YYYYY" + Integer.toString(licenseApply);
						break;
					case 1:
						response = "1YYYY" + Integer.toString(licenseApply);
						break;
					case 2:				
						response = "2YYYY" + Integer.toString(licenseApply);
						break;
					case 3:
						response = "3YYYY" + Integer.toString(licenseApply);
						break;
					case 4:
						response = "0YYYY" + Integer.toString(licenseApply) + "Error in parsing plugins configuration file!";
						break;
					case 5:
						response = "0YYYY" + Integer.toString(licenseApply) + "Could not save plugins configuration in parameters file!";
						break;
					default:
						response = "0YYYY" + Integer.toString(licenseApply) + "Error in processing message with plugins configuration.";
						break;
				
				}
				
				byte[] messageToResponse = response.getBytes();
				piCommunicator.send(commContext, messageToResponse, false, true);

				break;
				
			case wholeLicenseApply :
				
				byte[] licenseHolderWL = new byte[data.length -6];
				System.arraycopy(data, 6, licenseHolderWL, 0, data.length -6);
				
				System.out.println("Received license config is " + licenseHolderWL);
				
				// Works like licenseApply but passes true, and it also gives flags 6 and 7 their
				// own error texts, matching HASH_ERROR_RESPONSE and UIC_ERROR_RESPONSE by value.
				int applyFlagWL = licenseStorage.applyReceivedXMLConfigLicense(licenseHolderWL, true);
				
				String responseWL = null;
				
				switch(applyFlagWL){
					case 0:
						responseWL = "YYYYY" + Integer.toString(wholeLicenseApply);
						break;
					case 1:
						responseWL = "1YYYY" + Integer.toString(wholeLicenseApply);
						break;
					case 2:				
						responseWL = "2YYYY" + Integer.toString(wholeLicenseApply);
						break;
					case 3:
						responseWL = "3YYYY" + Integer.toString(wholeLicenseApply);
						break;
					case 4:
						responseWL = "0YYYY" + Integer.toString(wholeLicenseApply) + "Error in parsing plugins configuration file!";
						break;
					case 5:
						responseWL = "0YYYY" + Integer.toString(wholeLicenseApply) + "Could not save plugins configuration in parameters file!";
						break;
					case 6:
						responseWL = "0YYYY" + Integer.toString(wholeLicenseApply) + "This license is not valid!";
						break;
					case 7:
						responseWL = "0YYYY" + Integer.toString(wholeLicenseApply) + "This license is not for this computer!";
						break;
					default:
						responseWL = "0YYYY" + Integer.toString(wholeLicenseApply) + "Error in processing message with plugins configuration.";
						break;
				
				}
				
				byte[] messageToResponseWL = responseWL.getBytes();
				piCommunicator.send(commContext, messageToResponseWL, false, true);

				break;
				
			default:
				// Unknown commands get no reply but still reach the state removal below.
				Log4.info("Request not recognized.");
			}
			
			// Frees the per-connection state for every command except restart and stop, which
			// removed it already.
			m_StateManager.RemoveFromStateArray(state);

			return true;
		}catch (Exception e) {
			// Any failure, such as a short buffer or a throwing collaborator, removes the state
			// and makes the method return false.
			Log4.error("Error happened when processing data from Remote Console port", e);
			m_StateManager.RemoveFromStateArray(state);
		}
		return false;
	}

	@Override
	public String getProtocolRelatedRoutingInformation(ProcessIN.ProcINHolder proINState) {
		// This protocol supplies no routing information.
		return null;
	}
}
