/*
 * Keeps the platform's parameters in a commons-configuration INIConfiguration whose keys are
 * "section.key", and maps each typed getter and setter of iParam onto string, int or boolean
 * lookups of that key. Start loads the file before the plugin base starts; setters change only
 * memory until Save writes the file, and reload rereads it. The whole configuration can also be
 * exported as XML of section and key elements, and replaced from such XML, which is saved to the
 * file before it takes effect.
 */
package Main.Classes;

import Main.Classes.Util.Convert;
import Main.Classes.Util.DiskTools;
import Main.Interfaces.iParam;
import Main.Interfaces.iPluginHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.INIConfiguration;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * System parameters, kept in an ini file: "[section]" lines followed by "key=value" lines. The file
 * is the one named by the "inifile=" start argument, or SystemParameters.ini in the work path.
 */
public class ParamStoragePluginProp extends BasePlugin implements iParam {
	private static final Logger Log4 = Logger.getLogger(ParamStoragePluginProp.class);

	public static final String DEFAULT_INI_FILE = "SystemParameters.ini";

	private static final String TAG_ROOT = "parameters";
	private static final String TAG_SECTION = "section";
	private static final String TAG_KEY = "key";
	private static final String ATTR_NAME = "name";

	/**
	 * Starts empty, so lookups made before Start return their defaults; Start and
	 * applyReceivedXMLFileEx each replace it with a fresh object.
	 */
	private INIConfiguration config = newConfiguration();

	private static INIConfiguration newConfiguration() {
		INIConfiguration c = new INIConfiguration();
		// values such as "a,b,c" stay one value
		c.setDelimiterParsingDisabled(true);
		return c;
	}

	@Override
	public void Start(iPluginHolder ph) throws Exception {
		String iniFile = DiskTools.getCmdLineParam("inifile");
		if (iniFile == null || iniFile.length() == 0) {
			iniFile = DiskTools.getPath() + File.separator + DEFAULT_INI_FILE;
		}
		Log4.info("Loading parameters from " + iniFile);
		// Loads into a new object and swaps it in only after load succeeds; if load throws, the
		// old configuration stays and super.Start is not reached.
		INIConfiguration c = newConfiguration();
		c.setFile(new File(iniFile));
		c.load();
		config = c;
		super.Start(ph);
	}

	/**
	 * Example: sector "tcpprovider" and key "port" give "tcpprovider.port", which INIConfiguration
	 * reads as key port in section [tcpprovider].
	 */
	private static String fullKey(String sector, String key_name) {
		return sector + "." + key_name;
	}

	@Override
	public String getKeyValue(String sector, String key_name, String _def_value) {
		return config.getString(fullKey(sector, key_name), _def_value);
	}

	@Override
	public void setKeyValue(String sector, String key_name, String value) {
		config.setProperty(fullKey(sector, key_name), value);
	}

	@Override
	public int getKeyIntValue(String sector, String key_name, int _def_value) {
		return config.getInt(fullKey(sector, key_name), _def_value);
	}

	@Override
	public void setKeyIntValue(String sector, String key_name, int value) {
		setKeyValue(sector, key_name, Integer.toString(value));
	}

	@Override
	public boolean getKeyBoolValue(String sector, String key_name, boolean _def_value) {
		return config.getBoolean(fullKey(sector, key_name), _def_value);
	}

	@Override
	public void setKeyBoolValue(String sector, String key_name, boolean value) {
		setKeyValue(sector, key_name, Boolean.toString(value));
	}

	/**
	 * The value is kept as a hex string.
	 */
	@Override
	public byte[] getKeyByteArrayValue(String sector, String key_name, byte[] byteArrayValuePtr) {
		String value = getKeyValue(sector, key_name, null);
		// Only an absent key yields the given default; a present value, even an empty one, is
		// converted.
		return value == null ? byteArrayValuePtr : Convert.toByteArray(value);
	}

	@Override
	public void setKeyByteArrayValue(String sector, String key_name, byte[] ByteArrayValueptr) {
		setKeyValue(sector, key_name, Convert.toHexStringS(ByteArrayValueptr));
	}

