/*
 * Plugin that gathers every iCommunicator the plugin holder exposes when it starts and relays send
 * requests to them. Start rebuilds the list from scratch and Stop empties it, so send reaches only
 * the communicators found at the last Start.
 */
package Main.Classes;

import Main.Interfaces.iCommHolder;
import Main.Interfaces.iCommunicator;
import Main.Interfaces.iPluginHolder;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CommHolder extends BasePlugin implements iCommHolder
{
  private static final Logger Log4 = Logger.getLogger(CommHolder.class);

  ArrayList<iCommunicator> iProtocolArray = new ArrayList<iCommunicator>();

  @Override
  public void Start(iPluginHolder ph) throws Exception
  {
    super.Start(ph);
    pluginHolder = ph;
    // Cleared first so that a repeated Start does not hold duplicates.
    iProtocolArray.clear();
    ArrayList<Object> arrayofObjects = pluginHolder.GetObjByInterface("iCommunicator", "CommHolder");
    if (arrayofObjects.isEmpty())
    {      return;    }
    Iterator<Object> iterator = arrayofObjects.iterator();
    while (iterator.hasNext())
    {
    Object m_obj = iterator.next();
    iProtocolArray.add((iCommunicator)m_obj);
    }
  }

  @Override
  public int getPriority(){
    return 4;
  }

  /**
   *
   * @param contextName
   * @param dataToSend
   * @param needIENFraming
   * @param needCloseChannelWhenDone    - close channel when done if true
   * @return
   */
  @Override
  public int send(String contextName, byte[] dataToSend, boolean needIENFraming, boolean needCloseChannelWhenDone)
  {
    int sentLen=0;
    // Tries communicators in list order and returns the first non-zero result; 0 means none took
    // the data, which is also the result when the list is empty.
    for (Iterator<iCommunicator> it = this.iProtocolArray.iterator(); it.hasNext();)
    {
      iCommunicator mComm = it.next();
      sentLen = mComm.send(contextName, dataToSend, needIENFraming, needCloseChannelWhenDone);
      if (sentLen == 0)
        continue;

      return sentLen;
    }
    Log4.debug("Communication Holder started");
    return 0;
  }

  @Override
  public String getShortName()
  {
    return "CommHolder";
  }

  @Override
  public void Stop()
  {
    super.Stop();
    iProtocolArray.clear();
    Log4.debug("Communication Holder stopped");
  }
}
