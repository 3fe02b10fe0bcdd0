/*
 * Common base for plugins. It keeps the started and restart flags, the plugin's parameter list and
 * an iParam service looked up through the plugin holder that Start stores. setParams marks a
 * restart as needed and Restart clears the mark, so needRestart reports whether parameters changed
 * since the last restart.
 */
package Main.Classes;

import Main.Classes.Util.systemExit;
import Main.Interfaces.iParam;
import Main.Interfaces.iPlugParam;
import Main.Interfaces.iPlugin;
import Main.Interfaces.iPluginHolder;

import java.util.LinkedList;

public abstract class BasePlugin extends CommonServices implements iPlugin
{
  boolean started;
  boolean toRestart;
  protected LinkedList<iPlugParam> parameters = new LinkedList<iPlugParam>();
  private iParam Param = null;

  /**
   * Needs pluginHolder set by Start unless setParam was called first; the result of the lookup is
   * cached.
   */
  public iParam getParam()
  {
    if(Param == null)
    {
      Param = (iParam)pluginHolder.GetFirstObjByInterface("iParam", getShortNameLocal());
    }
    return Param;
  }

  public void setParam(iParam param)
  {
    Param = param;
  }

  public BasePlugin()
  {
    started = false;
  }

  public void Start(iPluginHolder ph) throws Exception
  {
    super.Start(ph);
    try{
      // Failing to get the parameter service ends the process rather than letting the plugin run
      // without it.
      Param = (iParam)pluginHolder.GetFirstObjByInterface("iParam", getShortNameLocal());
    } catch(Exception e)
    {
      systemExit.exit("Cannot get access to base services in BasePlugin superclass.", e);
    }
  }

  public void Stop()
  {
    started = false;
  }

  public void Restart() throws Exception
  {
    toRestart = false;
  }

  public boolean needRestart()
  {
    return toRestart;
  }

  public String getDescription()
  {
    return "Base Plugin implementation";
  }

  public LinkedList<iPlugParam> getParams()
  {
    return parameters;
  }

  public boolean setParams(LinkedList<iPlugParam> paramList)
  {
    toRestart = true;
    parameters = paramList;
    return toRestart;
  }

  /**
   * Returns the first parameter whose nameIs matches; throws when none does, including when the
   * list is empty.
   */
  public iPlugParam getParam(String propertyName) throws ParamNotFoundException
  {
    for (iPlugParam param : parameters)
    {
      if (param.nameIs(propertyName))
        return param;
    }
    throw new ParamNotFoundException("Parameter not found");
  }

  public boolean isStarted()
  {
    return started;
  }

  private String getShortNameLocal(){
    return "BasePlugin";
  }

  public void setStarted(boolean b){
    started = b;
  }
}
