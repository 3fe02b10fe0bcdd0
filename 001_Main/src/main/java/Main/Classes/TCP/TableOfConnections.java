package Main.Classes.TCP;

import Main.Classes.CommonServices;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Keeps the table of all active connections. Low level structure
 * Responsible for all table operations and check concurrency
 * 
 *
 */
public class TableOfConnections extends CommonServices {

	private static final Logger Log4 = Logger.getLogger(TableOfConnections.class);
	/**
	 * Access is guarded by synchronized methods, the ReentrantLock and a synchronized map. All are
	 * reentrant, so cleanUp can call delete while holding them.
	 */
	private Map<String, iSingleConnection> allConnections = Collections.synchronizedMap(new TreeMap<String, iSingleConnection>());
	ReentrantLock lock = new ReentrantLock();

	private static TableOfConnections singletonOfThis = null; 
	
	/**
	 * Singleton - returns the same instance no metter how many objects were
	 * created before. 
	 * 
	 * @return
	 */
	public static TableOfConnections get() {
		// Created on the first call.
		if (singletonOfThis == null)
			singletonOfThis = new TableOfConnections();
		return singletonOfThis;
	}
	
	/**
	 * Constructor
	 */
	private TableOfConnections() {
	}

	/**
	 * Get conext by name. Since it synchronized map it is safe to use. 
	 * @param nm - context name
	 * @return connection manager or null if not found
	 */
	public synchronized iSingleConnection get(String nm) {
		lock.lock();
		try {
			// Null when no connection has this name.
			return allConnections.get(nm);
		} catch (Exception e) {
			Log4.error("Exception cought and supressed in TableOfConnections-get", e);
		} finally {
			lock.unlock();
		}

		return null;
	}

	/**
	 * Adds new connection manager object to the table
	 * @param nm - connection name
	 * @param conn - connection manager object
	 * @return true if added and false if not added for some reason
	 */
	public synchronized boolean add(String nm, iSingleConnection conn) {
		lock.lock();
		try {
			// A duplicate name keeps the existing connection and returns false.
			if (allConnections.containsKey(nm)) {
				return false;
			}

			allConnections.put(nm, conn);
		} catch (Exception e) {
			Log4.debug("Exception cought and supressed in TableOfConnections-add: " + e.toString());
			return false;
		} finally {
			lock.unlock();
		}

		return true;
	}
	
	/**
	 * Deletes connection manager objects with the specified name.
	 * @param nm - name of the connection manager
	 */
	public synchronized void delete(String nm) {
		lock.lock();
		try {
			allConnections.remove(nm);
		} catch (Exception e) {
			Log4.debug("Exception cought and supressed in TableOfConnections-delete: " + e.toString());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Clenup table
	 */
	public synchronized void cleanUp() {
		
		lock.lock();
		
		try {
			// iterate over a copy since entries are removed inside the loop
			Set<String> setOfConnections = new TreeSet<String>(allConnections.keySet());
			for (String s:setOfConnections) {

				iSingleConnection is = allConnections.get(s);
				// close() already removes the entry through the server's table, so the following
				// delete is normally a no-op.
				is.close();
				delete(s);
			}
		}catch(ConcurrentModificationException ce) {

		}
		catch (Exception e) {
			Log4.debug("Exception cought and supressed in TableOfConnections-clean-up: " + e.toString());
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Cleanup connections that have been idle for more than specified 'expTime'
	 * 
	 * @param expTime in seconds. 0 - value means that connections should never expire
	 */
	public synchronized void staleCleanUp(int expTime) {
		// Seconds. 0 means connections never expire.
		if (expTime == 0 )
			return ;

		lock.lock();
		try {

			// iterate over a copy since entries are removed inside the loop
			Set<String> setOfConnections = new TreeSet<String>(allConnections.keySet());
			for (String s:setOfConnections) {

				iSingleConnection is = allConnections.get(s);
				// checkStale measures time since the connection's last read or write.
				if (is.checkStale(expTime)) {
					Log4.info("Cleaning of stale connection: " + s);
					is.close();
					delete(s);
				}
			}
		} catch (ConcurrentModificationException ce) {

		} catch (Exception e) {
			Log4.debug("Exception cought and supressed in TableOfConnections-staleCleanUp: " + e.toString());
		} finally {
			lock.unlock();
		}

	}
}
