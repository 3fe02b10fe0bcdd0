/*
 * Base for services that share a plugin holder and an iSysStat fetched on first use. Start stores
 * the holder, which getStat needs, and Stop drops the cached statistics object, so the next
 * getStat looks it up again.
 */
package Main.Classes;

import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iSysStat;

public abstract class CommonServices
{

  public iPluginHolder pluginHolder = null;

  private iSysStat Stat = null;

  public iSysStat getStat()
  {

    if (Stat == null)
    {
      Stat = (iSysStat) pluginHolder.GetFirstObjByInterface("iSysStat",
              "CommonServices");
    }

    return Stat;
  }

  public CommonServices()
  {
  }

  public CommonServices(iPluginHolder ph)
  {
    try
    {
      Start(ph);
    }
    catch (Exception e)
    {
    }
  }

  public void Start(iPluginHolder ph) throws Exception
  {
    pluginHolder = ph;
  }

  public void Stop()
  {
    Stat = null;
  }

}
