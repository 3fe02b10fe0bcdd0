/*
 * Runs one or more non-blocking TCP listeners configured in the "tcpprovider" section, forwards
 * the bytes each connection receives to an iProcessIN processor, and sends replies back to a named
 * connection. Start obtains the parameter store and the processor, loadParameters reads up to
 * eleven address/port pairs plus the idle timeout and buffer size, and startServers runs each
 * NIOServer on its own thread. The listener settings can also be edited remotely: setParameter
 * changes serverParams, and checkChanged and Save compare it with the snapshot in
 * backupServerParams. currentStatus records whether an edit is unsaved, saved or undone, and
 * needSave and needRestart report it.
 */
package Main.Classes;

import Main.Classes.TCP.NIOServer;
import Main.Classes.TCP.iServerCallbacks;
import Main.Classes.TCP.iSingleConnection;
import Main.Classes.Util.Convert;
import Main.Classes.Util.systemExit;
import Main.Interfaces.iCommunicator;
import Main.Interfaces.iParam;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iProcessIN;
import Main.Remote.ParamModification.Common.client.SendableParameter;
import Main.Remote.ParamModification.Module.iParamAccessor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import src.com.evvonix.jplatform.log.Trace;

public class nioTCPServer extends BasePlugin implements iCommunicator, iParamAccessor{

	private final static Logger Log4 = Logger.getLogger(nioTCPServer.class);
	/**
	 * Receives all inbound data and disconnect notices from the callbacks; it is set in Start
	 * before any server starts and cleared in Stop.
	 */
	iProcessIN m_ProcIN=null;
	/**
	 * Holds only the servers whose construction succeeded; it is null before Start and after Stop,
	 * and send checks for that.
	 */
	private LinkedList<NIOServer> listNIOServer;	
	
	final static String SECTION = "tcpprovider";
	final static String PORT = "port";
	final static String ADDRESS = "ipaddress";
    /**
     * Highest numeric key suffix, so keys "port" and "port1" to "port10" give eleven possible
     * listeners.
     */
    final static int maxPortCount = 10;

	final static String STALETIMEOUT = "staletimeout";
	/**
	 * Passed to each server through setIdleTimeOut; it is 0 when the key is absent.
	 */
	int staleTimeOut = 0;
	
	final static String MAXINBUFFERSIZE = "maxinputbuffersize";
	/**
	 * Acts as a floor: a configured 1024 is raised to 4096, while a configured 8192 is kept and
	 * logged.
	 */
	int maxInputBufferSize = 4096; 
	int inputBufferSize = maxInputBufferSize;
	
    
	/* (non-Javadoc)
	 * @see Main.Classes.BasePlugin#Start(Main.Interfaces.iPluginHolder)
	 */
	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		// Starting in RESTARTED makes needSave and needRestart false until a parameter is edited.
		currentStatus = RESTARTED;

        // The parameter store must be set before loadParameters, which reads it through
        // getParam().
        setParam((iParam) pluginHolder.GetFirstObjByInterface("iParam","NIO IP Server"));
		// The processor is fetched before startServers because the input callbacks call it as soon
		// as data arrives.
		m_ProcIN = (iProcessIN) ph.GetFirstObjByInterface("iProcessIN","simpleTCPServer");

