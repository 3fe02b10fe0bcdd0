package Main.Classes.OperationManagement;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 *  Keeps status information of all particular user operations.
 *
 */

public class OperationRegistry{
	
	/**
	 * Stores references to operations
	 */
	private HashMap<Long,OperationStatus> operationsStatus = new HashMap<Long,OperationStatus>();
	
	/**
	 * Inserts reference to operation status into teh registry. #operationStatus# should have assigned oeration ID.
	 * @param operationStatus reference to operation status
	 * @return operationStatus parameter, or null if operationStatus is null
	 */	
	public OperationStatus insert(OperationStatus operationStatus) {
		// A null status is returned as null and nothing is stored.
		if(operationStatus==null) return null;
		
		// The id must be set first, as OperationManager.addOperation does. A status without an id
		// is returned but never stored, so getOperation cannot find it. A second status with the
		// same id replaces the first.
		Long id = operationStatus.getOperationId();
		
		if(id==null) return operationStatus;
		
		//insert OS
		operationsStatus.put(id, operationStatus);
		return operationStatus;
	}
	
	/**
	 * Retrieves operation status. If there is no a status it will return a null.
	 * @param operationId - operation id 
	 * @return null or operation status reference
	 */	
	public OperationStatus getOperation(long operationId) {
		// The long is boxed to Long to match the map keys.
		return operationsStatus.get(operationId);
	}
	
	/**
	 * Removes particular operation status. Silently does nothing if does not find the specified operation status.
	 * @param operationId
	 */
	
	public void remove(long operationId) {
		operationsStatus.remove(operationId);
	}

	
	/**
	 * Removes all the statuses from the registry.
	 */	
	public void clearAll() {
		if(operationsStatus==null) return;
		
		operationsStatus.clear();		
	}

	/**
	 * Return list of operation statuses.
	 * @return list of operation statuses
	 */
	public List<OperationStatus> getAll() {
		if(operationsStatus==null) return null;
		Set<Long> ids = operationsStatus.keySet();
		if(ids==null) return null;
		
		List<OperationStatus> result = new LinkedList<OperationStatus>();
		
		// Returns a fresh list in HashMap iteration order, not insertion order. Later registry
		// changes do not affect it.
		for(Long opid:ids){
			result.add(operationsStatus.get(opid));
		}
		
		return result;
		
	}

}
