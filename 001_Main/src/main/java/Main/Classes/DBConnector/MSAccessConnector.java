/*
 * Reuses the ODBC connector under the type name MSAccess; getInstance builds a fresh connector
 * started with this one's pluginHolder, logging a start failure and still returning the instance.
 */
package Main.Classes.DBConnector;

import Main.Interfaces.iDBConnector;

import org.apache.log4j.Logger;

public class MSAccessConnector extends ODBCConnector implements iDBConnector {

    private static final Logger Log4 = Logger.getLogger(MSAccessConnector.class);


    @Override
    public String getType() {
       return "MSAccess";
    }

    @Override
    public iDBConnector getInstance() {
        MSAccessConnector ret = new MSAccessConnector();
        try {
            ret.Start(pluginHolder);
        } catch (Exception e) {
            Log4.error("Could not start Connector", e);
        }

        return ret;
    }
}
