package Main.Classes;

import Main.Classes.Util.StateHolder;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iProtocol;
import Main.Interfaces.iProtocolHolder;

import Protocols.HypISO.Request;

import java.util.ArrayList;

/**
 * Protocol Holder is an object that keeps all Protocol instances and analyzes the appropriate one
 */
public class ProtocolHolder extends BasePlugin implements iProtocolHolder {
	
	iProtocolHolder m_protocolHolder = null;
	ArrayList<Object> arrayofObjects = null;
	ArrayList<iProtocol> iProtocolArray = new ArrayList<iProtocol>();

    /**
     * Start plugin and collect the registered protocols
     * @param ph plugin holder
     * @throws Exception raised on failure
     */
	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		iProtocolArray.clear();
		// The list is built only here. If no protocol is registered it stays empty, every dispatch
		// does nothing, and DecodeDatum returns null.
		arrayofObjects = 
				pluginHolder.GetObjByInterfaceEx("iProtocol", "Protocol Holder" );
		if (arrayofObjects.isEmpty()) {
			return;
		}
            iProtocol m_obj;
		for( Object obj : arrayofObjects) {
                m_obj = (iProtocol) obj;
                iProtocolArray.add( m_obj );
		}
	}

	@Override
	public int getPriority() {
		return 15;
	}
	
    /**
     * Process error by the protocol the request belongs to
     * @param Message message
     * @param m_Request request
     * @param Context protocol context
     * @return true if a protocol processed the error
     */
    @Override
	public boolean ProcesError( String Message, Request m_Request, String Context ) {
		boolean messageProcessed = false;
		// Only the first protocol that claims the request is used, so when several protocols
		// match, list order decides which one.
		for ( iProtocol protocol:iProtocolArray ) {
		   	if( protocol.CheckBelonging( m_Request ) ) {
		   		protocol.ProcessError( Message, m_Request, Context );
		   		messageProcessed = true;
		   		break;
		   	}
		}
    	return messageProcessed;
	}

    /**
     * Process response by the protocol the request belongs to
     * @param Message message
     * @param m_Request request
     * @param Context protocol context
     * @param state request state
     * @return always false
     */
    @Override
	public boolean ProcesResponse( String Message, Request m_Request, String Context, StateHolder state ) {
		boolean status = false;
            // Dispatches to the first matching protocol, but the result is always false whether or
            // not one matched.
            for (iProtocol m_obj : iProtocolArray) {
                if( m_obj.CheckBelonging( m_Request ) ) {
                    m_obj.ProcessResponse( Message, m_Request, Context, state );
                    break;
                }
            }
        return status;
	}

    /**
     * Decode incoming data by the first protocol it belongs to
     * @param m_ProcINState procIN state
     * @return Request object, or null if no protocol matches
     */
    @Override
	public Request DecodeDatum( ProcessIN.ProcINHolder m_ProcINState ) {
		Request s_Request = null;
		
		for( iProtocol obj : iProtocolArray ) {
		   	// Decoding is matched on the queued item. DecodeDatumAdd matches on the state instead.
		   	if( obj.CheckBelongOfDecodeDatum( m_ProcINState ) ) {
		   		s_Request = obj.DecodeDatum( m_ProcINState );
		    	break;
		   	}
		}
		
		return s_Request;
	}
	
    @Override
	public void DecodeDatumAdd( StateHolder state ) {
		for( iProtocol protocol : iProtocolArray ) {
		   	if( protocol.CheckBelongOfDecodeDatum( state ) ) {
		   		protocol.DecodeDatumAdd( state );
		    	break;
		   	}
		}
	}
	
	/**
	 * Send journal
	 * @param Context context
	 * @param Data data
	 * @param m_Request request
	 */
	@Override
	public void SendJournal( String Context, byte[] Data, Request m_Request ) {
		for( iProtocol m_obj : iProtocolArray) {
		   	if( m_obj.CheckBelonging( m_Request ) ) {
		   		m_obj.SendJournal( Context, Data );
		    	break;
		   	}
		}
	}

	@Override
	public String getShortName() {
		return "ProtocolHolder";
	}
}
