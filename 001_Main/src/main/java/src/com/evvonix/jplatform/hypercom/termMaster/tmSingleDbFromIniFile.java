package src.com.evvonix.jplatform.hypercom.termMaster;

/**
 * One data source parsed from a TermMaster ini line; setters store values without checks.
 */
public class tmSingleDbFromIniFile {

    private String dBasePath;  //for SQL servers - db name, for the rest - path to db

    private String defsPath;  //path to defs file
    private String dbName;
    private String dsn; //possibly stores odbc connect string
    private String driverName; //device driver name, like "VXWES DBF VFP Device Driver", "Microsoft Visual FoxPro Driver (*.dbf)"

    private boolean enabled; // Enabled or disabled - this is how the line was marked in the file

    private boolean multiApplication;
    private boolean isLegacy;
    private String userName;
    private String password;

    public String getdBasePath() {
        return dBasePath;
    }

    public void setdBasePath(String dBasePath) {
        this.dBasePath = dBasePath;
    }

    public String getDefsPath() {
        return defsPath;
    }

    public void setDefsPath(String defsPath) {
        this.defsPath = defsPath;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDsn() {
        return dsn;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean status) {
        this.enabled = status;
    }

    /** returns true if database is multi-application , false otherwise  */
    public boolean isMultiApplication() {
        return multiApplication;
    }

    /**
     * Same "1"/"0" encoding as slot 1 of getCompatStringArray.
     */
    public String getMaString(){
        if (multiApplication){ return "1";}
        return "0";
    }
    public void setMultiApplication(boolean multiApplication) {
        this.multiApplication = multiApplication;
    }

    public boolean isLegacy() {
        return isLegacy;
    }

    public String getTypeString(){
        if (isLegacy){return "DBF";}
            return "SQL";
    }

    public void setLegacy(boolean legacy) {
        this.isLegacy = legacy;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * <code>getPassword</code>
     * <ol><li>password value.
     *      <ul><li><strong>string</strong> - if a password is used</li>
     *              <li><strong>null</strong> - if no password is needed</li></ul></li></ol>
     * @return password value
     */
    public String getPassword() {
        return password;
    }

    /**<code>setPassword</code>
     * sets password
     * @param pass password value, null if no password is used */
    public void setPassword(String pass) {
         this.password = pass;
    }

    /** <code>getCompatStringArray</code>
     *
     * <ol><li>String[0] - database name</li>
     *  <li>String[1] - Multiapplication <ol><li><strong>0</strong>: database is not multiapplication</li>
     *   <li><strong>1</strong>: database is multiapplication</li></ol></li>
     *  <li>String[2] - Database type: DBF or SQL</li>
     *  <li>String[3] - Sql Version. Always null</li>
     *  <li>String[4] - User name</li>
     *  <li>String[5] - Password. Always null</li>
     * </ol>
     * @return String[] with information from class instance
     */
    public String[] getCompatStringArray() {
        // Fixed six-slot layout: slots 3 and 5 are always null, so a password that has been set is
        // never exported here.
        String ret[] = new String[6];

        ret[0] = getDbName();
        String i = isMultiApplication() ? "1" : "0";
        ret[1] = i;

        ret[2] = isLegacy() ? "DBF" : "SQL"; // driver type: DBF or SQL. SQL being DSN
        ret[3] = null;
        ret[4] = getUserName();
        ret[5] = null;
        return ret;
    }

    public boolean hasDsn(){
      if (dsn == null){
            return false;
      }
        // An empty DSN counts as missing, same as null, so the parser rejects such SQL lines.
        if (dsn.length() == 0){
            return false;
        }
        return true;
    }

    /**
     * The SERVER key is tried first; the DSN_STRING=DSN lookup is used only when no SERVER entry
     * exists.
     */
    public String getServerName(){
      String ret = getDsnSubstring("SERVER");
        if (ret == null) {
          ret = getDsnSubstring("DSN_STRING=DSN");
        }
      return ret;
    }

    public String getUID(){
        return getDsnSubstring("UID");
    }

    public String getServerDbName(){
        return getDsnSubstring("DATABASE");
    }


    /** returns the value stored under the given key in the dsn  */
    private String getDsnSubstring(String key) {
      if (dsn == null){
            return null;
      }

        // The DSN is cut at each literal backslash followed by one or more '0' characters, then
        // each segment is split at '='; the key is matched case-sensitively against the segment's
        // leading names, so "DSN_STRING=DSN" finds "gm" in "DSN_STRING=DSN=gm", and the first hit wins.
        // Example: "UID=u1\0DATABASE=tm" gives getUID() "u1" and getServerDbName() "tm". A segment
        // with a key but no value throws ArrayIndexOutOfBoundsException.
        String[] divDB = dsn.split("\\\\0+");  //divide by "\0" separators

        for (String s:divDB){
          String[] subsections =s.split("=+");
          if ((s + "=").startsWith(key + "=")){
              return subsections[key.split("=").length];
          }
      }
      return null;
    }

    //***************** Debugging *********************
    @Override
    public String toString() {
        // The password is shown as "****" when set and as "null" otherwise; the derived server
        // values are parsed again from dsn on every call.
        return "dBasePath=" + dBasePath + ", " + "dbName=" + dbName + ", " + "defsPath=" + defsPath + ", "
                + "driverName=" + driverName + ", " + "dsn=" + dsn + ", " + "isLegacy=" + isLegacy + ", " + "multiApplication="
                + multiApplication + ", " + "password=" + (password == null ? null : "****") + ", " + "isEnabled=" + enabled + ", "
                + "userName=" + userName + ", " + "serverName=" + getServerName()+ ", " + "serverDbName=" + getServerDbName()+ ", " + "UID=" + getUID()
                ;
    }

}
