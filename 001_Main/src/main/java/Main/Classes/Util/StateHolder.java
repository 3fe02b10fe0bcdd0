/*
 * Carries one session's state between a state manager and the state engines it drives: the last
 * received message bytes, named integer, long, string, byte-array and object variables, a
 * processing flag, a retry count, an alarm time and a busy flag. The constructor starts the plugin
 * holder when one exists and takes the next session number from a shared counter. SetError always,
 * and StoreRecievedData when asked, mark the holder Updated and then call the manager's WorkOut,
 * so the manager given to the constructor must not be null for those calls. Only the busy flag is
 * guarded by a lock.
 */
package Main.Classes.Util;

import Main.Classes.CommonServices;
import Main.Classes.PluginHolder;
import Main.Interfaces.iCommonStateEngine;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iStateConstants;
import Main.Interfaces.iStateManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Binary data holder which identifies it's type.
 * parentState- starting stateEngine i.e. state the comm thread causes the transition to.
 * stateEngine-  current stateEngine which needs it's ready() called.
 */
public class StateHolder extends CommonServices implements iStateConstants {

  private static final Logger Log4 = Logger.getLogger(StateHolder.class);
  String SourceProtocol = null;
  String DestProtocol = null;
  public StateHolderContext m_CommContextName = null;
  Boolean m_busyFlag = false;
  /**
   * Lock object for m_busyFlag; SetBusyFlag, isBusy and setBusyToFree all synchronize on it so
   * threads see a consistent value.
   */
  private final Object m_busyLock = new Object();
  int numRetries = 0;
  byte[] inData;

  iStateManager m_pSateManager = null;
  Long m_NextAlartmTime = null;
  /**
   * Set to Updated by ResetState, StoreRecievedData and SetError, or to any value through
   * setStatusFlag; null until one of these runs.
   */
  private iStateManager.ProcessingTypes m_bNeedProcessingFlag;
  
  /**
   * The current state engine.
   */
  private iCommonStateEngine pCurrentStateEngine = null;
  
  /**
   * The name of the parent state. This gives the state engine from which this state holder 
   * originated.
   */
  private String szParentState = null;
  
  

  /**
   * Sets the current stateEngine.
   * 
   * @see StateHolder#pCurrentStateEngine
   * 
   * @param stateEngine the new stateEngine which is becoming active.
   */
  public void setStateEngine(iCommonStateEngine stateEngine){
    pCurrentStateEngine = stateEngine;
  }
  
  /**
   * Returns the current stateEngine which is actively using this state holder.
   * 
   * @return the value of {@link StateHolder#pCurrentStateEngine}
   */
  public iCommonStateEngine getStateEngine(){
    return this.pCurrentStateEngine;
  }
  HashMap<String, Integer> intVariables = new HashMap<String,Integer>(0);
  HashMap<String, String> strVariables = new HashMap<String,String>(0);
  HashMap<String, Long> longVariables = new HashMap<String, Long>(0);
  HashMap<String, byte[]> byteVariables = new HashMap<String, byte[]>(0);
  HashMap<String, Object> objectVariables = new HashMap<String, Object>(0);

  public void SetDestProtocol(String dst) {
    DestProtocol = dst;
  }

  public void SetSrcProtocol(String src) {
    SourceProtocol = src;
  }

  public String GetSrcProtocol() {
    return SourceProtocol;
  }

  public String GetDstProtocol() {
    return DestProtocol;
    }

  /**
   * Always returns Updated, whatever the stored flag holds.
   */
  public iStateManager.ProcessingTypes GetUpdateProcessingType() {
    return iStateManager.ProcessingTypes.Updated;
  }

  /**
   * Stores -1 under the given name in the integer map, the same value GetVarInt returns for a
   * missing key, and marks the holder Updated.
   */
  public void ResetState(String State) {
    this.SetVar(State, -1);
    m_bNeedProcessingFlag = iStateManager.ProcessingTypes.Updated;
  }

  public void SetVar(String key, int value) {
    intVariables.put(key, value);
  }

  public void SetVar(String key, long value) {
    longVariables.put(key, value);
  }

