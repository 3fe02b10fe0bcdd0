package Main.Interfaces;

import java.util.Date;

public interface iLicenseUser {	

	/**
	 * Applies a license received as XML bytes. decrypted marks whether the bytes are already
	 * decrypted.
	 */
	public int applyReceivedXMLConfigLicense(byte[] value, boolean decrypted);
	public byte[] retriveConfigLicenseinXML();
	/**
	 * Returns the time left until the license ends.
	 */
	public int getTimeToEndLicense(String string, Date date);
	/**
	 * Convinient function to get Organization name from New License interface
	 * @return Organization name
	 */
	public String getOrganizationName();
}
