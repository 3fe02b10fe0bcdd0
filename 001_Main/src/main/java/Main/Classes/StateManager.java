package Main.Classes;

import Main.Classes.Util.StateHolder;
import Main.Classes.Util.StateHolderContext;
import Main.Interfaces.iCommonStateEngine;
import Main.Interfaces.iParam;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iStateManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Timer;

import org.apache.log4j.Logger;

public class StateManager extends BasePlugin implements iStateManager{

	private static final Logger Log4 = Logger.getLogger(StateManager.class);
	
	static final String STATE_ARRAY_INI_SECTION = "statearrayparameters";

	static final String MAX_STATE_ARRAY_SIZE_KEY = "MaxStateArraySize";
	static final int MAX_STATE_ARRAY_SIZE = 1000;
	static final String WORKERS = "workers";
	static final int maxWorkers = 2000;
	static final int minWorkers = 2;
	
    /**
     * Reentrant lock whose lock/unlock calls carry a call-site ID
     */
    private class ReentrantLockEx extends ReentrantLock{

		private static final long serialVersionUID = 1L;

        /**
         * Locks the instance
         * @param w call-site ID of this lock/unlock call (not used)
         */
        public void lock (int w){
        	super.lock();
        }
        
        public void unlock(int w){
        	super.unlock();
        }
    };

    
    private ReentrantLockEx stateArrayLock = new ReentrantLockEx();

	private int maxStateArraySize=0; 

	boolean m_bStopProcessingFlag = false; 

	final ArrayList<StateHolder> stateArray = new ArrayList<StateHolder>();
    
