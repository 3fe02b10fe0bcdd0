package Main.Interfaces;

import Main.Classes.ProcessIN;
import Main.Classes.Util.StateHolder;

import Protocols.HypISO.Request;

/*the class should implement all necessary protocols and parameters for them
 * 
 */
public interface iProtocolHolder {
	public boolean ProcesResponse(String srcCommContext, Request req, String nmea,
			StateHolder st);
	
	public boolean ProcesError(String msg,Request req, String sCommCont);
	
	public void SendJournal(String reqId, byte[] msg, Request req);
	public Request DecodeDatum(ProcessIN.ProcINHolder h);
	public void DecodeDatumAdd(StateHolder h);
}
