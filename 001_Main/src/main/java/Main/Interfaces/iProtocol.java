/*
 * Declares a protocol handler: it tests whether a Request or decode holder belongs to it, decodes
 * ProcessIN holder data into a Request, and handles responses, errors and journal bytes.
 */
package Main.Interfaces;

import Main.Classes.ProcessIN;
import Main.Classes.Util.StateHolder;

import Protocols.HypISO.Request;

public interface iProtocol
{
	public boolean CheckBelonging(Request req);
	public boolean CheckBelongOfDecodeDatum(ProcessIN.ProcINHolder h);
	public boolean CheckBelongOfDecodeDatum(StateHolder h);
	public Request DecodeDatum(ProcessIN.ProcINHolder h);
	public void DecodeDatumAdd(StateHolder h);
	public void ProcessResponse(String srcCommContext, Request reqhyp, String additional, StateHolder sh);
	public void ProcessError(String ErrorMessage, Request req, String errorContext);
	public void SendJournal(String reqId, byte[] ar);
}