	/**
	 * @return {key, value} rows in file order, or null when the section does not exist
	 */
	@Override
	public String[][] getKeysAndValues(String secName) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String prefix = secName + ".";
		// getKeys(secName) yields keys under that prefix; the startsWith test keeps only those
		// with the dot, so "comm.port" becomes the row {"port", value}.
		for (Iterator<String> keys = config.getKeys(secName); keys.hasNext();) {
			String key = keys.next();
			if (key.startsWith(prefix)) {
				rows.add(new String[] { key.substring(prefix.length()), config.getString(key) });
			}
		}
		// An existing section with no keys still gives an empty array, so null means only that the
		// name is not a section; retriveConfigFileinXMLEx relies on this to loop over sections
		// without a null check.
		if (rows.isEmpty() && !config.getSections().contains(secName)) {
			return null;
		}
		return rows.toArray(new String[rows.size()][]);
	}

	@Override
	public void Save() throws ConfigurationException {
		// Writes to the file set by Start or by the last applied XML.
		config.save();
	}

	@Override
	public void reload() {
		// Rereads that file, so values set since the last Save are lost.
		config.reload();
	}

	@Override
	public boolean isKeyExist(String sector, String key_name) {
		return config.containsKey(fullKey(sector, key_name));
	}

	@Override
	public void setKeyListValue(String sector, String key_name, String[] value) {
		// Example: {"a","b"} is stored as "a,b", kept as one string because delimiter parsing is
		// off.
		setKeyValue(sector, key_name, String.join(",", value));
	}

	@Override
	public String[] getKeyListValue(String sector, String key_name, String[] defValue) {
		String value = getKeyValue(sector, key_name, null);
		// split drops trailing empty parts: "a,," reads back as {"a"}, and an empty stored value
		// as one empty string.
		return value == null ? defValue : value.split(",");
	}

	@Override
	public void clearKeyValue(String sector, String key_name) {
		config.clearProperty(fullKey(sector, key_name));
	}

	@Override
	public boolean applyReceivedXMLFile(byte[] loc_paramxml) {
		return applyReceivedXMLFileEx(loc_paramxml);
	}

	/**
	 * Replaces the whole configuration with the one in the XML made by retriveConfigFileinXMLEx and
	 * saves it to the ini file.
	 * 
	 * @return false when the XML cannot be read or the file cannot be saved
	 */
	@Override
	public boolean applyReceivedXMLFileEx(byte[] loc_paramxml) {
		try {
			Document dom = getDocumentFromByteArray(loc_paramxml);
			// Built apart from the live configuration and given the same file, so a parse or save
			// failure leaves the current values untouched.
			INIConfiguration c = newConfiguration();
			c.setFile(config.getFile());
			NodeList sections = dom.getDocumentElement().getElementsByTagName(TAG_SECTION);
			for (int i = 0; i < sections.getLength(); i++) {
				Element section = (Element) sections.item(i);
				NodeList keys = section.getElementsByTagName(TAG_KEY);
				for (int j = 0; j < keys.getLength(); j++) {
					Element key = (Element) keys.item(j);
					// Each key element is stored under its enclosing section's name; a section
					// element with no key elements adds nothing, so that section does not appear
					// in the saved file.
					c.addProperty(fullKey(section.getAttribute(ATTR_NAME), key.getAttribute(ATTR_NAME)),
							key.getTextContent());
				}
			}
			// Saving before the swap keeps file and memory in step; if save throws, config is left
			// as it was and false is returned.
			c.save();
			config = c;
			return true;
		} catch (Exception e) {
			Log4.error("Received configuration is not applied", e);
			return false;
		}
	}

	@Override
	public byte[] retriveConfigFileinXML() {
		return retriveConfigFileinXMLEx();
	}

	/**
	 * @return the whole configuration as XML: sections holding their keys; never null
	 */
	@Override
	public byte[] retriveConfigFileinXMLEx() {
		try {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = dom.createElement(TAG_ROOT);
			dom.appendChild(root);
			for (Object sectionName : config.getSections()) {
				Element section = dom.createElement(TAG_SECTION);
				section.setAttribute(ATTR_NAME, sectionName.toString());
				root.appendChild(section);
				for (String[] row : getKeysAndValues(sectionName.toString())) {
					Element key = dom.createElement(TAG_KEY);
					key.setAttribute(ATTR_NAME, row[0]);
					key.setTextContent(row[1]);
					section.appendChild(key);
				}
			}
			// On failure the catch below returns an empty array, not null; fed back to
			// applyReceivedXMLFileEx, it fails to parse and yields false.
			return getByteArrayFromDOM(dom);
		} catch (Exception e) {
			Log4.error("Configuration could not be written as XML", e);
			return new byte[0];
		}
	}

	public Document getDocumentFromByteArray(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Makes the parser reject any document with a DOCTYPE declaration; the XML written by
		// retriveConfigFileinXMLEx has none, so the round trip still parses.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	public byte[] getByteArrayFromDOM(Document dom) throws TransformerException {
		Transformer tr = TransformerFactory.newInstance().newTransformer();
		// Output bytes are UTF-8, and the transformer's XML declaration names that encoding for
		// the parser on the other side.
		tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tr.transform(new DOMSource(dom), new StreamResult(out));
		return out.toByteArray();
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public String getShortName() {
		return "Parameters Storage";
	}
}