        loadParameters();
        startServers();
	}

    /**
     * Keeps the names of the keys each value was read from, so Save writes an edited value back
     * under the same key.
     */
    private class serverParam {
       String addr;
       String addrName;
       int port;
       String portName;
       public serverParam(String addr, String addrName, int port, String portName) {
           this.addr = addr; this.addrName = addrName; this.port = port; this.portName = portName;
       }
       public String getAddr() { return addr; }
       public int getPort() { return port; }
       public String getAddrName() { return addrName; }
       public String getPortName() { return portName; }
       /**
        * A null address and an empty address count as the same. For example, ("", 8080) matches
        * (null, 8080), but ("host", 8080) does not match ("", 8080). Two non-empty addresses must
        * be equal strings with equal ports.
        */
       boolean compare(serverParam cmp) {
           boolean thisEmpty = false;
           if((addr == null) || (addr.length() == 0)) {thisEmpty = true;}
           boolean cmpEmpty = false;
           if((cmp.addr == null) || (cmp.addr.length() == 0)) {cmpEmpty = true;}
           if(thisEmpty == cmpEmpty && thisEmpty) { return port == cmp.port;}
           if(thisEmpty != cmpEmpty) {return false;}
           if(addr.compareTo(cmp.addr) == 0 && port == cmp.port) {return true;}
           return false;
       }
    }
    /**
     * serverParams is edited in place, while backupServerParams keeps separate objects built from
     * the same loaded values, in the same order, so edits never alter the snapshot.
     */
    ArrayList<serverParam> serverParams = null; 
    ArrayList<serverParam> backupServerParams = null;
    private void loadParameters() {
        serverParams = new ArrayList<serverParam>();
        backupServerParams = new ArrayList<serverParam>();
        // Slot 0 uses the unsuffixed keys and slot i uses "port"+i and "ipaddress"+i. Slots
        // without a port are skipped, so keys "port" and "port3" give list entries 0 and 1. A
        // non-numeric port throws NumberFormatException out of Start.
        for(int i = 0; i <= maxPortCount; i++) {
           String port; String portName; String address; String addrName;
           if(i==0) {
               port = getParam().getKeyValue(SECTION, PORT, null);
               portName = PORT;
               address = getParam().getKeyValue(SECTION, ADDRESS, null);
               addrName = ADDRESS;
           }
           else {
               portName = PORT + i;
               port = getParam().getKeyValue(SECTION, portName, null);
               addrName = ADDRESS + i;
               address = getParam().getKeyValue(SECTION, addrName, null);
           }
           if(port != null) {
               serverParams.add(new serverParam(address, addrName, Integer.parseInt(port), portName));
               backupServerParams.add(new serverParam(address, addrName, Integer.parseInt(port), portName));
           }
        }
        // The process exits when no port key exists at all.
        if(serverParams.size() == 0)
           systemExit.exit("TCP/IP server configured to listen no ports. Exiting system.",true);
        staleTimeOut = getParam().getKeyIntValue(SECTION, STALETIMEOUT, 0);
        inputBufferSize = getParam().getKeyIntValue(SECTION, MAXINBUFFERSIZE, maxInputBufferSize);
        if (inputBufferSize < maxInputBufferSize) {
        	inputBufferSize = maxInputBufferSize;
        }else {
        	Log4.debug(String.format("TCP/IP buffer size set to %d", inputBufferSize));
        }
    }

	/**
	 * A listener that fails to construct is logged and skipped, and the system exits only if none
	 * start. The idle timeout is set before the thread starts.
	 */
	private void startServers() {
        listNIOServer = new LinkedList<NIOServer>();
        for(serverParam sp: serverParams) {
             NIOServer pNIOServer = startNIOServer( pluginHolder, sp.getPort(), sp.getAddr());
             if (pNIOServer != null){
                 pNIOServer.setIdleTimeOut(staleTimeOut);
	             Thread t = new Thread(pNIOServer);
                 listNIOServer.add(pNIOServer);
	             t.start();
	         }             
         }    
         
        if (listNIOServer.size() == 0){
            systemExit.exit("TCP/IP server configured to listen no ports. Exiting system.",true);
        }		
	}


    /**
     * Construction errors are caught and turned into a null return, so one bad address or port
     * does not stop the other listeners.
     */
    private NIOServer startNIOServer(iPluginHolder ph, final int port, final String address)
	{
			try
			{
			    NIOServer pNioServer = new NIOServer(new iServerCallbacks() {
		            @Override
		            public void onStartup(){
		                Log4.debug("Starting up TCP/IP server.");
		            }
		 
		            @Override
		            public void onShutdown(){
		                Log4.debug("Shutting down TCP/IP server.");
		            }
		 
		            @Override
		            public void onConnect(iSingleConnection ss){
		            	Log4.debug( ss.getName() + " signing on. ");
		            }
		 
		            @Override
		            public void onDisconnect(iSingleConnection ss){
		            	Log4.debug(ss.getName() + " signing off. ");
		            	
		            }
		 
		            @Override
		            public int onInputLine(iSingleConnection ss, byte[] data){
		            	// Null data marks a disconnect and is passed on as null under the
		            	// connection's name, so the processor can drop that connection's state.
		            	if (data==null) {
		            		Log4.debug("NIO TCP Client disconnecting " + ss.getName());
		            		m_ProcIN.putInProcIN(ss.getName(), null);
		            		return 0;
		            	}
		                Log4.trace( new Trace("TCP/IP message received from " + ss.getName(),data));
	                    getStat().AddStat("Bytes, received from clients", data.length);

	                    // The processor's return value is handed back to the NIOServer unchanged.
	                    int bytesProcessed = m_ProcIN.putInProcIN(ss.getName(), data);
		                return  bytesProcessed;
		            }
		       }, ph, port, address, inputBufferSize);
			   return pNioServer;
			}	
			catch (Exception e) {
				Log4.error("Problems starting TCP server", e);
			}   
			return null;
			
	}
	
	/* (non-Javadoc)
	 * @see Main.Interfaces.iPlugin#getPriority()
	 */
	@Override
	public int getPriority() {
		
		return 5;
	}

	/**
	 * Allows only one send to run at a time, so the framing and the session write of concurrent
	 * callers do not interleave.
	 */
	private Lock lockSendMethod = new ReentrantLock();
	/* (non-Javadoc)
	 * @see Main.Interfaces.iCommunicator#send(String, byte[], boolean, boolean)
	 */
	@Override
	public  int send(String contextName, byte[] dataToSend, boolean needIENFraming, boolean needCloseChannelWhenDone) {
		
		byte[] newmes = (byte[])null;
		int newmesLen=0;
		NIOServer nioS;

		// The statistics are recorded before the lock and before any check, so sends that later
		// return 0 are still counted.
		getStat().AddStat("Outgoing transactions to clients", 1L);
        getStat().AddStat("Bytes, sent to clients", dataToSend.length);

		try
		{
			lockSendMethod.lock();
		
			newmesLen = dataToSend.length;
			// Framing puts the two bytes from Convert.makeTCPmsgLen for the payload length ahead
			// of the payload. A 100-byte payload becomes a 102-byte array with the payload at
			// offset 2, and 102 is returned.
			if (needIENFraming) {
				newmesLen += 2;
				newmes = new byte[newmesLen];
				System.arraycopy(Convert.makeTCPmsgLen(newmesLen-2),0,newmes,0,2);
				System.arraycopy(dataToSend, 0, newmes, 2, newmesLen-2);
				
			}else{
				newmes = new byte[newmesLen];
				System.arraycopy(dataToSend,0,newmes,0,newmesLen);
				
			}
			if(Log4.isDebugEnabled())
			{ 
				Log4.trace( new Trace( "TCP/IP message sending"
		        		 , newmes));
			}		
			
			// This holds when send is called before Start or after Stop.
			if (listNIOServer==null) {
				Log4.info("Missed list of NIO servers. Probably the  system is in shutdown");
				return 0;
			}		
			
		    if (listNIOServer.size()<1)
		    {
		        return 0;
		    } 
		    else
		        nioS = listNIOServer.get(0); 
			
			
			iSingleConnection session = nioS.getTableOfConnections().get(contextName);
			if(session ==null)
			{
				Log4.warn("Channel closed when not all sessions were finished (" +contextName+")." );
				return 0;
			}
			session.send(newmes);
			// The returned length includes the two header bytes when framing was requested.
			return newmesLen;
		}
		catch (Exception e) {
			// Any send failure is logged and reported as 0 bytes, and the finally block always
			// releases the lock.
			Log4.warn("Error sendign response back to client", e);
			return 0;
		}finally{
			lockSendMethod.unlock();
		}	
	}

	/* (non-Javadoc)
	 * @see Main.Classes.BasePlugin#Stop()
	 */
	@Override
	public void Stop() {
		super.Stop();
		// After the servers stop, the list is set to null so that later send calls return 0
		// instead of using stopped servers.
		for(NIOServer nioS : listNIOServer) {
			nioS.stop();
			nioS=null;
		}
		listNIOServer.clear();
		listNIOServer=null;
		m_ProcIN = null;
	}

	/* (non-Javadoc)
	 * @see Main.Classes.BasePlugin#Init()
	 */
	@Override
	public void Init() {
	}

	/* (non-Javadoc)
	 * @see Main.Classes.BasePlugin#getShortName()
	 */
	@Override
	public String getShortName() {
		return "TCP/IP server";
	}

    /**
     * Key names take the form "TCP/IP server.TCP/IP address 0", and the other methods below parse
     * the number back out of them.
     */
    final String VARNAME = "TCP/IP address ";
	@Override
	public String[] getParameterKeys(String section) {
        // The section argument is ignored, and one key is returned for each loaded listener.
        String[] ret = new String[serverParams.size()];
        for(int i = 0; i < serverParams.size(); i++) ret[i] = getShortName()+"."+VARNAME+i;
        return ret;
    }

	@Override
	public SendableParameter[] getParametersForKey(String section) {
		Log4.debug("Requested Paramters for " + section);
        // "TCP/IP server.TCP/IP address 2" splits on dots, the text after VARNAME in the second
        // part gives "2", and that selects serverParams entry 2.
        String[] parts = section.split("\\.");
        int num = Integer.parseInt(parts[1].substring(VARNAME.length(),parts[1].length()));
        Log4.debug("Requested part is "+num);
        return new SendableParameter[] {new SendableParameter(ADDRESS, "server name or address", serverParams.get(num).addr, "listening server network address", false,0, 30 )
                , new SendableParameter(PORT, "server port", serverParams.get(num).port, "listening port", false, 1, 65535)};
	}


    private static int CHANGED = 1;
    private static int SAVED = 2;
    private static int RESTARTED = 3;
    /**
     * Stays 0 until Start sets it to RESTARTED.
     */
    private int currentStatus = 0;
    @Override
    public String setParameter(String section, String value) {
        try {
            Log4.trace("Setting value "+value+" into section "+section);
            // A section such as "TCP/IP server.TCP/IP address 1.port" with value "9000" sets entry
            // 1's port to 9000. An unknown third part changes nothing but still updates the
            // status. Only number-format errors are caught here.
            String[] parts = section.split("\\.");
            int num = Integer.parseInt(parts[1].substring(VARNAME.length(),parts[1].length()));
            Log4.trace("Requested part is "+num);
            if(parts[2].compareTo(ADDRESS) == 0) {
                serverParams.get(num).addr = value;
                Log4.trace("save address "+value);
            } else if(parts[2].compareTo(PORT) == 0) {
                Log4.trace("save port "+value);
                serverParams.get(num).port = Integer.parseInt(value);
            }
            // When the edits bring every entry back to its loaded value, the status returns to
            // RESTARTED, which clears needSave and needRestart.
            if(checkChanged())
            { 
            	currentStatus = CHANGED;
                return "Parameter set. Restart required.";
            } else {
            	currentStatus = RESTARTED;
            	return "Parameter set back.";
            }
        } catch(NumberFormatException e) {
            Log4.error("Bad request to set parameter", e);
            return "Bad request to set parameter.";
        }
    }

    @Override
    public String Save() {
        int len = serverParams.size();
        // Both keys are rewritten only for entries that differ from the snapshot; the whole store
        // is then saved, and on failure the status is left unchanged.
        for(int i = 0; i < len; i++) {
            if(!serverParams.get(i).compare(backupServerParams.get(i))) {
                getParam().setKeyValue(SECTION, serverParams.get(i).getAddrName(), serverParams.get(i).getAddr());
                getParam().setKeyIntValue(SECTION, serverParams.get(i).getPortName(), serverParams.get(i).getPort());
            }
        }
        try {
            getParam().Save();
            currentStatus = SAVED;
            return "Saved";
        } catch(Exception e) {
            return "Not saved: "+e.getMessage();
        }
    }


    /**
     * Reports a change when the list sizes differ or when any entry fails compare against its
     * snapshot.
     */
    public boolean checkChanged() {
        int len = serverParams.size();
        if(len == backupServerParams.size()) {
            for(int i = 0; i < len; i++) {
                if(!serverParams.get(i).compare(backupServerParams.get(i))) return true;
            }
        } else return true;
        return false;
    }

    /**
     * A restart is needed once a change is pending or has been saved, while a save is needed only
     * while the change is unsaved.
     */
    @Override
    public boolean needRestart()
    { if (currentStatus == SAVED || currentStatus == CHANGED) return true;
      else return false;
    }

    @Override
    public boolean needSave()
    { if (currentStatus == CHANGED)
      return true;
    else
        return false;
    }

    /**
     * The int is turned into its decimal text. The boolean becomes "true" or "false", which is
     * stored as-is for an address and is rejected as a bad request for a port.
     */
    @Override
    public String setParameter(String section, int value) { return setParameter(section, new Integer(value).toString());  }
    @Override
    public String setParameter(String section, boolean value) { return setParameter(section, value ? "true" : "false"); }

}
