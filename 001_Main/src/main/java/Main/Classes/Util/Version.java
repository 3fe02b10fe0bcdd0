/*
 * Plugin that reads a project title from the "Version" section, key "title", of the plugin
 * parameters and prints it inside an asterisk banner; it also has a static helper that logs a
 * class's jar manifest sections at trace level. Start must run before the static methods see any
 * parameters: until then spsParam is null, getProjectName returns null and DisplayVersionLogo()
 * prints nothing. The parameter object is static, so the last started instance supplies it to
 * every caller.
 */
package Main.Classes.Util;

import Main.Classes.BasePlugin;
import Main.Interfaces.iParam;
import Main.Interfaces.iPluginHolder;

import java.net.JarURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class Version extends BasePlugin{

	private final static Logger Log4 = Logger.getLogger(Version.class);
	private static  iParam spsParam = null;
	
	@Override
	public void Start(iPluginHolder ph) throws Exception
	{
		super.Start(ph); 
		spsParam = getParam();
	}

	public static void DisplayVersionLogo(Class<?> clazz) // "java.lang.Class<?>" means class of unknown type 
	{
		try{
			// get the url of the jar file which contains the given class
			URL res = clazz.getResource(clazz.getSimpleName() + ".class");
			// The cast succeeds only when the class was loaded from a jar; otherwise the exception
			// goes to the warning below.
			JarURLConnection conn = (JarURLConnection) res.openConnection();
			Manifest mf = conn.getManifest();
			// getEntries gives the per-entry sections of the manifest, not its main attributes.
			Map<String, Attributes> map = mf.getEntries();
			Log4.trace("Modules information:");
			for(String type : map.keySet())
			{
				StringBuilder moduleInfo = new StringBuilder();
				moduleInfo.append("\nModule: "+type);
				Attributes atts = map.get(type);
				for(Object attrName : atts.keySet())
				{
					moduleInfo.append("\n"+attrName+" : "+atts.get(attrName));
				}
				Log4.trace(moduleInfo);
			}
		}
		catch(Exception e)
		{
			Log4.warn("Fail to print manifest info", e);
		}
	}
	
	private static String Section = "Version" ;
	private static String KEY_VALUE = "title" ;

	public static void DisplayVersionLogo() 
	{
		String v = getVersion();
		if (v!=null && v.length()>0)
				System.out.println(v);
	}
	
	public static void DisplayVersionLogo(String projectName, String version) 
	{
		String v = printVersion(projectName+ " "+ version);
		if (v.length()>0)
			System.out.println(v);
	}

	/**
	 * version name from the parameters
	 * projectName
	 * @return string version name with surrounded *****
	 */
	public static String getVersion() 
	{
		String title = getProjectName();
		if (title == null)
			return null;
		return printVersion(title);
	}
	
	private static String printVersion(String title) {
		if (title == null)
		{
			title = new String("");
		}
		else
			Log4.info("Program version: " + title);

		String eoln = "\n"+ "\r"; // "\n\r"
		String TOP = "*********************************************************";
		String off = "                                                         ";
		
		// The filler centres the title under the banner using half the leftover width; a title as
		// wide as the banner or wider gets no filler.
		int len = (TOP.length() - title.length()) /2;
		String filler = "";
		if (len > 0)
			filler = off.substring(0, len);
		
		
		return eoln+ TOP + eoln + filler + title + eoln + TOP + eoln ;
	}
	
	/**
	 * version name from the parameters
	 * projectName
	 * @return string version name
	 */
	public static String getProjectName() 
	{
		
		if (spsParam == null)
			return null;
		
		String title = spsParam.getKeyValue(Section, KEY_VALUE, null);

		if (title == null)
		{
			// A missing key yields an empty title, so getVersion still builds a banner, with a
			// blank title line.
			title = new String("");
		}
		return title;
	}
	
	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public String getShortName() {
		return "Version";
	}
}
