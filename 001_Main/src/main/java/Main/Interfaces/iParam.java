package Main.Interfaces;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Sectioned key/value configuration. Setters change values in memory until Save is called.
 */
public interface iParam {
	
	public boolean applyReceivedXMLFile(byte[]  loc_paramxml);
	
	public  boolean applyReceivedXMLFileEx(byte[]  loc_paramxml);
	
	public byte[]  retriveConfigFileinXML();
	
	public byte[]  retriveConfigFileinXMLEx();
	
	/**
	 * _def_value is returned when the key is absent. SerialComm passes null so that a missing key
	 * fails its parse.
	 */
	public String getKeyValue(String sector, String key_name, String _def_value);
	
	public void setKeyValue(String sector, String key_name, String value);

	public int getKeyIntValue(String sector, String key_name, int _def_value);

	public void setKeyIntValue(String sector, String key_name, int value);
	
	public boolean getKeyBoolValue(String sector, String key_name, boolean _def_value);
	
	public void setKeyBoolValue(String sector, String key_name, boolean value);

	public byte[] getKeyByteArrayValue(String sector, String key_name, byte[] byteArrayValuePtr);
	
	public void setKeyByteArrayValue(String sector, String key_name, byte[] ByteArrayValueptr);
	
	/**
	 * Returns key/value pairs of one section as a two-column array.
	 */
	public String[][] getKeysAndValues(String secName);
	
	public void Save() throws ConfigurationException;
	
	public void reload();
	
	public boolean isKeyExist(String sector, String key_name);

	/**
	 * Adding new key value. If you used [test1]
	 *   key=value
	 *   in this case you can add string like test1.key=value(key1,key2)
	 */
	public abstract void setKeyListValue(String sector, String key_name, String[] value);

	/**
	 * Get array or key. Parses value. So if you have
	 *  [test1]
	 *   key=1,2,3,4,5
	 *   in this case you have array and wish to get it  key=1,2,3,4,5   like test1.key=1,2,3,4
	 */
	public abstract String[] getKeyListValue(String sector, String key_name, String[] defValue);

	
	
	/**
	 * Delete the key value from config
	 * Normally you can't use this method, due to every iParam belong to one plugin 
	 * @param sector - section
	 * @param key_name - key
	 */
	public abstract void clearKeyValue(String sector, String key_name);


}
