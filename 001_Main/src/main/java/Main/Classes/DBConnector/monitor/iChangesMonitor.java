package Main.Classes.DBConnector.monitor;

/**
 * Tracks a revision string per table id, so callers can detect a change by comparing revisions.
 */
public interface iChangesMonitor {

	/**
	 * Get revision of table
	 * @param id ID of the table
	 * @return string that represents an revision
	 */
	public String getRevision(String id);
	
	/**
	 * Declare that table was changed
	 * @param id ID of the table
	 * @return string that represents an revision
	 */
	public String revise(String id);
	
	/**
	 * Clear monitor
	 */
	public void clear();
	
}
