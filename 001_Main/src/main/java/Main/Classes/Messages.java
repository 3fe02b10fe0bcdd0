/*
 * Localization plugin that finds message bundles in a storage folder and picks a language. It
 * loads that language's bundle through a class loader that maps resource names to files in the
 * folder, then serves strings re-decoded by the bundle's Encoding key. There are two entry paths.
 * Start reads the settings from the parameter file and may save a default language there; init
 * takes them as arguments and saves nothing. Both run searchLanguageFiles, setLanguage, loading
 * the bundle, and setCoding in that order. Until a bundle loads, lookups return fallback strings.
 */
package Main.Classes;

import Main.Classes.Util.systemExit;
import Main.Interfaces.iMessages;
import Main.Interfaces.iPluginHolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

public class Messages extends BasePlugin implements iMessages {
	private static final Logger Log4 = Logger.getLogger(Messages.class);
	/**
	 * Section and key names used to read settings from the parameter file.
	 */
	private String SECTION = "messages";
	private String KEY_FILE = "file";
	private String KEY_STORAGE_PATH = "storagepath";
	private String KEY_LANGUAGE = "language";

	private ResourceBundle resourceBundel = null;
	/**
	 * Maps a language code taken from a file name to that bundle's decoded LanguageName.
	 */
	private HashMap<String, String> languages = new HashMap<String, String>();

	private String languageFileName = null;
	private String selectedCoding;
	private String selectedLanguage;
	private File storage;

