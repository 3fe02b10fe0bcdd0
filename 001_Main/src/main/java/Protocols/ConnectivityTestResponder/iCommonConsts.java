/*
 * Command and response codes shared by ConnectResponder, which implements this interface and so
 * uses them unqualified. Command values 0 to 7 are compared with the byte that follows a request's
 * prefix.
 */
package Protocols.ConnectivityTestResponder;

public interface iCommonConsts {
	public static final int restartCommand = 0;
	public static final int statusRequest = 1;
	public static final int configRequest = 2;
	public static final int configApply = 3;
	public static final int licenseRequest = 4;
	public static final int licenseApply = 5;
	public static final int wholeLicenseApply = 6;
	public static final int stopServer = 7;
	
	/**
	 * OK_RESPONSE is used by name; the other response values match, by number, the literal cases
	 * of the license-apply flag.
	 */
	public static final int OK_RESPONSE = 0;
	public static final int OK_CHANGES_RESPONSE = 1;
	public static final int OK_SERV_CHANGES_RESPONSE = 2;
	public static final int OK_GUI_CHANGES_RESPONSE = 3;
	
	public static final int PARSE_ERROR_RESPONSE = 4;
	public static final int FILE_ERROR_RESPONSE = 5;
	public static final int HASH_ERROR_RESPONSE = 6;
	public static final int UIC_ERROR_RESPONSE = 7;
	
}
