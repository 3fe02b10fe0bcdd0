/*
 * Loads signed XML license files, checks that they are bound to this machine, and decides whether
 * a plugin may run. Start builds the static RSA decrypting cipher once, then fills the guids map
 * from the main license file and from each file in the additional storage directory, merging
 * validity periods per UUID. isLicensed consults that map and the enabledPlugin configuration
 * section. applyReceivedXMLConfigLicense either syncs enabled flags or stores a new signed file,
 * then rereads every file into a fresh map and uses a return code to report whether a restart is
 * needed; startProcess, the timer callback, does the same reread and restarts the plugin holder
 * when something changed.
 */
package Main.Classes;

import Main.Classes.Util.DiskTools;
import Main.Classes.Util.SecurityUtils;
import Main.Classes.Util.systemExit;
import Main.Hardware.Ethernet.hwAddress;
import Main.Interfaces.iLicense;
import Main.Interfaces.iLicenseUser;
import Main.Interfaces.iPlugin;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTimerCallable;
import Main.Remote.LicensePlugins.Common.client.LicensedDataFilter;

import Protocols.ConnectivityTestResponder.iCommonConsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class for load and check license file
 * 
 */
public class LicenseStoragePlugins extends BasePlugin implements iLicenseUser,iCommonConsts,iTimerCallable 
{
	/** Apache logger instance */
	private final static Logger Log4 = Logger.getLogger(LicenseStoragePlugins.class);
	
	 /** name for root tag in XML file */
	public static final String TAG_ROOT = "license"; 
	
	/** name for Plugins tag in XML file*/
	public static final String TAG_PLUGIN = "plugin";
	
	/** name for organisation tag in XML file*/
	public static final String TAG_ORGANIZATION = "organization";

	/** name for UIC tag in XML file*/
	public static final String TAG_UIC = "UIC";

	/** name for organization name tag in XML file*/
	public static final String TAG_ORG_NAME = "NAME";
	
	/** name for UUID tag in XML file*/
	public static final String TAG_UUID = "UUID";

	/** name of attribute for start date in XML file*/
	public static final String START_ATTR = "start";
	
	/** name of attribute for finish date in XML file*/
	public static final String FINISH_ATTR = "finish";

	/** name of attribute for "enabled"/"disabled" status in XML file of UUID section*/
	public static final String ENABLED_ATTR = "enabled";
	
	/** standard format of date used in XML license file */
	private static final String DATE_FORMAT = "yyyy.MM.dd";

	/** Default short file name of license */
	final String defaultLicenseFileName = "License.lic";
	
	/**
	 * Directory, relative to the working directory, that holds additional license files; each file
	 * in it is read after the main file and merged into the same map.
	 */
	final String defaultLicenseStorageName = "receiptlicenses";

	/** license file name */
	private String licenseFileName;

	
	/** key - UUID*/
	private HashMap<String,LicensedDataFilter> guids = new HashMap<String, LicensedDataFilter>();
	
	/**
	 * Hardware address string of this machine, recomputed on every checkUIC call and on every full
	 * read of the license files.
	 */
	private String UIC = null;

	/** format of date used in licenses */
	public SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

	boolean shownMessageAboutLoading = true;

	/**
	 * Overwritten by the text of a NAME element each time a license document is parsed, so the
	 * last parsed file that has one wins.
	 */
	private String organization = "Unknown license holder";

	/**
	 * Common prefix for the log messages written when building the decrypting key fails.
	 */
	private static final String str_cnd = "Could not decript license: ";
	
	public String getOrganizationName(){return organization;}

	public void Start(iPluginHolder ph) throws Exception
	{
		super.Start(ph);
		// A "license" command-line parameter overrides the default file name, so the main license
		// can live outside the working directory.
		licenseFileName = DiskTools.getCmdLineParam("license");
		if(licenseFileName==null) licenseFileName = defaultLicenseFileName;
		if(!shownMessageAboutLoading)
		{
			Log4.info("Loading license from "+licenseFileName);
			shownMessageAboutLoading = true;
		}
		// The cipher is static, so only the first Start in the JVM builds it. If building fails,
		// the error is logged, the cipher stays null, and parsing continues anyway.
		if (chiper==null)
		{
			try 
			{
				initializeKey();
			} catch (InvalidKeyException e) {
				Log4.error(str_cnd+"invalid security key",e);
			} catch (NoSuchAlgorithmException e) {
				Log4.error(str_cnd+"no RSA security in installed JVM",e);
			} catch (NoSuchPaddingException e) {
				Log4.error(str_cnd+"incorrect RSA in installed JVM",e);
			} catch (InvalidKeySpecException e) {
				Log4.error(str_cnd+"invalid key type",e);
			}catch (IOException e) {
				Log4.error(str_cnd+"i/o error",e);
			}
		}
		// The map is filled only when it is empty. A Restart whose Stop did not clear the map
		// keeps the licenses already loaded instead of rereading the files.
		if (guids.isEmpty()) 
			 parsingLicenseFiles();		
		
		Log4.info("License is created for: "+organization);
	}