	/**
	 * Any failure reading settings or loading the bundle ends in systemExit.exit with a message.
	 */
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);

		try {
			getParameters();
			initialize(true);
		} catch (Exception e) {
			systemExit.exit("Cannot start message translation service", e);
		}

	}

	/**
	 * setLanguage must fill selectedLanguage before the bundle loads, and setCoding needs the
	 * loaded bundle.
	 */
	private void initialize(boolean plug_in) throws Exception {
		searchLanguageFiles();
		setLanguage(plug_in);

		resourceBundel = ResourceBundle.getBundle(languageFileName, new Locale(selectedLanguage), new ownClassLoader(
				storage.getAbsolutePath()));

		setCoding();
	}

	/**
	 * Errors are only logged, so resourceBundel may stay null and getString then returns
	 * fallbacks.
	 */
	public void init(String languageFileName, String storage, String selectedLanguage) {
		try {
			this.languageFileName = languageFileName;
			this.storage = new File(storage);
			this.selectedLanguage = selectedLanguage;
			initialize(false);
		} catch (Exception e) {
			Log4.error("Cannot initalize localization plugin", e);
		}
	}

	/**
	 * Throws when the file name or storage path is missing or the path is not an existing folder.
	 * The language may be null here; setLanguage resolves it later.
	 */
	private void getParameters() throws Exception {
		languageFileName = getParam().getKeyValue(SECTION, KEY_FILE, null);
		selectedLanguage = getParam().getKeyValue(SECTION, KEY_LANGUAGE, null);
		if (languageFileName == null) {
			throw new Exception(
					"Unknown general languages file name. Check parameter 'messages.file' in parameter file.");
		}
		String storage = getParam().getKeyValue(SECTION, KEY_STORAGE_PATH, null);
		if (storage == null) {
			throw new Exception(
					"Unknown folder with language files. Check parameter 'messages.storagepath' in parameter file.");
		}
		this.storage = new File(storage);
		if (!this.storage.exists() || !this.storage.isDirectory()) {
			throw new Exception(String.format("Language files storage path incorrect. Check folder exists: '%s'",
					storage));
		}
	}

	/**
	 * Takes the code between the first "_" and the first "." of each matching name. For example,
	 * "messages_ru.properties" with file name "messages" gives "ru". A bad name, such as one with
	 * no ".", is logged and skipped. Other failures are rethrown with only their message.
	 */
	private void searchLanguageFiles() throws Exception {
		try {
			String[] languageFiles = storage.list();
			String storage = this.storage.getAbsolutePath();
			for (String name : languageFiles) {
				try {
					if ((storage + "/" + name).contains(languageFileName) && name.contains("_")) {
						int ind1 = name.indexOf("_"), ind2 = name.indexOf(".");
						if (ind1 != -1) {
							String lang = name.substring(ind1 + 1, ind2);
							if (lang == null)
								return;
							ResourceBundle rb = ResourceBundle.getBundle(languageFileName, new Locale(lang),
									new ownClassLoader(storage));
							languages.put(lang, decode(rb.getString("LanguageName"), rb.getString("Encoding")));
						}
					}
				} catch (Exception ee) {
					Log4.warn("Error during searh of localization messages", ee);
				}
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * A missing language falls back to the JVM default locale's language. It is written back to
	 * the parameter file only on the plugin path.
	 */
	private void setLanguage(boolean plug_in) throws Exception {
		try {
			boolean changed = false;

			if (selectedLanguage == null) {
				Locale loc = Locale.getDefault();
				selectedLanguage = loc.getLanguage();
				changed = true;
			}

			if (plug_in && changed) {
				getParam().setKeyValue(SECTION, KEY_LANGUAGE, selectedLanguage);
				getParam().Save();
			}
		} catch (Exception e) {
			throw new Exception(String.format("Cannot write language and coding settings to ini (%s)", e.getMessage()));
		}
	}

	/**
	 * A missing Encoding key throws from getString; an empty value is rejected here.
	 */
	private void setCoding() throws Exception {
		selectedCoding = resourceBundel.getString("Encoding");
		if (selectedCoding.length() == 0) {
			throw new Exception("Incorrect language file: encoding declaration is not found.");
		}
	}

	/**
	 * Order follows the HashMap, not the files or the alphabet.
	 */
	public LinkedList<String> getLanguages() {
		LinkedList<String> languagesNames = new LinkedList<String>();
		Collection<String> col = languages.values();
		for (String str : col) {
			languagesNames.add(str);
		}
		return languagesNames;
	}

	/**
	 * Reverse lookup from display name to code by a linear scan; an unknown name gives "en".
	 */
	public String getLanguageStandart(String language) {
		String languageStandart = null;
		Set<String> keys = languages.keySet();
		for (String lang : keys) {
			if (languages.get(lang).compareTo(language) == 0) {
				languageStandart = lang;
				break;
			}
		}
		if (languageStandart == null)
			languageStandart = "en";
		return languageStandart;
	}

	public String getSelectedCoding() {
		return selectedCoding;
	}

	/**
	 * No bundle, a missing key or an unsupported charset all give key + "(not translated)".
	 */
	public String getString(String key) {
		try {
			String str = null;
			if (resourceBundel != null) {
				str = resourceBundel.getString(key);
				return decode(str, selectedCoding);
			}
		} catch (MissingResourceException e) {
		} catch (UnsupportedEncodingException e) {
		}

		return key + "(not translated)";
	}

	// Bundles are read as UTF-8, or as ISO-8859-1 when the file is not valid UTF-8. A bundle in
	// another declared Encoding is re-decoded from those ISO-8859-1 chars.
	private static String decode(String str, String coding) throws UnsupportedEncodingException {
		if (StandardCharsets.UTF_8.name().equalsIgnoreCase(coding))
			return str;
		// ISO-8859-1 turns each char 0-255 back into one byte, so the raw file bytes can be
		// decoded again with coding.
		return new String(str.getBytes(StandardCharsets.ISO_8859_1), coding);
	}

	/**
	 * Values go through getString, so they are decoded the same way; with no bundle the map is
	 * empty.
	 */
	public HashMap<String, String> getAllMessages() {
		HashMap<String, String> mess = new HashMap<String, String>();
		try {
			if (resourceBundel != null) {
				Iterator<String> iterator = resourceBundel.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					mess.put(key, getString(key));
				}
				return mess;
			}
		} catch (MissingResourceException e) {
		}

		return mess;
	}

	/**
	 * Returns the bundle text without decoding, and "!key!" when there is no bundle or no such
	 * key.
	 */
	public String getUTFString(String key) {
		try {
			String str = null;
			if (resourceBundel != null) {
				str = resourceBundel.getString(key);
				return new String(str);
			}
		} catch (MissingResourceException e) {
		}

		return '!' + key + '!';
	}

	public int getPriority() {
		return 70;
	}

	public String getShortName() {
		return "Messages";
	}

	/**
	 * Resolves each resource name to a file under storage and returns its URL whether or not the
	 * file exists.
	 */
	private class ownClassLoader extends ClassLoader {
		private String storage;

		public ownClassLoader(String storage) {
			this.storage = storage;
		}

		protected URL findResource(String name) {
			File f = new File(storage + "/" + name);
			if (Log4.isDebugEnabled())
				Log4.debug("Messages from " + f.getAbsolutePath());
			try {
				return f.toURI().toURL();
			} catch (MalformedURLException e) {
				Log4.error("Wrong localization resource URL", e);
				// The base ClassLoader.findResource returns null by default.
				return super.findResource(name);
			}
		}
	}
}
