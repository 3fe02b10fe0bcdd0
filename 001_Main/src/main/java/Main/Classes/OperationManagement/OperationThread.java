package Main.Classes.OperationManagement;

/**
 * Represents thread which do some funny job like scanning and something else.
 * Additionally if does some status cancellation interface.
 * 
 */

public abstract class OperationThread extends Thread {

	/**
	 * 
	 * @param operationStatus - status which needs to be updated.
	 */
	public OperationThread(OperationStatus operationStatus) {
	}

	
	/**
	 * Abort thread. Accept all the messages and clear states when abort is catched.
	 */
	public abstract void abort();
	
	
}
