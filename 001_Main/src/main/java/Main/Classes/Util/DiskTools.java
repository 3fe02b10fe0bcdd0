package Main.Classes.Util;

import Main.Classes.PluginHolder;
import Main.Interfaces.iPluginHolder;

import java.io.File;
import java.io.IOException;

public class DiskTools {
    /**
     * All files located here, that may be erased by uninstall
     */
    public static String WORKPATH = "workpath";
    /**
     * Null until setPath or init runs. getPath must not be called before then.
     */
    private static String preparedPath = null;

    /**
     * Set path to work with files and initialize it
     * 
     * @param preparedPath
     *            Path to work with files
     */
    public static void setPath(String preparedPath) {
	DiskTools.preparedPath = preparedPath;
	File sFile = new File(preparedPath);
	if (!sFile.exists()) {
	    // mkdirs also creates any missing parent folders.
	    sFile.mkdirs();
	}
    }

    /**
     * Get path to work with files
     * 
     * @return path to work with files
     */
    public static String getPath() {
	if (preparedPath == null) {
	    systemExit.exit("Programmer error, Vista Tools not initialized before calling", true);
	}
	return preparedPath;
    }

    /**
     * Check if workpath already configured, so if wants to set own path, it
     * shouldn't
     * 
     * @return true if Path is already initialized.
     */
    public static boolean isAlreadyConfigured() {
	if (preparedPath != null) {
	    return true;
	} else {
	    return false;
	}
    }

    private static String wrkPathFull = "workpathfull";
    private static String wrkPathAdd = "workpathadd";

    public static void init(String ownApplicationPath) {
	// Lookup order: ProgramData, then ALLUSERSPROFILE plus "/Application Data/", then HOME. If all
	// are unset, the null is concatenated as the text "null".
	String programDataPath = System.getenv("ProgramData");
	if ((programDataPath == null) || (programDataPath.length() == 0)) {
	    programDataPath = System.getenv("ALLUSERSPROFILE");
	    if (programDataPath != null) {
		programDataPath += "/Application Data/";
	    }
	}
	if ((programDataPath == null) || (programDataPath.length() == 0)) {
	    programDataPath = System.getenv("HOME");
	}
	// Both names are matched case-insensitively. workpathfull replaces the whole path.
	// workpathadd only appends a subfolder to the default path.
	String workPathFull = DiskTools.getCmdLineParam(wrkPathFull);
	String workPathAdd = DiskTools.getCmdLineParam(wrkPathAdd);
	if (workPathFull != null) {
	    preparedPath = workPathFull;
	} else {
	    preparedPath = programDataPath + "/" + ownApplicationPath;
	    if (workPathAdd != null) {
		preparedPath += "/" + workPathAdd;
	    }
	}
	File sFile = new File(preparedPath);
	if (!sFile.exists()) {
	    sFile.mkdirs();
	    System.out
		    .println("Work path is created here: " + DiskTools.getFilePath(preparedPath));
	} else {
	    System.out.println("Work path exists: " + DiskTools.getFilePath(preparedPath));
	}
	String systemTemp = System.getenv("TEMP");
	if (systemTemp != null) {
	    // Takes effect only for code that reads java.io.tmpdir after this point.
	    System.setProperty("java.io.tmpdir", systemTemp);
	}
    }

    /**
     * Get canonical/normalized path for using it as source folder for files
     * 
     * @param filePath
     * @return canonical path of file/folder
     */
    public static String getFilePath(String filePath) {
	try {
	    // The canonical form resolves "." and ".." segments. On IOException it falls back to the
	    // absolute path.
	    return new File(filePath).getCanonicalPath();
	} catch (IOException e) {
	    String path = new File(filePath).getAbsolutePath();
	    System.out.println("Cannot get canonical (normalized) path for file/folder " + path
		    + ": " + e.getMessage());
	    return path;
	}
    }

    private static final String programRoot = "PROGRAM_ROOT";

    /**
     * Replaces the first %NAME% pair, then recurses on the result, so substituted text containing
     * % pairs is expanded too. Example: "%PROGRAM_ROOT%/db" with work path "/opt/app" gives
     * "/opt/app/db".
     */
    public static String checkEnvInString(String str) {
	if (str == null) {
	    return str;
	}
	int len = str.length();
	if (len == 0) {
	    return str;
	}
	// Search for first % in the string
	int p1 = str.indexOf('%');
	if (p1 == -1) {
	    return str;
	}
	if (p1 + 1 > len) {
	    return str;
	}

	// Search for second %
	int p2 = str.substring(p1 + 1).indexOf('%');
	if (p2 == -1) {
	    return str;
	}
	// Now we have pointers to first and second %, extract all bits
	String left;
	if (p1 == 0) {
	    left = "";
	} else {
	    left = str.substring(0, p1);
	}
	String right;
	if (p1 + p2 + 2 >= len) {
	    right = "";
	} else {
	    right = str.substring(p1 + p2 + 2);
	}
	String env;
	if (p1 + p2 + 1 >= str.length()) {
	    env = str.substring(p1);
	} else {
	    env = str.substring(p1 + 1, p1 + p2 + 1);
	}
	// Check that the variable name is not empty
	if (env.length() > 0) {

	    // Program root or any environment variable
	    if (programRoot.compareTo(env) == 0) {
		// PROGRAM_ROOT is not read from the environment. It maps to the work path, which must
		// already be set.
		String root = DiskTools.getPath();
		str = left + root + right;
	    } else {
		String subst = System.getenv(env);
		if (subst == null) {
		    // Environment string is not found, so just remove it
		    // substring
		    str = left + right;
		} else {
		    str = left + subst + right;
		}
	    }
	} else {
	    str = left + right;
	}
	// and recurse
	return checkEnvInString(str);
    }