	/**
	 * Reports a change when the two maps differ in size, or when any UUID in newGuids has a
	 * validity array (start and finish dates) that is not equal to the stored one. Enabled flags
	 * and plugin lists are not compared.
	 */
	public boolean isLicenseFileWasChange(HashMap<String,LicensedDataFilter> newGuids)
	{
		if ( newGuids.size()!=guids.size())
			return true;
		for ( Map.Entry<String,LicensedDataFilter> rec:newGuids.entrySet() )
		{
			String searchUUID = rec.getKey();
			LicensedDataFilter searchDate = rec.getValue();
			if (!Arrays.equals(guids.get(searchUUID).getValidity(),searchDate.getValidity())) return true;				
		}
		return false;
	}
	
	private void parsingLicenseFiles() 
	{
		readAllLicenseFiles(guids);
		
	}

	private void readAllLicenseFiles(HashMap<String,LicensedDataFilter> readingGuids)
	{
		
		try 
		{
			// The true flag makes the trailing signature get checked before parsing; the main file
			// and every additional file are handled the same way.
			Document dom = getDomfromLicenseFile(licenseFileName, true);
			String curUIC = getUICfromDOM(dom);
			// Caches this machine's hardware string. checkUIC recomputes it again on the next
			// line.
			UIC = new  hwAddress().getHWAddressStr();
			if(checkUIC(curUIC,licenseFileName))
			{
				// fl is true when no UUID in the main file has a finish date after now. An expired
				// main file is deleted, but the UUIDs read from it stay in the map.
				boolean fl = getGUIDSfromDOM(dom, readingGuids,false);
				if (fl)
				{
					File delFile = new File(licenseFileName);
					delFile.delete();
				}
			}
		} catch (FileNotFoundException e) {
			Log4.error("License file not found",e);
		} catch (IOException e) {
			Log4.error("Cannot read license file",e);
		} catch (ParserConfigurationException e) {
			Log4.error("Bad parser settings to process license file",e);
		} catch (SAXException e) {
			Log4.error("Error reading license file:",e);
		} catch (IllegalBlockSizeException e) {
			Log4.error("Error parsing license main file, bad format of block",e);
		} catch (BadPaddingException e) {
			Log4.error("Error parsing license main file, bad padding",e);
		} catch (Exception e) {
			Log4.error("Error decoding license main file:",e);
		}
		
		File storeLicDir = new File(defaultLicenseStorageName);
		if (storeLicDir.exists() && storeLicDir.isDirectory())
		{
			String[] names = storeLicDir.list();
			// list() returns the plain file names, so each one is prefixed with the directory name
			// below to build a path that can be opened.
			if (names.length>0) Log4.info("Additional licenses will be used. Number of additional license: "+names.length);
			for(int i=0;i<names.length;i++)
			{
				String addLicFileName = defaultLicenseStorageName+"/"+names[i];
				try
				{
					try
					{
						Document additionalDOM = getDomfromLicenseFile(addLicFileName, true);
						String curUIC = getUICfromDOM(additionalDOM);
						if (checkUIC(curUIC,addLicFileName))
						{
							// Each additional file is parsed into its own map first, so an expired
							// file can be deleted without adding any of its entries.
							HashMap<String,LicensedDataFilter> addGuids = new HashMap<String, LicensedDataFilter>();
							boolean fl1 = getGUIDSfromDOM(additionalDOM, addGuids, false);
							if (!fl1)
							{
								Log4.info("License file "+addLicFileName+" will not be deleted.");
								for(Map.Entry<String,LicensedDataFilter> newRec:addGuids.entrySet())
								{
									String newUUID = newRec.getKey();
									LicensedDataFilter newInfo = newRec.getValue();
									
									// When a UUID already exists, the new entry absorbs the old
									// validity through additionTwoLicenses before it replaces the
									// old entry. Several files for one UUID therefore combine
									// instead of the last one simply winning.
									LicensedDataFilter oldInfo = readingGuids.get(newUUID);
									
									if (oldInfo!=null)
										newInfo.additionTwoLicenses(oldInfo.getValidity());
									
									readingGuids.put(newUUID, newInfo);
								}
							}
							else
							{
								Log4.info("License file "+addLicFileName+" is too old. It will be deleted.");
								File delFile = new File(addLicFileName);						
								delFile.delete();
							}
						}
					} catch (UnknownHostException e) {
						Log4.error("Calculation of hardware information for checking of a license failed",e);
					} catch (SocketException e) {
						Log4.error("Loading of hardware information for license checking is failed",e);
					} catch (Exception e) {
						// Any other failure, including a signature mismatch that leaves a null
						// document, counts as a malformed file, and the file is deleted.
						Log4.error("License file "+addLicFileName+" has wrong format. It will be deleted",e);
						File delFile = new File(addLicFileName);						
						delFile.delete();
					}
				} catch (SecurityException e) {
					Log4.error("License is not deleted because access limitations",e);
				}
			}
		}
		// An empty map is not an error: plugins that need no license still pass isLicensed.
		if (readingGuids.isEmpty()) 
			Log4.debug("Only unrestricted modules will work.");
		
	}
	
			
	/**
	 * Parses raw XML bytes with no signature or UIC check, so it suits only the partial updates
	 * handled by applyReceivedXMLConfigLicense.
	 */
	public HashMap<String, LicensedDataFilter> getLicenseFromXML(byte[] response) throws ParseException, Exception{
		
		ParamStoragePluginProp par=new ParamStoragePluginProp();
		Document dom=par.getDocumentFromByteArray(response);
		HashMap<String, LicensedDataFilter> listUUIDs=new HashMap<String, LicensedDataFilter>();
		getGUIDSfromDOM(dom, listUUIDs,false);
		return listUUIDs;
	}	
	
