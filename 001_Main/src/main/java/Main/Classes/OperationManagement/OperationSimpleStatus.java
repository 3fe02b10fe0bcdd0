package Main.Classes.OperationManagement;

/**
 * Extends OperationStatus and shows some simple operation - has progress and message.
 * 
 *
 */

public abstract class OperationSimpleStatus extends OperationStatus {
	/**
	 * Operation message
	 */
	protected String htmlMessage = null;
	
	
	public OperationSimpleStatus() {
	}
	
	/**
	 * HTML message
	 * @return html message or null
	 */
	public String getHTMLMessage() {
		// May be null. It is filled only through the protected field by subclasses.
		return htmlMessage;
	}
	
}
