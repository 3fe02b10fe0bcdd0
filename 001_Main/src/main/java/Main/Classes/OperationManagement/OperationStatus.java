package Main.Classes.OperationManagement;

import Main.Classes.Util.TranslatableMessageArray;

/**
 * Operation abstract class.
 * 
 * Keeps information about current status of a long running background operation. Operation is generally represented by a thread.
 * 
 */
public abstract class OperationStatus{
	/**
	 * A new status starts as finished until a subclass changes the protected status field.
	 */
	public enum Status{
		run, 		//running
		aborted,	//operation was aborted 
		finished 	//finished
	}
	/**
	 * Operation status.
	 */
	protected Status status = OperationStatus.Status.finished;
	/**
	 * Unique identifier of the operation
	 */
	protected Long operationId = null;
	/**
	 * Operation messages
	 */
	protected TranslatableMessageArray messages = null;
	/**
	 * Total operation value. For example if scaning is in progress is number of bytes that should be scan.
	 */
	protected int totalValue = 0;
	/**
	 * Current operation progress value. For example if scaning is in progress is number of bytes that was scanned.
	 */
	protected int currentValue = 0;
	
	/**
	 * Constructor
	 */
	public OperationStatus() {
	}
	
	/**
	 * Get operation status
	 * @return
	 */
	public Status getStatus() {
		return status;
	}
	
	/**
	 * Get operation ID
	 * @return
	 */
	public Long getOperationId() {
		// Null until OperationManager.addOperation assigns an id.
		return operationId;
	}
	
	/**
	 * Get operation messages
	 * @return
	 */
	public TranslatableMessageArray getMessages() {
		return messages;
	}
	
	/**
	 * Total operation progress axis value.
	 * @return
	 */
	public int getTotalValue() {
		return totalValue;
	}
	
	/**
	 * Current value on progress axis 
	 * @return
	 */
	public int getCurrentValue() {
		// Progress is currentValue/totalValue, for example 250 of 1000 is 25%. totalValue defaults
		// to 0, so a percentage needs a zero check.
		return currentValue;
	}
	
	/**
	 * Sets new operation Id. For internal mechanisms only. 
	 * @param id - new operation id
	 */
	void setOperationId(Long id) {
		// Package-private so only classes in this package, such as OperationManager, assign ids.
		// The id becomes the registry key.
		this.operationId = id;
	}
}