	/**
	 * Number of trailing bytes in a license file that hold the encrypted digest of everything
	 * before them.
	 */
	public final int hashLength = 128;
	/**
	 * Generation of {@link Document} from license file
	 * @param fileName - file name
	 * @param isCheckSum 
	 * @return
	 * @throws FileNotFoundException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws Exception 
	 */
	public Document getDomfromLicenseFile(String fileName, boolean isCheckSum) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException, Exception
	{
		
		// Sizes the buffer from available() and fills it with a single read, which treats the
		// whole file as one block.
		FileInputStream licenseFile = new FileInputStream (new File (fileName) );
		int length=licenseFile.available();
		byte []inputArray= new byte[length];
		licenseFile.read(inputArray);
		licenseFile.close();
		if(!isCheckSum)
		{
			ParamStoragePluginProp par=new ParamStoragePluginProp(); 
			return par.getDocumentFromByteArray(inputArray);
		}
		else
		{
			if(isLicenseFileCorrect(inputArray))
			{				
				ParamStoragePluginProp par=new ParamStoragePluginProp(); 
				// Strips the trailing signature so that the XML parser sees only the document
				// bytes.
				return par.getDocumentFromByteArray(Arrays.copyOfRange(inputArray, 0, length - hashLength));
			}
			else
				return null;
		}
	}
	
	/**
	 * Splits the bytes into content and a final hashLength-byte block. It decrypts the block with
	 * the public-key cipher and compares the result with a keyed digest of the content, computed
	 * with an empty key. An input shorter than hashLength makes copyOfRange throw.
	 */
	public boolean isLicenseFileCorrect(byte[] inputArray) throws Exception
	{
		
		int length=inputArray.length;
		byte []file= Arrays.copyOfRange(inputArray, 0, length - hashLength);
		byte []encrHash= Arrays.copyOfRange(inputArray, length - hashLength, length);
		// Decrypting with the public key recovers only data that was encrypted with the matching
		// private key, so a match shows who produced the file.
		byte []decrHash=chiper.doFinal(encrHash);
		byte []newHash= SecurityUtils.getKeyedDigest(file, new byte[0]);
		return Arrays.equals(decrHash, newHash);
	}
	
	
	
	/**
	 * Generation of {@link Document} from list of {@link GUIDS}
	 * @param listGUIDS
	 * @return
	 * @throws FileNotFoundException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public Document getDomfromGuidsList(HashMap <String ,LicensedDataFilter> listGUIDS) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException
	{
		// Rebuilds a license document from a map, with one UUID element per entry, carrying start,
		// finish and enabled attributes. This is the form that retriveConfigLicenseinXML sends
		// out.
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        DOMImplementation impl = builder.getDOMImplementation();
	        Document dom = impl.createDocument(null, null, null);
	        Element rootElement = dom.createElement(TAG_ROOT);
	        
			
			//Add a UUID section with validity dates and enabled status for each license
			for(Map.Entry<String, LicensedDataFilter> uuid:listGUIDS.entrySet())
			{
				LicensedDataFilter lu= uuid.getValue();
				Date[] date= lu.getValidity();
				// The order start, finish, enabled matches the indices that addSectionToDom reads
				// from attributesTag.
				String[] dateSt=new String[3];
				dateSt[0]= formatter.format(date[0]);
				dateSt[1]= formatter.format(date[1]);
				dateSt[2]= String.valueOf(lu.isEnabled());
				addSectionToDom(dom, rootElement, uuid.getKey(),dateSt, TAG_UUID,null);
			}
			dom.appendChild(rootElement);
			return dom;
		}catch (DOMException e) 
		{
			Log4.error("Could not write into XML document",e);
			return null;
		}
	}
	

	/**
	 * Returns the text of the first UIC child under the first license root element, or null when
	 * there is none. The local variable hides the UIC field.
	 */
	public String getUICfromDOM(Document dom)
	{
		String UIC = null;
		NodeList rootNL = dom.getChildNodes();
		for(int i=0;i<rootNL.getLength();i++)
		{
			Node mainNode = rootNL.item(i);
			if(mainNode.getNodeName().compareToIgnoreCase(TAG_ROOT)==0)
			{
				NodeList mainChildNL = mainNode.getChildNodes();
				for(int j=0;j<mainChildNL.getLength();j++)
				{
					Node uuidNode = mainChildNL.item(j);
					if(uuidNode.getNodeName().compareToIgnoreCase(TAG_UIC)==0)
						return uuidNode.getTextContent();
				}
			}
		}
		return UIC;
	}
	