    public void testSubst() {
	// This calls init, which sets preparedPath, so the PROGRAM_ROOT cases can resolve.
	init("ownApplicationPath");
	String t = "%ALLUSERSPROFILE%/ExampleVendor/Payment Terminal/Database";
	System.out.println(t);
	System.out.println(DiskTools.checkEnvInString(t));
	// Case 2
	t = "%ALLUSERSPROFILE%/ExampleVendor/Payment Terminal/Database/%ALLUSERSPROFILE%";
	System.out.println(t);
	System.out.println(DiskTools.checkEnvInString(t));
	// Case 3
	t = "%ALLUSERSPROFILE%%ALLUSERSPROFILE%%ALLUSERSPROFILE%%ALLUSERSPROFILE%";
	System.out.println(t);
	System.out.println(DiskTools.checkEnvInString(t));
	// Case 4
	t = "%PROGRAM_ROOT%/ExampleVendor/Payment Terminal/Database/%ALLUSERSPROFILE%";
	System.out.println(t);
	System.out.println(DiskTools.checkEnvInString(t));
	// Case 5
	t = "%PROGRAM_ROOT%";
	System.out.println(t);
	System.out.println(DiskTools.checkEnvInString(t));
	// Case 6
	t = "%ALLUSERSPROFILE%";
	System.out.println(t);
	System.out.println(DiskTools.checkEnvInString(t));
	// Case 7
	t = "%PROGRAM__ROOT%/ExampleVendor/Payment Terminal/Database/%ALLUSERSPRO_FILE%";
	System.out.println(t);
	System.out.println(DiskTools.checkEnvInString(t));
    }

    /**
     * User own command line parameters. They are set before Platform did
     * initialization, so they should be stored internally, and return then
     */
    static String[] cmdLineParams = null;

    public static void setCmdLine(String[] params) {
	// The caller's array is stored as given.
	cmdLineParams = params;
    }

    public static String[] getCmdLine() {
	return cmdLineParams;
    }

    /**
     * The same, as PluginHolder.getPluginHolder().getStartArguments(), but use
     * own pseudo-arguments if Platform is not loaded yet. This method may be
     * called before PluginHolder is initialized (main method for example).
     * 
     * @param parameterName
     *            name of parameter of command line to check. For instance,
     *            "-jsonserver=", this parameter has value separated by = symbol
     * @return value of command line parameter with specified name or null if
     *         such parameter is not found
     */
    public static String getCmdLineParam(String parameterName) {
	if ((parameterName == null) || (parameterName.length() == 0)) {
	    return null;
	}
	iPluginHolder ph = PluginHolder.getPluginHolder();
	String[] cmdArgs;
	// Before PluginHolder exists, the arguments stored by setCmdLine are used. If none were
	// stored, the result is null.
	if (ph == null) {
	    if (cmdLineParams == null) {
		return null;
	    }
	    cmdArgs = cmdLineParams;
	} else {
	    cmdArgs = ph.getStartArguments();
	}
	for (String oneParam : cmdArgs) {
	    // The name must be followed by '=' or end the argument, so "workpath" does not match
	    // "workpathadd=sub".
	    if (oneParam.length() == parameterName.length() || (oneParam.length() > parameterName.length()
		    && (parameterName.endsWith("=") || oneParam.charAt(parameterName.length()) == '='))) {
		// Check if parameter we are found
		if (parameterName.compareToIgnoreCase(oneParam.substring(0, parameterName.length())) == 0) {
		    // We have value of parameter here
		    int eqPos = oneParam.indexOf('=');
		    String res = oneParam.substring(eqPos + 1);
		    // Trim result if possible
		    res = res.trim();
		    // Returns value of parameter, or "", that means, that
		    // parameter is found, but empty
		    return res;
		}
	    }
	}
	return null;
    }

    /**
     * Returns value of boot parameter. If parameter was have not found, then
     * return ""
     * 
     * @param parameterName
     * @return value of boot parameter or "" if it is not found
     */
    public static String getCmdLineParamS(String parameterName) {
	// An empty result cannot be told apart from a parameter that is present with an empty value.
	String result = DiskTools.getCmdLineParam(parameterName);
	if (result == null) {
	    // If parameter was not found, then we can return empty string
	    // instead of null
	    result = "";
	}
	return result;
    }
}