  /**
   * A missing key and a stored -1 both return -1.
   */
  public int GetVarInt(String key) {
    if (intVariables.containsKey(key)) {
      return intVariables.get(key);
    } else {
      return -1;
    }
  }

  public Long GetVarLong(String key) {
    if (longVariables.containsKey(key)) {
      return longVariables.get(key);
    } else {
      return (long) -1;
    }
  }

  public void SetVar(String key, String value) {
    // Passing the NO_SAVED_VARIABLES constant itself, compared by reference, removes the key
    // instead of storing it; GetVarString returns that constant for a missing key, while an equal
    // but distinct string is stored normally.
    if (value == NO_SAVED_VARIABLES) {
      if (strVariables.containsKey(key)) {
        strVariables.remove(key);
      }
    } else {
      strVariables.put(key, value);
    }
  }

  public String GetVarString(String key) {
    if (strVariables.containsKey(key)) {
      return strVariables.get(key);
    } else {
      return NO_SAVED_VARIABLES;
    }
  }

  public void SetVar(String key, byte[] value) {
    // Same removal rule as the string setter, using the NO_SAVED_VARIABLEB constant.
    if (value == NO_SAVED_VARIABLEB) {
      if (byteVariables.containsKey(key)) {
        byteVariables.remove(key);
      }
    } else {
      byteVariables.put(key, value);
    }
  }

  public byte[] GetVarBytes(String key) {
    if (byteVariables.containsKey(key)) {
      return byteVariables.get(key);
    } else {
      return NO_SAVED_VARIABLEB;
    }
  }

  public void SetVar(String key, Object value) {
    // Same removal rule, using the NO_SAVED_VARIABLEO constant.
    if (value == NO_SAVED_VARIABLEO) {
      if (objectVariables.containsKey(key)) {
        objectVariables.remove(key);
      }
    } else {
      objectVariables.put(key, value);
    }
  }

  public Object GetVarObject(String key) {
    if (objectVariables.containsKey(key)) {
      return objectVariables.get(key);
    } else {
      return NO_SAVED_VARIABLEO;
    }
  }

  public iStateManager GetThManager() {
    return m_pSateManager;
  }

  public void StoreRecievedData(byte[] msg, boolean needWorkOut) {
    inData = null;
    inData = msg;
    m_bNeedProcessingFlag = iStateManager.ProcessingTypes.Updated;
    // With needWorkOut the manager runs at once on the new data; without it only the flag changes.
    if (needWorkOut) {
      GetThManager().WorkOut();
    }
  }

  public void setStatusFlag(iStateManager.ProcessingTypes processingTypes) {
    m_bNeedProcessingFlag = processingTypes;
  }

  public iStateManager.ProcessingTypes getStatusFlag() {
    return m_bNeedProcessingFlag;

  }

  public void IncRetries() {
    numRetries++;
  }

  public void SetNextAlarmTime(long time) {
    m_NextAlartmTime = time;
  }

  public int GetNumRetries() {
    return numRetries;
  }

  public StateHolderContext getContext() {
    return m_CommContextName;
  }

  public void setContext(StateHolderContext context) {
    m_CommContextName = context;
  }

  public byte[] getData() {
    return inData;
  }

  public StateHolder(StateHolderContext context, boolean busyFlag, iStateManager m_ThreadManager){
    iPluginHolder ph = PluginHolder.getPluginHolder();
    if(ph != null) {
      // Start is called only when a plugin holder exists; if it throws, systemExit.exit is called
      // with the cause.
      try {
        Start(PluginHolder.getPluginHolder());
      } catch (Exception e) {
        systemExit.exit("Could not start PluginHolder",e);
      }
    }
    m_CommContextName = context;
    m_busyFlag = busyFlag;
    m_pSateManager = m_ThreadManager;
    sessionID = getNextSessionID();
  }

  /**
   * Synchronized so that holders built on different threads get distinct numbers. Numbers run from
   * 1 to 9999: after 9999 is handed out the counter resets and the next holder gets 1.
   */
  private static synchronized int getNextSessionID(){
    int retval = nextSessionID;
    nextSessionID++;
    // session ids wrap around after 9999
    if (nextSessionID > 9999)
      nextSessionID = 1;

    return retval;
  }

  private static int nextSessionID = 1;
  private int sessionID;

