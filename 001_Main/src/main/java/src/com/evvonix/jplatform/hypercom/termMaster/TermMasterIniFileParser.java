package src.com.evvonix.jplatform.hypercom.termMaster;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Reads data source lines from a TermMaster ini file, returning either the enabled or the disabled
 * ones.
 */
public class TermMasterIniFileParser {
    public static final Logger Log4 = Logger.getLogger(TermMasterIniFileParser.class);

    private static final String DISABLED = "disabled";
    private static final String ENABLED = "enabled";

    private String tmInputFileName = null;

    public TermMasterIniFileParser(String file) {
        tmInputFileName = file;
    }

    /**<code>main</code>
     * test method
     * @param args arguments
     */
    public static void main(String args[]) {
        // the file named on the command line, else the developer's sample
        String file = args.length > 0 ? args[0] : "d:\\sand\\JPlatform2\\src\\com\\altius\\test\\hypercom\\TMMASTER.INI";
        TermMasterIniFileParser selin = new TermMasterIniFileParser(file);
        try {
            ArrayList<tmSingleDbFromIniFile> res = selin.readDatabases(true);
            printArrayList(res, ENABLED);

            res = selin.readDatabases(false);
            printArrayList(res, DISABLED);
        } catch (IOException e) {
            e.printStackTrace();
        }


        System.exit(0);
    }

    private static void printArrayList(ArrayList<tmSingleDbFromIniFile> al, String header){
        System.out.println("******** "+header+" ***********");
        for (tmSingleDbFromIniFile arr:al){
            System.out.println(arr);
        }

    }

    /**
     * <code>readDatabases</code> reads the ini file and returns the data sources
     * marked with the requested status, ordered by database name
     * 
     * @param enabled true to read enabled data sources, false to read disabled ones
     * @return list of parsed data sources
     * @throws IOException if the file cannot be read
     *
     */
    public ArrayList<tmSingleDbFromIniFile> readDatabases(boolean enabled) throws IOException {
        BufferedReader tmFileBufferedReader = null;
        try {

            // The file is reopened and read in full on every call, once per status.
            tmFileBufferedReader = new BufferedReader(new FileReader(tmInputFileName));

            String singleLineOfFile;
            // Stays 0; it is passed along but never incremented.
            int dataSourceCounter = 0;

            ArrayList<tmSingleDbFromIniFile> resultDbList = new ArrayList<tmSingleDbFromIniFile>();
            tmSingleDbFromIniFile res;

            while ((singleLineOfFile = tmFileBufferedReader.readLine()) != null) {
                // Only blank lines, the section header and the count line are skipped here; "[n]"
                // and path lines reach the parser and come back null because they hold no status
                // part.
                if (singleLineOfFile.length() < 1
                        || "[Data Sources]".compareToIgnoreCase(singleLineOfFile) == 0
                        || singleLineOfFile.contains("Data Source Count")) {
                    continue;
                }
                res = processSingleIniFileLine(singleLineOfFile, dataSourceCounter,enabled);
                if (res == null){
                    if (Log4.isDebugEnabled()) {Log4.debug("Line " + singleLineOfFile + "was not parsed correctly");}
                    continue;
                }
                if (Log4.isDebugEnabled()) {Log4.debug(("Line parsed: " + res));}
                // With an empty list the loop below would never run, so the first entry is added
                // directly.
                if (resultDbList.size() == 0) {
                    Log4.debug("Line added");
                    resultDbList.add(res);
                    continue;
                }
                // Insertion keeps the list sorted by case-insensitive name; an equal name goes
                // after existing ones. Example: inserting "beta" into [ALPHA, MAN] puts it at
                // index 1.
                for (int j = 0; j < resultDbList.size(); j++) {
                    if (resultDbList.get(j).getDbName().compareToIgnoreCase(res.getDbName()) > 0) {
                        //insert before the first greater db name - keeps the list alphabetical
                        resultDbList.add(j, res);
                        Log4.debug("Line found and inserted into an array");
                        break;
                    }
                    //end of list is reached - add to the end of list
                    if (j == resultDbList.size() - 1) {
                        resultDbList.add(res);
                        Log4.debug("Duplicated line not found. New line is added");
                        break;
                    }

                }
            }
            return resultDbList;


        } finally {

            // Closed in finally so the reader is released even when parsing throws.
            if (tmFileBufferedReader != null)
                tmFileBufferedReader.close();

        }
    }


