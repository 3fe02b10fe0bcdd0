/*
 * Plugin that hands out database connectors. It looks up a database's type in the parameter file
 * and matches it against the iDBConnector plugins the holder exposes. The connector list is
 * fetched on the first request and reused afterwards. Each returned connector is given this
 * factory's parameter object, which setAnotherParametersForConnector can replace for later
 * requests.
 */
package Main.Classes;

import Main.Interfaces.iDBConnector;
import Main.Interfaces.iDBConnectorFactory;
import Main.Interfaces.iParam;
import Main.Interfaces.iPluginHolder;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class DBConnectorFactory extends BasePlugin implements iDBConnectorFactory
{

  private static final Logger Log4 = Logger.getLogger(DBConnectorFactory.class);

  @Override
  public int getPriority()
  {
    return 8; 
  }

  @Override
  public String getShortName()
  {
    return "DBConnectorFactory";
  }

  @Override
  public void Start(iPluginHolder ph) throws Exception
  {
    super.Start(ph);

  }

  @Override
  public void Stop()
  {
    super.Stop();
  }

  // Ключ типа БД в ini файле
  public final String KEY_DB_TYPE = "dbtype";
  ArrayList<Object> connectors = null;

  /**
   *
   * @param dbName
   * @return
   * @throws Exception
   */
  @Override
  public iDBConnector getDBConnector(String dbName) throws Exception 
  {
    return getDBConnector(dbName, 0);
  }
  
  /**
   * 
   * @param dbName
   * @param num
   * @return
   * @throws Exception
   */
  @Override
  public iDBConnector getDBConnector(String dbName, int num)
          throws Exception
  {
    // num selects a numbered key: 0 reads dbtype and 2 reads dbtype2, both for dbName.
    String snum = (num==0) ? "" : Integer.toString(num);
    if (connectors == null)
    {
      connectors = pluginHolder.GetObjByInterfaceEx("iDBConnector", getShortName());
    }
    String dbType = getParam().getKeyValue(dbName,
            KEY_DB_TYPE + snum, null);

    // A missing or empty type throws before any connector is searched.
    if (dbType == null || dbType.length() == 0)
    {
        throw new Exception("Type is not defined for database " + dbName +
                    " in parameter file");
    }

    Log4.debug("Scanning loaded DB Connectors for type " + dbType);
    for (Iterator<Object> it = connectors.iterator(); it.hasNext();)
    {
      Object mObj = it.next();
      // Types match ignoring case and the first match wins; the object returned by getInstance
      // must be a BasePlugin for the cast that follows.
      if (((iDBConnector) mObj).getType().compareToIgnoreCase(dbType) == 0)
      {
        iDBConnector retDBConnector;
        retDBConnector = ((iDBConnector) mObj).getInstance();
        ((BasePlugin)retDBConnector).setParam(this.getParam());
        Log4.debug("DB Connector for " + dbName + " type " + dbType +
                    " - acquired");
        return retDBConnector;
      }
    }
    throw new Exception("Cannot load DB Connector (type " + dbType +
                ") for " + dbName + ". Check your settings");
    
  }
  
  @Override
  public void setAnotherParametersForConnector(iParam newParam){
    setParam(newParam);
  }
}
