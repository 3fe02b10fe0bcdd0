package Main.Classes.OperationManagement;

/**
 * Extends OperationStatus and used when main operation is a operation which consists of other operations.
 * Main operation don't need to have progress - it has to show state of the third operations.
 * Other operation always has messages and progress (porcent ...)
 * 
 */

public class OperationMainStatus extends OperationStatus {
	/**
	 * Name of operation
	 */
	protected String operationName = null;

	public OperationMainStatus() {
	}

	/**
	 * Returns null unless a subclass assigns the protected operationName field.
	 */
	public String getOperationName() {
		return operationName;
	}
}
