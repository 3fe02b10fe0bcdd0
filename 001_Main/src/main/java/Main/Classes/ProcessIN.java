/*
 * Queues incoming byte blocks per connection context and hands them to a pool of two worker
 * threads, which match each block to a state engine and feed it into a state holder. The shared
 * ProcInArray list is both the queue and the monitor that workers wait on and are notified
 * through, and a Swing timer re-notifies every 500 ms while items remain. Start must run before
 * putInProcIN or delete, because those lock on the list that Start creates. Blocks that find no
 * free state are requeued up to 100 times, and the undecoded tail of a block is queued again as a
 * new entry.
 */
package Main.Classes;

import Main.Classes.Util.StateHolder;
import Main.Classes.Util.StateHolderContext;
import Main.Interfaces.iCommonStateEngine;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iProcessIN;
import Main.Interfaces.iStateManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.swing.Timer;

import org.apache.log4j.Logger;

public class ProcessIN extends BasePlugin implements iProcessIN {
	
	private static final Logger Log4 = Logger.getLogger(ProcessIN.class);
	private int nThreads;
	private PoolWorker[] threads = null;
	/**
	 * Every read, write, wait and notify on the queue synchronizes on this same list.
	 */
	LinkedList<ProcINHolder> ProcInArray = null;
	/**
	 * Fetched on the first processed item and cleared by Stop, so each Start looks it up again.
	 */
	iStateManager m_stateManager = null;
	/**
	 * Raised by Stop so that workers leave their loops and processIncomingData drops any item it
	 * is handed.
	 */
	boolean deletingThreads = false;
	
	/**
	 * Kept in ascending priority order; processIncomingData asks the engines in this order and the
	 * first match wins.
	 */
	ArrayList<iCommonStateEngine> stateEngineHolder = new ArrayList<iCommonStateEngine>();
	
	private void fillStateEngineList() {
		ArrayList<Object> arr = 
				pluginHolder.GetObjByInterfaceEx("iCommonStateEngine", getShortName());
		stateEngineHolder.clear();
		if (!arr.isEmpty()) {
			for (Object stateEngineFromHolder:arr) {
                iCommonStateEngine cSE = (iCommonStateEngine) stateEngineFromHolder;
                stateEngineHolder.add(cSE);
                if (Log4.isDebugEnabled()) Log4.debug("Loading State Engine " + ((BasePlugin)cSE).getShortName() );
			}
		}
		// order state engines by ascending priority
		boolean sorted = false;
		// Bubble sort: priorities 20,10,15 become 10,20,15 and then 10,15,20 in the first pass,
		// and a second pass with no swaps ends the loop. Equal priorities are never swapped, so
		// they keep the order the plugin holder returned.
		while (!sorted) {
			sorted = true;
			for( int i = 0; i < stateEngineHolder.size()-1; i++) {
				if (((BasePlugin)stateEngineHolder.get(i)).getPriority() > 
					((BasePlugin)stateEngineHolder.get(i+1)).getPriority()) {
					iCommonStateEngine forSwap = stateEngineHolder.get(i);
					stateEngineHolder.set(i, stateEngineHolder.get(i+1));
					stateEngineHolder.set(i+1, forSwap);
					sorted = false;
				}
			}
		}
	}
	

