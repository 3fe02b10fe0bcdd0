/*
 * Works on incoming data held in a ProcessIN.ProcINHolder and on a StateHolder: recognition,
 * routing information, decoding into the state, and processing it.
 */
package Main.Interfaces;

import Main.Classes.ProcessIN;
import Main.Classes.Util.StateHolder;

public interface iCommonStateEngine {
	
	boolean RecognizeData(ProcessIN.ProcINHolder inHolder);

	String getProtocolRelatedRoutingInformation(ProcessIN.ProcINHolder inHolder);

	int DecodeIncomingData(ProcessIN.ProcINHolder inHolder, StateHolder sh);

	boolean ProcessData(StateHolder sh);

}
