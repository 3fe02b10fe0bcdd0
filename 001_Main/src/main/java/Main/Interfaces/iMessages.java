/*
 * Looks up message strings by key, either plain or as UTF, and reports the selected coding and the
 * available languages.
 */
package Main.Interfaces;

import java.util.LinkedList;

/**
 * Implements functions to retrieve strings
 */
public interface iMessages {

	public String getString(String key);
	public String getSelectedCoding();
	public LinkedList<String> getLanguages();
	public String getLanguageStandart(String language);
	public String getUTFString(String key);
}