  public int getSessionID(){
    return sessionID;
  }

  /**
   * Frees the busy flag and sets the State variable to 1 before calling WorkOut, so the manager
   * sees the error state on that call.
   */
  public void SetError() {


      Log4.debug("StateHolder::SetError Error is set");



      setBusyToFree();

		m_bNeedProcessingFlag = iStateManager.ProcessingTypes.Updated;

      SetVar("State", 1);
      GetThManager().WorkOut();

  }

  public boolean isTimedOut() {
	  // An alarm time of -1 means no timeout. When no alarm time was ever set, unboxing the null
	  // in the comparison throws NullPointerException, which is caught and reported as not timed
	  // out.
	  if (m_NextAlartmTime != null) {
		  if (m_NextAlartmTime  == -1) {
			  return false;
		  }
	  }

	  try {
		  if (new Date().getTime() > m_NextAlartmTime) {
			  return true;
		  } else {
			  return false;
		  }
	  }
	  catch (java.lang.NullPointerException e) {
          return false;
      }
	  catch (java.lang.RuntimeException e) {
	          return false;
      }
  }


  public void SetBusyFlag() {
    synchronized (m_busyLock) {
      m_busyFlag = true;
    }


  }

  public boolean isBusy() {
    synchronized (m_busyLock) {
      return m_busyFlag;
    }
  }

  public void setBusyToFree() {
    synchronized (m_busyLock) {
      m_busyFlag = false;
    }


  }

  boolean StateSchedulerExpired()
  {
    return false;
  }

  public void putParentState(String contextName) {
    szParentState = contextName;
  }
  public String getParentState() {
    return szParentState;
  }

  private void printOneHash(HashMap<String,?> variables,String typeText){
    // An empty or null type name ends the process through systemExit.
    if(typeText == null ||typeText.length()==0)
      systemExit.exit("cannot print hash set without name: programmer's error", true);

    if(!variables.isEmpty())
    {
      Set<String> keys = variables.keySet();

      for(String key:keys)
      {
        // The type name chooses the cast: values from the Bytes map are shown as hex, objects as
        // their class name followed by toString.
        Object obj = variables.get(key);
        String content;

        if(obj == null)
          content="null";

        else if(typeText.compareTo(T_INT)==0)
          content=((Integer)obj).toString();
        else if(typeText.compareTo(T_STR)==0)
          content=(String)obj;
        else if(typeText.compareTo(T_LONG)==0)
          content=((Long)obj).toString();
        else if(typeText.compareTo(T_BYTE)==0)
          content=Convert.toHexStringS((byte[])obj);
        else if(typeText.compareTo(T_OBJS)==0)
          content = obj.getClass().getName() + obj.toString();
        else
          content="unknwon data type";

        // The line reaches the logger through msgString: logging this calls toString, which
        // appends msgString and then clears it.
        msgString =typeText + ": " + key + " --> " + content;
        Log4.debug(this);
      }
    }
    else
    {
      msgString=typeText + ": empty";
      Log4.debug(this);
    }
  }


  private String msgString = null;
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    toString(sb);
    return sb.toString();
  }

  public void toString(StringBuffer sb) {
    if(msgString!= null && msgString.length()>0)
      sb.append(msgString);
    // Cleared here so that a line from printOneHash appears in one log output only.
    msgString=null;
    sb.append(" SID:").append(getSessionID());

    if (m_CommContextName != null)
    {
      sb.append(m_CommContextName.getContextName());
    }
  }


	private static String T_INT ="Integers";
  private static String T_STR="Strings";
  private static String T_LONG="Longs";
  private static String T_BYTE="Bytes";
  private static String T_OBJS="Objects";

  public void printVars(){
    // Returns early when debug logging is off, skipping the walk over all five maps.
    if (!Log4.isDebugEnabled())
      return;

    printOneHash(StateHolder.this.intVariables, T_INT);
    printOneHash(StateHolder.this.strVariables, T_STR);
    printOneHash(StateHolder.this.longVariables, T_LONG);
    printOneHash(StateHolder.this.byteVariables, T_BYTE);
    printOneHash(StateHolder.this.objectVariables, T_OBJS);
  }
}
