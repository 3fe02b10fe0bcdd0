package Main.Classes.OperationManagement;

import java.util.HashMap;
import java.util.List;

/**
 * Manages with teh operations. Singleton.
 * 
 * 
 */

public class OperationManager {

	/**
	 * generates unique id
	 */
	static private int curID;
	/**
	 * Counter runs 0..9999 and then wraps to 0, so it always fits in the four low decimal digits
	 * that getId reserves. It is only reached through the synchronized getId.
	 */
	private static int incID() {
		if(curID>=10000) {
			curID = 0;
		}
		return curID++;
	}
	
	/**
	 * We're using it from different threads!!!
	 * @return next operation ID
	 */
	public static synchronized long getId() {
		// Example: at 1000 ms with counter 7 the id is 1000*10000+7 = 10000007. Ids stay distinct
		// while fewer than 10000 are drawn in one millisecond. Current epoch millis times 10000
		// still fits in a long.
		return System.currentTimeMillis()*10000L+incID();
	}
	
	/**
	 * Singleton
	 */
	private static OperationManager instance = null;
	
	/**
	 * User2operations: user id->operations registry
	 */
	private HashMap<Integer,OperationRegistry> operations = null;
	
	/**
	 * Links operation id with threads used by operation
	 */
	private HashMap<Long,OperationThread> opId2thread = null;
	
	
	private OperationManager() {
		super();
		//create hashmap
		operations = new HashMap<Integer,OperationRegistry>();
		opId2thread = new HashMap<Long,OperationThread>();
	}
	
	/**
	 * Get the single instance of Operation Manager.
	 */
	public static synchronized OperationManager getInstance() {
		// Synchronized, so concurrent first calls still create only one instance.
		if(instance==null) instance = new OperationManager();
		return instance;
	}
	
	/**
	 * Adds new operation and sets its operation id. To sign the operation belongs to some particular user you have to specify user id.
	 * @param userId - user id which operation belong too
	 * @param operationStatus - operation status representation
	 * @return - operation status inserted into the registry
	 */
	public synchronized OperationStatus addOperation(int userId,OperationStatus operationStatus) {
		//get users registry
		OperationRegistry operationRegistry = operations.get(userId);
		// A user's registry is created on that user's first operation.
		if(operationRegistry==null) {
			//registry not found, create new one
			operationRegistry = new OperationRegistry();
			operations.put(userId,operationRegistry);			
		}
		//get id
		Long id = getId();
		//assign new id
		operationStatus.setOperationId(id);
		//insert registry
		return operationRegistry.insert(operationStatus);
	}

	/**
	 * Return the status of an operation. Null it the operation is not found. 
	 * @param userId
	 * @param operationId
	 * @return status representation
	 */	
	public synchronized OperationStatus getOperationStatus(int userId,long operationId) {
		//get user registry
		OperationRegistry operationRegistry = operations.get(userId);
		if(operationRegistry==null) return null;
		
		// Null when the user has no registry or the id is not in it.
		return operationRegistry.getOperation(operationId);
	}
	
	
/**
 * Removes operation status from the list. In nothing is removes silently do nothing.
 * @param userId
 * @param operationId
 */	
	public synchronized void removeOperationStatus(int userId,long operationId) {
		//get user registry
		OperationRegistry operationRegistry = operations.get(userId);
		// An unknown user or id is ignored.
		if(operationRegistry==null) return;  
		
		operationRegistry.remove(operationId);
		
	}

	/**
	 * Remove all user operations at once. Removes all user status information from the list.
	 * @param userId
	 */
	public synchronized void removeAllUserOperationStatus(int userId) {
		//get user registry
		OperationRegistry operationRegistry = operations.get(userId);
		if(operationRegistry==null) return;  
		
		// Drops the whole registry. Other holders of that registry keep its contents.
		operations.remove(userId);
		
	}
	/**
	 * Removes all the statuses for all users.
	 */
	public synchronized void clearAll() {
		// Each registry is emptied before the map is cleared, so code still holding a registry
		// reference sees it empty.
		for(int id:operations.keySet()){
			OperationRegistry op =  operations.get(id);			
			if(op!=null) {
				op.clearAll();
			}
		}
		operations.clear();		
	}

	/**
	 * Adds an image of the thread which is doing operation. We need such an image in order to be able to cancel it. It is better that operation puts itself to operation manager records but
	 * there is no point to add operationThread parameters to the constructor of OperationStatus - it works in different directions. 
	 * @param operationId
	 * @param operationThread
	 */	
	public synchronized void putThread(Long operationId,OperationThread operationThread) {
		if(opId2thread==null) {
			opId2thread = new HashMap<Long, OperationThread>();
		}
		opId2thread.put(operationId, operationThread);
	}
	
	
	/**
	 * Provides list of status classes related to specific user.
	 * @param userId
	 * @return
	 */
	public synchronized List<OperationStatus> getAllOperationsForUser(int userId) {
		//get user registry
		OperationRegistry operationRegistry = operations.get(userId);
		// Null rather than an empty list when the user has no registry.
		if(operationRegistry==null) return null;
		return operationRegistry.getAll();
	}	
	
	/**
	 * Aborts a thread for specific operatoin
	 * @param userid
	 * @param operationId
	 */
	public synchronized void abortThread(int userid, Long operationId) {
		// Precondition: a thread must have been registered for this id through putThread. The
		// entry is removed once abort has been called.
		opId2thread.get(operationId).abort(); //should be long object, not int
		opId2thread.remove(operationId);
	}

}
