/*
 * Opens an embedded H2 database from per-database parameters and hands the connection to the
 * inherited connector machinery. Connect reads the database name, user and password (keys
 * optionally suffixed by the connection number), builds a jdbc:h2 URL from either the raw name or
 * a folder under DiskTools.getPath(), sets encoding and LOB system properties, loads the driver
 * and connects through DriverManager. Connections pass through a helper whose decorateConnection
 * wraps them in H2Connection, which returns SQL unchanged. getInstance produces a fresh connector
 * started with this one's pluginHolder.
 */
package Main.Classes.DBConnector;

import Main.Classes.Util.DiskTools;
import Main.Interfaces.iDBConnector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Implementaion of the abstract DBConnector for H2 embeded DataBase Engine
 */

public class H2Connector extends CommonConnector {

    Logger Log4 = Logger.getLogger(H2Connector.class);


    /**
     * Parameter keys for two flags; unlike dbname, user and password they get no numeric suffix,
     * so every connection number of a database reads the same flag.
     */
    public final String FULLDATABASEPATH = "usefullpath"; // use absolute path to database, default = false. The relative path is defined in DiskTools.getPath()
    public final String AUTOSERVER = "autoservermode"; // append AUTO_SERVER=TRUE to the connection url, default = false

    @Override
    public void Connect(String databaseName, int num) throws Exception {

        // The suffix selects a parameter set: num 0 reads "dbname", "user", "password", while num
        // 2 reads "dbname2", "user2", "password2".
        String snum = num == 0 ? "" : Integer.toString(num);
        String hddDBName = getParam().getKeyValue(databaseName, "dbname" + snum, "");

        // A missing or empty dbname falls back to the parameter section name itself.
        if (hddDBName == null || hddDBName.length() == 0)
            hddDBName = databaseName;

        user = getParam().getKeyValue(databaseName, "user" + snum, null);

        // A missing user only logs a warning and becomes an empty string, so the connection
        // attempt still goes ahead; the password below is handled the same way.
        if (user == null || user.length() == 0) {
            Log4.warn(String.format("database user name is not set (see parameter %s)", "user"));
            user = "";
        }

        password = getParam().getKeyValue(databaseName, "password" + snum, null);

        if (password == null || password.length() == 0) {
            Log4.warn(String.format("database user password is not set (see parameter %s)", "password"));
            password = "";
        }

        boolean useFullPath = false;
        useFullPath = getParam().getKeyBoolValue(databaseName, FULLDATABASEPATH, false);
        boolean useAutoServerMode = false;
        useAutoServerMode = getParam().getKeyBoolValue(databaseName, AUTOSERVER, false);


        Log4.info("Using H2 data base");

        // With the full-path flag off, dbname "data" and auto-server on, the URL becomes
        // "jdbc:h2:" + DiskTools.getPath() + "/h2database/data;AUTO_SERVER=TRUE"; with it on, the
        // name is used as given after "jdbc:h2:".
        if (useFullPath) {
            url = "jdbc:h2:" + hddDBName;

            if (useAutoServerMode) url = url + ";AUTO_SERVER=TRUE";
        } else {

            url = "jdbc:h2:" + DiskTools.getPath() + "/h2database/" + hddDBName;

            Log4.info(DiskTools.getPath());

            if (useAutoServerMode) url = url + ";AUTO_SERVER=TRUE";
        }


        try {
            // When set, the character parameter changes JVM-wide system properties before the
            // driver loads, so it affects the whole process, not only this connection.
            String character = getParam().getKeyValue(databaseName, "character" + snum, null);
            if (character != null && character.length() != 0) {
                System.setProperty("file.encoding", character);
                System.setProperty ( "h2.pgClientEncoding", character );
            }

            // Forcibly load the driver class before using it
            Class.forName(getDriver());

            // store LOBs inside the database file
            System.setProperty("h2.lobInDatabase", "true");

            if (Log4.isInfoEnabled()) {
                Log4.info("Connecting to database [" + url + "] ");
            }
            // The user and password resolved above (possibly empty) are used here.
            setConnection ( DriverManager.getConnection (  url, user, password ) );

            if (Log4.isInfoEnabled()) Log4.info ( "Connection is established" );

            getDBHelper().makeStatement(null);

            // Metadata is fetched whether or not debug logging is on; only the logging of driver,
            // product and catalog names depends on the debug level.
            DatabaseMetaData dm = getDBHelper().getConnection().getMetaData();
            if (Log4.isDebugEnabled()) {
                Log4.debug("Driver Information");
                Log4.debug("Driver Name: " + dm.getDriverName());
                Log4.debug("Driver Version: " + dm.getDriverVersion());
                Log4.debug("Database Information ");
                Log4.debug("Database Name: " + dm.getDatabaseProductName());
                Log4.debug("Database Version: " + dm.getDatabaseProductVersion());
                Log4.debug("Avalilable Catalogs ");

                ResultSet rs = dm.getCatalogs();

                while (rs.next()) {
                    Log4.debug((new StringBuilder("catalog: "))
                            .append(rs.getString(1))
                            .toString());
                }
                rs.close();
                rs = null;

            }

        } catch (ClassNotFoundException e) {
            // A ClassNotFoundException from Class.forName means the H2 driver is not on the
            // classpath and is reported as missing libraries.
            Log4.error(new StringBuilder("System Error when loading ")
                    .append(getShortName())
                    .append("- not all required program classes are presented").toString(), e);

            throw new Exception(new StringBuilder("Cannot load ")
                    .append(getShortName())
                    .append(" (no libraries?)")
                    .toString());
        } catch (Exception e) {
            // Any other failure is rethrown as a bare "Cannot connect" message; the original cause
            // appears only in the log.
            Log4.error(new StringBuilder("System failure wile loading ")
                    .append(getShortName())
                    .toString(), e);
            throw new Exception(new StringBuilder("Cannot connect ")
                    .append(getShortName())
                    .toString());
        }
    }


    @Override
    protected iDBConnector.DBHelper createDbHelper()
    {
        // Each connection given to the helper is wrapped in H2Connection.
        return new iDBConnector.DBHelper() {
            @Override
            public Connection decorateConnection(Connection con) {
                return new H2Connection(con);
            }
        };
    }


    @Override
    public iDBConnector getInstance()
    {
        // A start failure is only logged; the unstarted instance is still returned to the caller.
        final H2Connector res = new H2Connector();

        try {
            res.Start(pluginHolder);
        }
        catch (Exception e) {
            Log4.error("Could not start Connector", e);
        }
        
        return res;
    }

    @Override
    public String getType() {
        return "H2";
    }

    /**
     * Get connector short name
     *
     */
    @Override
    public String getShortName() {
        return "H2Connector";
    }

    @Override
    protected String getSQLforChekTable(String tableName) {
        return "SELECT * FROM " + tableName;
    }

    @Override
    public String getDriver() {
        return "org.h2.Driver";
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Connection wrapper whose request correction leaves every SQL string as it is.
     */
    private static class H2Connection extends AbstractRequestCorrectorConnection
    {

        public H2Connection( Connection conn )
        {
            super( conn );
        }

        @Override
        protected String makeValidRequest(String sql) {
           return sql;
        }
    }
}