	// timer procedure waking up the workers while this.stateArray is not empty
	// timer is created in Start and stopped in Stop
	ActionListener StateProcessing = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			stateArrayLock.lock(1);
			int sz=0;
			try {
				sz=stateArray.size();
			} finally {
				stateArrayLock.unlock(2);
			}
			if(sz>0) {
				WorkOut();
			}
			
		}
	};

	// removes all elements from this.stateArray array
	@Override
	public void RemoveAllFromStateArray(){
		stateArrayLock.lock(3);
		try {
			stateArray.clear();
		} catch (Exception e) {
			Log4.error("Error happened when Manager removing all from state array",e);
		} finally {
			stateArrayLock.unlock(4);
		}
	}
	
	// removes one element from this.stateArray array
	@Override
	public void RemoveFromStateArray(StateHolder state){
		stateArrayLock.lock(5);
		try {
			stateArray.remove(state);
		} catch (Exception e) {
			Log4.error("Error happened when Manager removing an element from state array",e);
		} finally {
			stateArrayLock.unlock(6);
		}
	}

	Timer StateProcessingTimer=null;

	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		setStarted(true);
		
		iParam  Param = (iParam) pluginHolder.GetFirstObjByInterface("iParam", getShortName());
		
		maxStateArraySize = Param.getKeyIntValue(STATE_ARRAY_INI_SECTION, MAX_STATE_ARRAY_SIZE_KEY, MAX_STATE_ARRAY_SIZE);
		 
		int  i = Param.getKeyIntValue(STATE_ARRAY_INI_SECTION, WORKERS, minWorkers);
		if (i<minWorkers){
			Log4.warn(String.format("Parameter %s.%s incorrect, should be greater then %d. Set to %d.", STATE_ARRAY_INI_SECTION, WORKERS, minWorkers, minWorkers));
			i = minWorkers;
			i = minWorkers;
		} else if (i>maxWorkers){
			Log4.warn(String.format("Parameter %s.%s incorrect, should be less then %d. Set to %d.", STATE_ARRAY_INI_SECTION, WORKERS, maxWorkers, maxWorkers));
			i=maxWorkers;
		}
		if (maxStateArraySize<i){
			Log4.warn(String.format("Parameter %s.%s incorrect, should be bigger then %s. Workers reduced.", STATE_ARRAY_INI_SECTION, MAX_STATE_ARRAY_SIZE_KEY, WORKERS));
			i = maxStateArraySize;
		}
		
		InitThreads(i);
		
	
		if(StateProcessingTimer==null) {
			StateProcessingTimer = new Timer(100,StateProcessing);
			StateProcessingTimer.setRepeats(true);
			StateProcessingTimer.start();
		}		
		
		return ;
	}


	// returns the first not busy StateHolder matching the context, if found, else return null
	@Override
	public StateHolder GetStateHolderByContextID(StateHolderContext ContextID) {

		StateHolder res = null;

		stateArrayLock.lock(7);
		try {
			for (StateHolder h: stateArray){
				if (h.isBusy()){	
					continue;
				}	
				else {
					if ((h.getContext()).compare(ContextID)){
						res=h;
						break;
					}
				}
			}
		} finally {
			stateArrayLock.unlock(8);
		}
		return res;
	}

	@Override
	public int getPriority() {
		return 11;
	}

	// Returns the existing StateHolder for the context if it is not busy (null if busy),
	// otherwise creates and adds a new one (null if the array is full)
	@Override
	public StateHolder findAppropriateState(StateHolderContext strID){
		
		if(Log4.isTraceEnabled()) {
			Log4.trace("findAppropriateState "+strID.getContextName());
		}
		
		stateArrayLock.lock(9);
		
		try {
			// linear search	   	
			synchronized (stateArray) {

				StateHolder dh = find(strID);

				// previous StateHandler exists - return it if it is free
				if (dh != null){  
					if (!dh.isBusy()) {	
						return dh;
					} else {
						if(Log4.isTraceEnabled()) 
							Log4.debug("State "+strID.getContextName()+" found, but currently busy. Waiting");
						return null;
					}	
				}

				// no previous channel exists - create new one 
				if(stateArray.size()>=maxStateArraySize){
					Log4.info("State Array reached its maximum size. Waiting slots to free");  
					return null;
				}
				
				StateHolder m_StateHolder = new StateHolder(strID,true,this);			
				m_StateHolder.SetVar("State",-1);
				stateArray.add(m_StateHolder);
				if(Log4.isTraceEnabled()) 
					Log4.trace("New State holder created for "+strID.getContextName());
				return m_StateHolder;
			} 

		} catch (Exception e) {	
			Log4.error("Error adding message from channel "+strID.getContextName()+" was not added to State Array",e);
			return null;
		} finally {
			stateArrayLock.unlock(10);
		}
	}


	
	private boolean workOut = false; 

	/**
	 * The work-out event is used to start processing loop
	 * by changing condition of it 
	 */
	@Override
	final public void WorkOut(){
		synchronized (stateArray) {
			workOut = true;
			stateArray.notify(); 
		}
	}	
	
	int startingSlotID = 0;

	ArrayList<PoolWorker> threadList = new ArrayList<PoolWorker>();

	// starts the worker threads
	public void InitThreads(int numOfThreads) {

    	if (threadList.size() >= numOfThreads) return;  
        
    	for (int i=0; i<numOfThreads; i++) {
        	PoolWorker localThread = new PoolWorker();
        	localThread.setPriority(Thread.MIN_PRIORITY);
            localThread.start();
        	threadList.add(localThread);
        }
    }

    
    
    /**
     * This class belongs to thread pool
     */

    private  class PoolWorker extends Thread {
    
    
		/**
		 * Waits for work and then processes the state containers
		 * that are timed out or updated
		 */
		@Override
    	public void run() {
			
			Thread.currentThread().setName("StateManager worker "+this.getId()); 


			// worker is dependently sleeping until new process may be started with  
			// some state container those made busy   
			boolean dontCheckStartingPoint;  

			while (true){

				// ===== wait for new work & check out-of-time states =====

				try {

					synchronized (stateArray){
						while( isStarted() && !workOut){
							stateArray.wait(20);   
						}
					}

					workOut = false;

				} catch (InterruptedException e) {
					if(!isStarted()) return;
				}            


				workOut = false;

				if(!isStarted()) return;


				// ===== loop processing next container in the array =====

				dontCheckStartingPoint = true;  
				int checkedSlots = 0;

				while (true) {  

					StateHolder stateHolder = null;   
					boolean willDoProcessingOnThisStateHolder = false; 

					// receive state holder 
					stateArrayLock.lock(11);

					try {

						// leave this loop if array if empty
						if(stateArray.size()==0) break;  

						// receive next state container's index
						int slotID = getNextSlotID();

						if (dontCheckStartingPoint){
							startingSlotID = slotID;
							dontCheckStartingPoint = false;
						} else {
							if (startingSlotID >= stateArray.size()) startingSlotID = 0;
							if (slotID == startingSlotID || ++checkedSlots >= stateArray.size()) {
								// we have checked all slots - time to sleep
								break; 
							}
						}

						willDoProcessingOnThisStateHolder = false;
						stateHolder = stateArray.get(slotID);
						if(stateHolder!=null){
							if(!stateHolder.isBusy()){
								if(stateHolder.isTimedOut()) {
									stateHolder.SetBusyFlag();
									stateHolder.SetVar("State",4);
									stateHolder.setStatusFlag(ProcessingTypes.OutOfTime);
									willDoProcessingOnThisStateHolder = true; 
								} else if(stateHolder.getStatusFlag() == ProcessingTypes.Updated) {
									stateHolder.SetBusyFlag();
									stateHolder.setStatusFlag(ProcessingTypes.None);
									willDoProcessingOnThisStateHolder = true;
								} 
								//TODO: for objects in Updated state check for InvalidatePeriod field
							}
						}
					} finally {
						stateArrayLock.unlock(12);
					}

					// process this container's data
					if (willDoProcessingOnThisStateHolder) {
						WorkOut();
						try {
							iCommonStateEngine commStateEngine =  stateHolder.getStateEngine();
							if(commStateEngine!=null) {
								commStateEngine.ProcessData(stateHolder);
							} else {
								throw new Exception("State Engine is not set");
							} 
						} catch (Exception e) {
							StateHolderContext stateHolderContext = stateHolder.getContext();
							String contextName; 
							if( stateHolderContext != null ) {
								contextName = stateHolderContext.getContextName();
							} else {
								contextName = "<name is not set>";
							}
							Log4.error(String.format("Failure processing data for state %s", contextName), e);
						}
					}

				} // loop processing the container of states

			} // worker thread loop sleeping for work
			
		}

	    public void Stop(){
	    	synchronized (stateArray){
	    		stateArray.notifyAll();
	    	}
	    }
      
     }// worker thread class
    

	@Override
	public void Stop() {
		super.Stop();
		
		if(StateProcessingTimer!=null) {
			StateProcessingTimer.stop();
			StateProcessingTimer=null;
		}	
		this.started = false;
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}

			
		for (int i=0; i<threadList.size(); i++){
			threadList.get(i).Stop();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		threadList.clear();
		
		RemoveAllFromStateArray();
	}


	
	/**
	 * Checks if there is a state holder in stateArray whose context
	 * compares equal to value
	 * 
	 * @param value
	 * @return true if such object is found in array
	 */
	@Override
	public boolean HasIt(StateHolderContext value) {
		stateArrayLock.lock(13);
		try {
			
			// nonstandart, but fastest search 
	
			for (StateHolder dh : stateArray) {
				if (dh.getContext().compare(value))
					return true;
			}
			
		} finally {
			stateArrayLock.unlock(14);
		}
		return false;
	}

	@Override
	public boolean HasSuchCommContext(String value) {
		stateArrayLock.lock(13);
		try {
			
			// nonstandart, but fastest search 
	
			for (StateHolder dh : stateArray) {
				if (dh.getContext().compare(value))
					return true;
			}
			
		} finally {
			stateArrayLock.unlock(14);
		}
		return false;
	}

	/**
	 * Checks if there is a state holder in stateArray whose context
	 * compares equal to value
	 * @param value 
	 * @return true if such object is found in array
	 */
	@Override
	public boolean AnyOfIt(StateHolderContext value) {
		stateArrayLock.lock(15);
		try {
			
			// nonstandart, but fastest search 
	
			for (StateHolder dh : stateArray) {
				if (dh.getContext().compare(value))
					return true;
			}
			
		} finally {
			stateArrayLock.unlock(16);
		}
		return false;
	}
	
	/**
	 * Currently sets no error flags on the elements in stateArray
	 * @param string
	 */
	@Override
	public void SetAllError(String string) {
		stateArrayLock.lock(17);
		try {
			
			// to do : set error for stateholders in right time
			
		} finally {
			stateArrayLock.unlock(18);
		}
		print("SetAllError");
	}

	 
	@Override
	public String getShortName() {
		return "StateManager";
	}

	private void print(String fromWhere) {
	}
	
	// returns StateHolder by CommunicationContext , if found, else return null
	@Override
	public StateHolder find(StateHolderContext strID) {
		
		stateArrayLock.lock(19);
		try {
			for (StateHolder h: stateArray){
				if ((h.getContext()).compare(strID)){
					return h;
				}
			}
			return null;
		} finally {
			stateArrayLock.unlock(20);
		}
	}

	final private int getNextSlotID(){
		
		stateArrayLock.lock(21);
		try{
			int arrSize = stateArray.size();  
			if (slotID >= arrSize) slotID = 0;
			int ret = slotID;
			slotID += 1;  
			if (slotID == arrSize) slotID = 0;  
			return ret;
		} finally {
			stateArrayLock.unlock(22);
		}
	}

	private int slotID;
	
	
	@Override
	public String toDiagnosticString() {
		stateArrayLock.lock(23);
		try{
			StringBuilder sb = new StringBuilder();
			int arrSize = stateArray.size();
			int busy = 0, timeOut = 0;
			for (StateHolder s : stateArray){
				if (s.isBusy()) busy++;
				if (s.isTimedOut()) timeOut++;
			}
			sb
				.append("Array size ").append(arrSize).append(" of max ").append(maxStateArraySize)
				.append(" busy ").append(busy).append("(").append(arrSize == 0 ? 0 : 100*busy/arrSize).append("%)")
				.append(" t/o ").append(timeOut).append("(").append(arrSize == 0 ? 0 : 100*timeOut/arrSize).append("%)")
				;
			return sb.toString();
		} finally {
			stateArrayLock.unlock(24);
		}
	}
}