	/**
	 * A null UIC is rejected, and an empty one accepts any machine. Any other value must equal the
	 * hardware string with its dashes removed, compared case-sensitively: hardware A1-B2-C3 must
	 * appear in the file as A1B2C3.
	 */
	public boolean checkUIC(String uic, String fileName) throws UnknownHostException, SocketException, IllegalBlockSizeException, BadPaddingException
	{
		UIC = new  hwAddress().getHWAddressStr();
		if (uic==null)
		{
			Log4.error("Unique computer ID in license file "+fileName+" is absent");
			return false;
		} 
		else  if(uic.length()>0)
		{
			final String withoutDashes = UIC.replaceAll("-", "");
			if( uic.compareTo(withoutDashes)!=0)
			{
				Log4.error("Unique identificator of computer in license file "+fileName+" is wrong!");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Obtaining of list of guids
	 * @param dom - {@link Document} to parsing
	 * @return - true, if all licenses in the document are expired
	 * @throws ParseException 
	 * @throws Exception 
	 */
	public boolean getGUIDSfromDOM(Document dom,HashMap <String,LicensedDataFilter> mainList,boolean readPlugins) throws Exception, ParseException
	{
		// Starts as true and becomes false as soon as any UUID has a finish date after now. A
		// document without a license root therefore reports true, meaning all expired.
		boolean oldLic = true;
		
		NodeList rootNL = dom.getChildNodes();
		for(int i=0;i<rootNL.getLength();i++)
		{
			Node mainNode = rootNL.item(i);
			if(mainNode.getNodeName().compareToIgnoreCase(TAG_ROOT)==0)
			{
				NodeList mainChildNL = mainNode.getChildNodes();
				for(int j=0;j<mainChildNL.getLength();j++)
				{
					Node uuidNode = mainChildNL.item(j);
					if(uuidNode.getNodeName().compareToIgnoreCase(TAG_UUID)==0)
					{
						oldLic = parseOneUidLicenseParams(mainList, readPlugins, oldLic, uuidNode);
					}
					else if(uuidNode.getNodeName().compareToIgnoreCase(TAG_ORG_NAME)==0)
						checkNodeForOrganizationName(uuidNode.getFirstChild());
				}
				// Only the first element named license, in any letter case, is processed.
				return oldLic;
			}
		}
		return oldLic;
	}
	
	
	/**
	 * Takes the value of the NAME element's first child, which is its text node.
	 */
	private void checkNodeForOrganizationName(Node uuidNode)
	{
		organization=uuidNode.getNodeValue();
	}

	/**
	 * Gets license parameters for one UID and add them into current list
	 * 
	 * @param mainList - current list of licenses
	 * @param readPlugins - if true, then plugin lists also will be readed
	 * @param oldLic - if true, the license is expired
	 * @param uuidNode - UID node
	 * @return true, if license for current UID is expired
	 * @throws Exception
	 * @throws ParseException
	 */
	protected boolean parseOneUidLicenseParams(HashMap<String, LicensedDataFilter> mainList, boolean readPlugins, boolean oldLic, Node uuidNode) throws Exception, ParseException 
	{
		// Attribute names are matched case-sensitively. Any attribute other than start, finish or
		// enabled rejects the whole license.
		NamedNodeMap attrPar =	uuidNode.getAttributes();

		boolean enFl = false;
		String start = null;
		String finish = null;
		String enabled = null;
		for(int l=0;l<attrPar.getLength();l++)
		{
			String attrName = attrPar.item(l).getNodeName();
			if (attrName.compareTo(START_ATTR)==0)
				start = attrPar.item(l).getNodeValue();
			else
			if (attrName.compareTo(FINISH_ATTR)==0)
				finish = attrPar.item(l).getNodeValue();
			else
			if (attrName.compareTo(ENABLED_ATTR)==0)
				enabled = attrPar.item(l).getNodeValue();
			else
				throw new Exception("Wrong format of license!");
		}

		Date stDate = null;
		Date fDate = null;
		// An empty or missing start attribute leaves the start date null.
		if (start!=null && start.length()>0)
			stDate = formatter.parse(start);
		if (finish!=null && finish.length()>0)
			fDate = formatter.parse(finish);
		// A missing enabled attribute means enabled; any value other than "true", ignoring case,
		// means disabled.
		if (enabled==null)
			enFl = true; 
		else
			enFl = Boolean.parseBoolean(enabled);
		// A finish date must be present here for the comparison; only a finish after the current
		// moment marks the license as not expired.
		if (fDate.after(new Date()))
			oldLic = false;
		LicensedDataFilter newLic = new LicensedDataFilter(new Date[]{stDate,fDate},enFl);


		NodeList uuidChildNL = uuidNode.getChildNodes();
		String uuid = null;
		
		for(int k=0;k<uuidChildNL.getLength();k++)
		{
			Node pluginNode = uuidChildNL.item(k);
			// The UUID is the element's direct text. If the text is split around plugin children,
			// the last text node wins.
			if(pluginNode.getNodeName().compareToIgnoreCase("#text")==0)
				uuid = pluginNode.getNodeValue();
			else
				if(pluginNode.getNodeName().compareToIgnoreCase(TAG_PLUGIN)==0 && readPlugins)
				{
					NamedNodeMap attrParPlug =	pluginNode.getAttributes();
					String plugin = pluginNode.getTextContent();
					boolean enPlFl = false;
					String enabledPlugin = null;
					for(int l=0;l<attrParPlug.getLength();l++)
					{
						String attrName = attrParPlug.item(l).getNodeName();
						if (attrName.compareTo(ENABLED_ATTR)==0)
							enabledPlugin = attrParPlug.item(l).getNodeValue();
						else
							Log4.warn("Wrong license file format");
					}
					if(plugin==null)
						Log4.warn("Wrong file format");
					else
					{
						if (enabledPlugin==null)
							enPlFl = true;
						else						
						{
							enPlFl = Boolean.parseBoolean(enabledPlugin);
						}
						newLic.addPlugin(plugin, enPlFl);
					} 
				}
		}		
		
		// A UUID shorter than 33 characters rejects the license. Because this throws, entries
		// already added from the same document stay in the map.
		if(uuid==null || uuid.length()<33)
			throw new Exception("Wrong format of license!");
		else
		{
			// Merges with an existing entry for the same UUID in this map, the same way
			// readAllLicenseFiles merges across files.
			LicensedDataFilter curLic = mainList.get(uuid);
			if (curLic!=null)
				newLic.additionTwoLicenses(curLic.getValidity());
			mainList.put(uuid,newLic);
		}
		return oldLic;
	}
	
	
	
	/***
	 * Create new section in DOM
	 * @param dom - {@link Document} to add new section in it
	 * @param rootElement 
	 * @param nameTag - name tag in XML file
	 * @param attributesTag - {@link Attribute} of this tag
	 * @param TAG -type of Tag: <strong> ORGANIZATION, UID, UIC, PLUGIN.</strong>
	 * @param plugins - list of plugins with enabling status 
	 * @throws DOMException
	 */
	public void addSectionToDom(Document dom, Element rootElement, String nameTag, String attributesTag[], String TAG, HashMap<String,Boolean> plugins) throws DOMException
	{
		
		// Only UUID sections get attributes and plugin children; for UIC, NAME or any other tag
		// the element carries just its text.
		Element element=dom.createElement(TAG);				
		element.setTextContent(nameTag);
		if (TAG.compareTo(TAG_UUID)==0)
		{
			if (attributesTag!=null)
			{
				element.setAttribute(START_ATTR, attributesTag[0]);
				element.setAttribute(FINISH_ATTR, attributesTag[1]);
				// The enabled attribute is optional, so a two-element array writes only the dates.
				if (attributesTag.length>2) 
						element.setAttribute(ENABLED_ATTR, attributesTag[2]);
			}
			if (plugins!=null)
				for (Map.Entry<String, Boolean> plugin: plugins.entrySet())
				{
					Element  plElement=dom.createElement(TAG_PLUGIN);
					plElement.setTextContent(plugin.getKey());
					plElement.setAttribute(ENABLED_ATTR, plugin.getValue().toString());
					element.appendChild(plElement);
				}
			rootElement.appendChild(element);
		}
		else
		
		if (TAG.compareTo(TAG_UIC)==0) 
		{
		
		}
		else
		if (TAG.compareTo(TAG_ORG_NAME)==0) 
		{
		
		}
		
		rootElement.appendChild(element);
		
	}
	/**
	 * Название интерфейса, о использовании котрого - говорит его наличие.<p>
	 * Если данный интерфейс есть в плагине, то на этот плагин нужна лицензия
	 */
	private static String interfaceGUIDName = "iLicense";

	/**
	 * Configuration section whose keys are plugin short names with spaces removed and whose values
	 * are booleans.
	 */
	private static final String ENABLED_SECTION="enabledPlugin";
	
	/**
	 * Defined is license is exist for needed plugin 
	 * @param obj - plugin
	 * @return true, if license exists
	 */
	public boolean isLicensed(Object obj) 
	{
		// Plugins that do not directly implement the license interface pass right away. Licensed
		// ones need a loaded UUID entry that is valid now and an enabled flag in the
		// configuration.
		Class<?> classForCurrentObject = obj.getClass();
		if (classForCurrentObject != null) 
		{
			boolean isSecured = isNeedLicense(classForCurrentObject);
			if (isSecured) // нужна ли лицензия
			{
				iLicense plugin=(iLicense)obj;
				// With no licenses loaded at all, every plugin that needs one is refused.
				if (!isLicenseExists())	
				{
					return false; // все модули не лицензированные
				}
				String curUUID = plugin.getUUID();
				if (isUUIDContain(curUUID))
				{
					if (isValidityTimeExpire(curUUID))
					{
						// Truncated whole days left. Zero or less is logged as expiring today,
						// since an expired license does not reach this point.
						int cal = getTimeToEndLicense(curUUID, new Date());
						if(cal>0)
							Log4.info("A validity period for "+classForCurrentObject.getName()+" will end in "+cal+ " days. ");
						else
							Log4.warn("License for "+classForCurrentObject.getName()+" expire today.");

						// A valid license still yields false if the plugin is switched off in the
						// enabledPlugin section.
						return isParamExists((iPlugin)obj);						
					}
					else 
					{
						Log4.warn("License for "+classForCurrentObject.getName()+" is expired.");
						return false;
					}
				}					
				else											
				{
					Log4.warn("Plugin "+classForCurrentObject.getName()+" is not licensed.");
					return false;
				}
				
								
			}
			else 
			{
				Log4.trace("Plugin "+classForCurrentObject.getName()+" don't need a license.");
			}
		}
		else 
		{
			Log4.error("Error in process of loading plugin "	+ " cannot retrieve a class name of following object: "	+ obj.toString());
		return false;
		}
		return true;
	}

	/**
	 * returns days to the end of license
	 * @param uuid - UUID 
	 * @param now - current time
	 * @return number of days to the end of license
	 */
	public int getTimeToEndLicense(String uuid,Date now)
	{
		// Assumes the UUID is present in guids; isLicensed checks that before calling.
		Date time[] = guids.get(uuid).getValidity();
		if(time!=null && time.length>=2 && time[1]!=null)
		{
			// Milliseconds are divided down to whole hours and then to whole days, both truncating
			// toward zero. A finish 3 days and 5 hours away gives 77 hours, then 3 days; 10 hours
			// past gives 0.
			int days= (int)(( time[1].getTime() -now.getTime())/3600000)/24 ;
			return days;
		}
		else
			return 0;
	}
	
	/**
	 * Despite its name, true here means the license is in force now, and isLicensed treats it that
	 * way.
	 */
	private boolean isValidityTimeExpire(String curUUID) 
	{
		Date now= new Date();
		return guids.get(curUUID).isValidity(now);
	}

	/**
	 * Defined, does the plugin need a license
	 * @param classForCurrentObject - plugin object
	 * @return true, if license needed
	 */
	public boolean isNeedLicense(Class<?> classForCurrentObject) 
	{
        // getInterfaces lists only interfaces declared directly by this class, not those of
        // superclasses or superinterfaces.
        Class[] arrayOfInterfaces = classForCurrentObject.getInterfaces();

        for (Class<?> oneOfInterfaces: arrayOfInterfaces)
        {
        	// Class.toString gives "interface" followed by the qualified name, so the text after
        	// the last dot is the simple name compared below.
        	String foundNameOfAnInterface = oneOfInterfaces.toString();
        	int indexOfLastDot=foundNameOfAnInterface.lastIndexOf(".");
        	foundNameOfAnInterface = foundNameOfAnInterface.substring(indexOfLastDot+1);
			
			if(foundNameOfAnInterface.equals(interfaceGUIDName))
			{
				return true;
			}
        }
		return false;
	}

	/**
	 * @param obj - plugin object
	 * @return - true if enabled section is exist
	 */
	private boolean isParamExists(iPlugin obj) 
	{
		// On first sight of a plugin, it is recorded as enabled in the configuration and the file
		// is saved. On later calls the stored flag decides. In both cases the plugin is added to
		// its UUID's plugin list with that flag.
		String name = obj.getShortName();
		String uuid = ((iLicense)obj).getUUID();
		String nameForParam = name.replace(" ", "");
		// Spaces are removed so that the short name can be used as a configuration key.
		boolean value =  getParam().isKeyExist(ENABLED_SECTION, nameForParam);
		if (!value)
		{
			getParam().setKeyBoolValue(ENABLED_SECTION, nameForParam, true);
			try {
				getParam().Save();
			} catch (ConfigurationException e) {
				Log4.warn("Cannot save parameter into file:",e);
			}
			guids.get(uuid).addPlugin(name,true);
			return true;
		}
		else
		{
			boolean fl = getParam().getKeyBoolValue(ENABLED_SECTION, nameForParam,true);
			guids.get(uuid).addPlugin(name,fl);
			return fl;
		}	
	}
	
	/**
	 * False for the first Stop only. That Stop keeps the map and sets the flag, so each later Stop
	 * clears the map, unless setListClear resets the flag first.
	 */
	private boolean needClear = false;
	
	public  void setListClear(boolean isClear) 
	{this.needClear = isClear;}
	
	public void Stop()
	{
		super.Stop();
		if ( needClear ) 
			guids.clear();
		else needClear = true;
	}

	/**
	 * Stop then Start on the same holder. If Start fails, systemExit.exit ends the application.
	 */
	public void Restart()
	{
		Stop();
		try 
		{
			Start(pluginHolder);
		} catch (Exception e) {
			systemExit.exit("Application could not be started", e);
		}
	}

	public boolean needRestart()
	{
		return super.needRestart();
	}

	public String getDescription()
	{
		return "License file storage";
	}

	public boolean isStarted() 
	{
		return super.isStarted();
	}

	public int getPriority()
	{
		return 3;
	}
	
	public String getShortName()
	{
		return "License Storage Plugin";
	}
	
	
	/**
	 * True when at least one UUID is loaded.
	 */
	public boolean isLicenseExists() 
	{
		if(guids==null || guids.isEmpty()) return false;
		return true;
	}
	
	/**
	 * Check if current UUID is exist in the the list 
	 * @param uuid- uuid for check
	 * @return true if it is exist
	 */
	private boolean isUUIDContain(String uuid) 
	{
		if (guids.containsKey(uuid))
			return true;
		else return false;
	}

	protected static final String plf_string = "Processing license file, ";
	
	/**
	 * Get coded array from remote host and store configuration in XML file.
	 * @param file - array for store
	 * @param isWhole - if true - this is a new file, else this is a part of newest file (for time to end of license)
	 * @return -<br>
	 * 0 - no error<br>
	 * 1 - license was change and should be restarted<br>
	 * 2 - license enable/disable is changed<br>
	 * 3 - valid dates is changed (without license changing)			
	 * 4 - cannot parse XML file<br>
	 * 5 - cannot get parameters<br>
	 * 6 - cannot check file<br>
	 * 7 - invalid hardware ID
	 */
	@Override
	public int applyReceivedXMLConfigLicense(byte[] file, boolean isWhole) {
		// When isWhole is false, the bytes are unsigned XML used only to sync enabled flags and
		// compare dates. When isWhole is true, they are a complete signed license file that is
		// verified, stored and reread.
		try 
		{
			if (!isWhole)
			{
				// Parsing does not change guids; the received map is used only to compare with
				// guids and to drive the enabled flags.
				HashMap<String,LicensedDataFilter> recLicense = getLicenseFromXML(file); //try to get list of license
				boolean isValidityChanged = 
				isLicenseFileWasChange(recLicense);
				boolean isActivityChanged = false;
				for (Map.Entry<String, LicensedDataFilter> uuid:recLicense.entrySet())
				{
					String num = uuid.getKey();
					boolean recivedEnable = uuid.getValue().isEnabled();
					LicensedDataFilter ldf = guids.get(num);				
					if (ldf!=null)
					{
						// For each plugin already recorded under a received UUID, the
						// configuration flag is set to the UUID's received enabled state whenever
						// the key is missing or differs.
						for (Map.Entry<String, Boolean> pl:ldf.getPlugins().entrySet())
						{
							String name = pl.getKey();
							String nameForParam = name.replace(" ", "");
							boolean value =  getParam().isKeyExist(ENABLED_SECTION, nameForParam);
							if (!value)
							{
								getParam().setKeyBoolValue(ENABLED_SECTION, nameForParam, recivedEnable);
								guids.get(num).addPlugin(name,recivedEnable);
								isActivityChanged = true;
							}
							else
							{
								boolean fl = getParam().getKeyBoolValue(ENABLED_SECTION, nameForParam,true);
								if (fl!=recivedEnable)
								{
									getParam().setKeyBoolValue(ENABLED_SECTION, nameForParam, recivedEnable);
									guids.get(num).addPlugin(name,recivedEnable);
									isActivityChanged = true;
								}
							}	  	
						}
					}
				}
				// The configuration is saved only when a flag actually changed.
				if (isActivityChanged) getParam().Save();
				// When both flags and dates changed, the code returns 1 without rereading the
				// files. Otherwise a fresh read of the stored files decides between 1, 2, 3 and 0,
				// in that order of priority.
				if (isActivityChanged && isValidityChanged) return 1; else
				{
					HashMap<String, LicensedDataFilter> newGuids = new HashMap<>(); 
					// The reread goes into a new map, so guids stays as loaded until a restart. It
					// can still delete expired or malformed files and update the organization
					// name.
					readAllLicenseFiles(newGuids);
					if(isLicenseFileWasChange(newGuids)) return 1;
					else 
					if (isActivityChanged) return 2;
					else
					if (isValidityChanged) return 3;
					else return 0;
				}
			}
			else
			{
				// A received file is verified before it is parsed or written. A file that fails is
				// never stored.
				if (!isLicenseFileCorrect(file))
				{
					Log4.error("License file is corrupted");
					return 6;					
				}
				Document dom = new ParamStoragePluginProp().
						getDocumentFromByteArray(Arrays.copyOfRange(file, 0, file.length - hashLength));
				String uic = getUICfromDOM(dom);
				boolean isCorrectUIC = checkUIC(uic,"Input file");
				if (!isCorrectUIC)
				{
					Log4.error("License file is not saved because wrong Computer identifier");
					return 7;
				}					
				File storeLicDir = new File(defaultLicenseStorageName);
				try
				{ 
					boolean fl = true;
					// fl stays true when the directory already exists. A failed mkdirs is turned
					// into a SecurityException so that it maps to code 5.
					if (!storeLicDir.exists()) fl = storeLicDir.mkdirs();
					if (!fl) throw new SecurityException();
					// The name comes from the current time in milliseconds, so each received file
					// gets a new name beside the older ones; the merge step combines them per
					// UUID.
					FileOutputStream fileStream=new FileOutputStream(defaultLicenseStorageName+"/license"+new Date().getTime()+".lic");
					fileStream.write(file);
					fileStream.close();
					HashMap<String, LicensedDataFilter> newGuids = new HashMap<>(); 
					readAllLicenseFiles(newGuids);
					if(isLicenseFileWasChange(newGuids)) return 1;
					else
						return 0;
				}catch (SecurityException e) 
				{
					Log4.error("License file is not saved - access is not allowed:",e);
					return 5;
				} catch (IOException e) 
				{
					Log4.error("License file saving is failed:",e);
					return 5;
				}
			}
		} catch (ParseException e) {
			Log4.error(plf_string+"XML parsing error",e);
			return 4;
		} catch (ConfigurationException e) {
			Log4.error(plf_string+"incorrect configuraiton file",e);
			return 5;
		} catch (UnknownHostException e) {
			Log4.error(plf_string+"unknown error",e);
			return 7;
		} catch (SocketException e) {
			Log4.error(plf_string+"communication problem",e);
			return 7;
		} catch (FileNotFoundException e) {
			Log4.error(plf_string+e.getMessage());
			return 5;
		} catch (Exception e) {
			Log4.error(plf_string+"general error:",e);
			return 4;
		}
	}

	/**
	 * 
	 * @return dom file with license
	 */
	@Override
	public byte[] retriveConfigLicenseinXML() 
	{
			// Any failure, during building or during conversion, is reported as null.
			try {
			Document dom=getDomfromGuidsList(guids);// get DOM from license list
			byte []sendLic = ((ParamStoragePluginProp)getParam()).getByteArrayFromDOM(dom); //get DOM in byte array to send
			return sendLic;
			} catch (Exception e) {return null;}
	
	}
	public void getFileFromDOM(Document dom, String path) throws IOException, TransformerFactoryConfigurationError, TransformerException {
		// An identity Transformer writes the DOM unchanged as XML to the given path, replacing any
		// existing file.
		Transformer tr = TransformerFactory.newInstance().newTransformer();
		FileOutputStream fileStream=new FileOutputStream(path);
		tr.transform(new DOMSource(dom), new StreamResult(fileStream));
		fileStream.flush();
		fileStream.close();
	}

	/**
	 * Shared by every instance. It is created once by initializeKey and used by
	 * isLicenseFileCorrect, which requires Start to have built it first.
	 */
	private static Cipher chiper = null;
	
	/** RSA public key modulus (placeholder) */
	private final static byte[] pubModul=new byte []{ 0x00 };
	private final static byte[] pubExponent=new byte []{0x01, 0x00, 0x01};
	

	private void initializeKey() throws FileNotFoundException, IOException,
	NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidKeySpecException, InvalidKeyException
	{
	// BigInteger reads each array as a big-endian two's-complement number, which makes up the
	// public key modulus and exponent.
	BigInteger pub_m = new BigInteger(pubModul);
	BigInteger pub_x = new BigInteger(pubExponent);
	RSAPublicKeySpec new_pubks = new RSAPublicKeySpec(pub_m, pub_x);
	KeyFactory kf = KeyFactory.getInstance("RSA");
	PublicKey publicKey = kf.generatePublic(new_pubks);
	chiper = Cipher.getInstance("RSA");
	chiper.init(Cipher.DECRYPT_MODE, publicKey);
	}

	/**
	 * Rereads every license file into a fresh map. It restarts the whole plugin holder only when
	 * the UUID count or any validity period differs from the loaded map.
	 */
	@Override
	public void startProcess() 
	{
		HashMap<String,LicensedDataFilter> newGuids = new HashMap<String,LicensedDataFilter>();
		readAllLicenseFiles(newGuids);
		if(isLicenseFileWasChange(newGuids))
		{
			Log4.info("License file was changed. Server should be restarted.");
			pluginHolder.Restart();
		}
		else
			Log4.debug("License file is not changed.");
			
	}
	
}
