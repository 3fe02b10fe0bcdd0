/*
 * Declares operations over a set of StateHolder entries, inheriting the iStateConstants sentinels.
 * Entries are looked up by StateHolderContext or by communication context string, and can be
 * removed one at a time or all at once. There are also a WorkOut pass, marking every entry with an
 * error, and a diagnostic string.
 */
package Main.Interfaces;

import Main.Classes.Util.StateHolder;
import Main.Classes.Util.StateHolderContext;

/*Interface for work with environment*/
public interface iStateManager extends iStateConstants{

	public StateHolder findAppropriateState(StateHolderContext searchContext);
	
	public void RemoveAllFromStateArray();
	
	public void RemoveFromStateArray(StateHolder sh);
	
	public StateHolder GetStateHolderByContextID(StateHolderContext shc);
	
	public void WorkOut();
	
	public boolean HasIt(StateHolderContext shc);
	
	public boolean HasSuchCommContext(String commContext);
	
	public boolean AnyOfIt(StateHolderContext shc);
	
	public void SetAllError(String error);
	
	public StateHolder find(StateHolderContext shx);
	
	public String toDiagnosticString();
	
	/**
	 * The three outcomes a state can be given, kept inside this interface so implementers share
	 * one type.
	 */
	public enum ProcessingTypes {Updated, OutOfTime,None} ;
}
