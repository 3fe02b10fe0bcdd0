/*
 * Pairs a connection identifier with either a blocking Socket or a NIO SelectionKey.
 */
package Main.Classes;

import java.net.Socket;
import java.nio.channels.SelectionKey;

public class SingleCommunicationContext {

	String m_ID;
	Socket m_client;
	SelectionKey m_SelectionKey;
	
	public SingleCommunicationContext( String strID, Socket client ) {
		m_ID = strID;
		m_client = client;
	}
	
	/**
	 * Leaves the socket null and prints each new context.
	 */
	public SingleCommunicationContext( String strID, SelectionKey sk ) {		
		System.out.println("added new context "+ strID +" --> "+ sk );
		m_ID = strID;
		m_SelectionKey = sk;
		m_client = null;
	}
}