    /*Example TermMaster file lines:
Data Source Count=3
[1]
Defs=Data Source=F:\RunDir\MANLEFT_dbf_defs.cfg;DSN=MANLEFT_dbf;Data Source Type=3;Table Banner options=0;File Type=0;Line Length=512;Block Length=1024;Enabled
[2]
Defs=Data Source=F:\RunDir\MAN_dbf_defs.cfg;DSN=MAN_dbf;Data Source Type=3;Table Banner options=0;File Type=0;Line Length=512;Block Length=1024;Multiapplication=0;Enabled
F:\TMGatewayServices
[3]
Defs=Data Source=F:\RunDir\DSN_STRING=DSN=Manager_odbc;UID=<user>;PWD=<password>;DSN=Manager_SQL_defs.cfg;DSN=Manager_sql_odbc;Data Source Type=0;Table Banner options=0;Multiapplication=0;Enabled
F:\TMGatewayServices

    Returns null if the line has the other status or cannot be parsed.
     */
    private tmSingleDbFromIniFile processSingleIniFileLine(String singleLineOfFile, int dataSourceCounter, boolean allowOrDisableStatus) {
        boolean theLineIsOurs = false;
        // One or more ';' count as one separator, so doubled semicolons produce no empty parts.
        String[] partsOfDbLine = singleLineOfFile.trim().split(";+");
        /* Enabled/disabled: each call works either with enabled or with disabled lines */
        for (String s:partsOfDbLine){
            if (s.equalsIgnoreCase(ENABLED)){
                if (allowOrDisableStatus == true){
                    theLineIsOurs = true;
                    break;
                }
                else {
                    //the line is enabled and we are reading disabled ones.
                    return null;
                }
            }
            if (s.equalsIgnoreCase(DISABLED)){
                if (allowOrDisableStatus == false){
                theLineIsOurs = true;
                break;
                }
                else {
                    //the line is disabled and we are reading enabled ones
                    return null;
                }
            }
        }
        if (theLineIsOurs == false){
            return null;
        }

        //Step 1. - get file definition and file path:
        String[] div = partsOfDbLine[0].trim().split("=+");
        if (div.length < 2) {
            Log4.info("Incorrect line in tm ini file: " + singleLineOfFile);
            return null;
        }

        tmSingleDbFromIniFile ret = new tmSingleDbFromIniFile();
        ret.setDefsPath(div.length > 2 ? div[2] : div[1]);
        ret.setEnabled(allowOrDisableStatus);
        ret.setMultiApplication(checkIfDbIsMultiapplication(partsOfDbLine));
        // Fields are taken by position, so a line that passes the status and '=' checks but has
        // fewer than four parts throws ArrayIndexOutOfBoundsException.
        ret.setDbName(partsOfDbLine[1]);
        ret.setDriverName(partsOfDbLine[2]);

        ret.setdBasePath(partsOfDbLine[3]);

        // Only all-lowercase "dbf" or all-uppercase "DBF" marks a legacy source; legacy entries
        // return without a DSN check.
        if (partsOfDbLine[2].matches(".*dbf.*") || partsOfDbLine[2].matches(".*DBF.*")) {
            ret.setLegacy(true);
            return ret;
        }
        /** if driver name is not dbf - it is not legacy database. */
        ret.setLegacy(false);

        //find the DSN part of the line
        for (String s : partsOfDbLine) {
            if (s.contains("DSN_STRING=DSN=")) {
                ret.setDsn(s);
                break;
            }
        }
        // A non-DBF source is usable only with a part containing DSN_STRING=DSN=.
        if (ret.hasDsn() == false) {
            /*An SQL (not dbf) data source without DSN information cannot be processed*/
            Log4.error("tm ini file line for SQL datasource contains no DSN information " + singleLineOfFile);
            return null;
        }
        return ret;
    }

    private boolean checkIfDbIsMultiapplication(String[] partsOfDbLine) {
        // The Multiapplication part (else the last part) is examined, and only the first character of its value:
        // "Multiapplication=1" gives true. A missing value throws ArrayIndexOutOfBoundsException
        // and a non-digit throws NumberFormatException.
        String multiAppPart = partsOfDbLine[partsOfDbLine.length - 1];
        for (String s : partsOfDbLine) {
            if (s.trim().toLowerCase().startsWith("multiapplication")) {
                multiAppPart = s;
                break;
            }
        }
        String[] multiAppSplit = multiAppPart.trim().split("=+");

        if ((multiAppSplit[0] == null) || (multiAppSplit[0].length() == 0)) {
            return false;
        }

        if (multiAppSplit[0].compareToIgnoreCase("Multiapplication") != 0) {
            return false;
        }

        int val = new Integer(multiAppSplit[1].substring(0, 1));
        if (val != 0) {
            //MA is possible
            return true;
        }

        return false;
    }
}