	Timer timer = null;
	
	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		// Started is set before the workers run, because their wait loop only blocks while the
		// plugin is started.
		setStarted(true);
		nThreads = 2;
		fillStateEngineList();
		// Reused if already present, so items still queued when Stop ran are processed after a
		// restart.
		if (ProcInArray == null) {
			ProcInArray = new LinkedList<>();
		}
		// Stop nulls the array, so a restart after Stop creates fresh workers.
		if (threads == null) {
			threads = new PoolWorker[nThreads];
			for (int i = 0; i < nThreads; i++) {
				threads[i] = new PoolWorker();
				threads[i].start();
			}
		}
		// Stopping the old timer keeps a single timer ticking across repeated Start calls.
		if (timer != null) {
			timer.stop();
		}
		timer = new Timer(500, StateProcessing );
		timer.start();
	}

	/**
	 * Runs on the Swing event thread and wakes one worker. It also picks up requeued items, which
	 * processIncomingData adds back without calling notify.
	 */
	ActionListener StateProcessing = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			synchronized (ProcInArray) {
				if (ProcInArray.size() > 0) 
					ProcInArray.notify();
			}
		}
	};

	@Override
	public void Stop() {
		if(timer != null) {
			timer.stop();
			timer = null;
		}
		// Raising the flag and pausing 100 ms first gives the workers time to leave their loops
		// before each one is stopped.
		deletingThreads = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			;
		}
		// PoolWorker.Stop locks the same list again, which is allowed because Java monitors are
		// reentrant for the owning thread.
		synchronized (ProcInArray) {
			if (threads != null) {
				for (int i = 0; i < nThreads; i++) {
					threads[i].Stop();
		                        try {
		                            Thread.sleep(10);
		                        } catch (InterruptedException e1) {
		                        	;
		                        }
					threads[i] = null;
				}
				threads = null;
			}
		}
		m_stateManager = null;
		deletingThreads = false;
		super.Stop();
	}

    private class PoolWorker extends Thread {
        @Override
        public void run() {
        	ProcINHolder piH = null;
        	p_this = this;
        	// Exits once Stop raises the pool-wide flag or this worker's own flag.
        	while (!deletingThreads && !stopped) {
        		synchronized (ProcInArray) {
        			// Waits in 100 ms slices so the flags are rechecked even when no notify
        			// arrives.
        			while ( ProcInArray.isEmpty() && !deletingThreads && isStarted() ) {
		                try {
		                    ProcInArray.wait(100);
		                } catch (InterruptedException ignored) {
		                	if (!isStarted()) break;
		                }
                        if (deletingThreads || stopped) {
                       		return;
                        }
        			}
        			try {
        				// The queue can still be empty when the wait ended because the plugin
        				// stopped or the thread was interrupted. In that case piH becomes null and
        				// processIncomingData returns at once.
        				piH = ProcInArray.removeFirst();
        			}
    		    	catch (NoSuchElementException e) {
        				piH = null;
        			}
        		}

                try {
                    processIncomingData(piH);
                } catch (RuntimeException e) {
                    Log4.error("Processing error during work with incoming data", e);
                }
                	
        	}
        }
        
        private PoolWorker p_this = null;
        /**
         * Volatile because the stopping thread writes it while the worker reads it.
         */
        private volatile boolean stopped = false;

        public void Stop()
        {
            // Sets the flag, wakes every waiter and interrupts the worker. Thread.sleep is static,
            // so both 1 ms pauses are taken by the calling thread.
            stopped = true;
            try {
        		synchronized (ProcInArray) {
                    ProcInArray.notifyAll();
        			}
		            p_this.sleep(1);
		            p_this.interrupt();
		            p_this.sleep(1);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public int putInProcIN( String strID, byte[] Data ) {
    	synchronized (ProcInArray) {
    		ProcInArray.add( new ProcINHolder( strID, Data ) );
    		ProcInArray.notify();
    	}
    	
    	return (Data==null)? 0: Data.length;
    }

    public class ProcINHolder {

    	String m_CommContextName;
        byte[] m_Data;
        /**
         * Counts how often the item was requeued because no state was free.
         */
        int inputProtectionCounter;
        final int maxProtectionCounter = 100; 
    	
    	public String getContextName() {
    		return m_CommContextName;
    	}
    	
    	public byte[] getData() {
    		return m_Data;
    	}
    	
    	public ProcINHolder( String CommContextName, byte[] Data ) {
    		m_CommContextName = CommContextName;
    		m_Data = Data;
    		inputProtectionCounter = 0;
    	}
    	
    	public boolean incrementProtectionCounter() {
    		// Calls 1 through 100 return false and call 101 returns true, so an item is requeued
    		// at most 100 times.
    		if( ++inputProtectionCounter > maxProtectionCounter ) return true;
    		return false;
    	}
    }
    
	@Override
	public int getPriority() {
		return 15;
	}
	
    @Override
	public String getShortName() {
		return "ProcessIN";
	}

    public void delete( String strID ) {
    	synchronized ( ProcInArray ) {
    		// Scans the whole queue and removes every entry for the context.
    		for (Iterator<ProcINHolder> it = ProcInArray.iterator(); it.hasNext(); ) {
    			ProcINHolder h = it.next();
    			// Only items queued for exactly this context are dropped.
    			if ( h.m_CommContextName.equals( strID ) ) {
    				it.remove();
    			}
    		}
    	}
    }
    
    void processIncomingData( ProcINHolder procInHolder) {
    	
    	if (procInHolder == null) return;
    	if (deletingThreads) return;

    	// Looked up lazily because the state manager plugin may not exist yet when Start runs.
    	if (m_stateManager == null) {		
            m_stateManager = (iStateManager) pluginHolder.GetFirstObjByInterface("iStateManager", getShortName());
    	}

    	iCommonStateEngine foundStateEngine = null;
    	for (iCommonStateEngine se:stateEngineHolder) {
    		if (Log4.isDebugEnabled()) Log4.debug("Recognizing incoming data: " + ((BasePlugin)se).getShortName());
    		if (se.RecognizeData(procInHolder)) {
    			if (Log4.isDebugEnabled()) Log4.debug("Recognized by " + ((BasePlugin)se).getShortName());
    			foundStateEngine = se;
    			break;
    		}
    	}
    	
    	if (foundStateEngine == null) {
    		Log4.warn("Request was not recognized by all protocols. Wrong incoming data or bad configuation");
    		return;
    	}

        // Lookup key: the queue's context name plus the engine-specific routing information.
        StateHolderContext shContext = new StateHolderContext(procInHolder.getContextName(), 
        		foundStateEngine.getProtocolRelatedRoutingInformation(procInHolder), null );
 
        StateHolder state = m_stateManager.findAppropriateState( shContext );
        
        if (state == null) {
            // no free state yet: requeue the data until the protection counter runs out
            synchronized ( ProcInArray ) {
            	// Checked under the queue lock because workers modify the list concurrently.
            	if ( procInHolder.incrementProtectionCounter() ) {
            		Log4.warn("Incoming data not processed, because previous state not released for "  +procInHolder.getContextName());
            		return;
            	}
                ProcInArray.add(procInHolder);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {;}
            return;
        }
        
        state.SetBusyFlag();
        if (Log4.isDebugEnabled()) Log4.debug("Inserting data to State Holder for " + shContext.getContextName());
        getStat().AddStat("Incoming transactions", 1L);

    	if (procInHolder.getData() == null) {
    		// client notified of disconnection
    		if (Log4.isDebugEnabled()) Log4.debug("ProcIn - process incoming data - client disconnecting: "+ shContext.getContextName()); 
            // For a disconnection the decode result is ignored, and the state is marked updated
            // and freed.
            foundStateEngine.DecodeIncomingData(procInHolder, state);
            state.setStatusFlag(iStateManager.ProcessingTypes.Updated);
            state.setBusyToFree();
    		return;
    	}

    	// Decoded is the number of bytes consumed. A value of 0 means the block was malformed, and
    	// the state is then removed.
    	int decoded = foundStateEngine.DecodeIncomingData(procInHolder, state);
        if( decoded == 0)	{
        	// now request recognized, but is not well formed
            Log4.warn("Request, recognized by State Engine, but decoded incorrectly. Please check system configuration. Client " + shContext.getContextName());
            m_stateManager.RemoveFromStateArray(state);
        }
        else {
        	// Example: with a length of 120 and 80 decoded, the state is handed on, and bytes 80
        	// to 119 (40 bytes) are queued at the tail under the same context. When decoded equals
        	// the length, nothing is requeued.
        	int length = procInHolder.getData().length;
        	if (decoded <= length) {
        		// if request is decoded successfully, then push it for further processing 
                state.setStateEngine(foundStateEngine);
                state.setStatusFlag(iStateManager.ProcessingTypes.Updated);
                state.setBusyToFree();
                m_stateManager.WorkOut();
                if (Log4.isDebugEnabled()) Log4.debug(
                		String.format("Message from client %s placed into State Array for further processing", shContext.getContextName()));
        	
                // if only part of data was decoded, create new ProcIN Holder for further processing
                if (decoded < length) {
                	byte[] newByte = Arrays.copyOfRange(procInHolder.getData(), decoded, length);
                	if (putInProcIN(procInHolder.getContextName(), newByte) == 0)
                		Log4.warn("Cannot put partial or remaining message for processing in ProcIn ("+newByte.length+")");
                }        	
        	}
        }

    }
    
}
