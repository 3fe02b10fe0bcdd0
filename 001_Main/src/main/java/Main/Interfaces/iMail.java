package Main.Interfaces;

/**
 * Config section and key names read when sending mail.
 */
public interface iMail {

	/**
	 * Name of section to configure sending mail 
	 */
	public static final String SECTION_MAIL_NAME = "mail";
	/**
	 * Key name to set in config to store mail host 
	 */
	public static final String KEY_MAIL_HOST = "host";
	/**
	 * Key name in config to address to send 
	 */
	public static final String KEY_ADDRESS_TO = "to";
	/**
	 * Key name in config to store from who send 
	 */
	public static final String KEY_ADDRESS_FROM = "from";
	/**
	 * Key name in config to store user name for mail host 
	 */
	public static final String KEY_MAIL_USER = "user";
	/**
	 * Key name in config to store password for mail host 
	 */
	public static final String KEY_MAIL_PASSWORD = "password";
	/**
	 * Key name in config to store protocol 
	 */
	public static final String KEY_MAIL_PROTOCOL = "protocol";
	/**
	 * Key name in config to set to send mail 
	 */
	public static final String KEY_SEND_MAIL = "sendmail";

	boolean sendMail(String theme, String text, String recipient);
	
}
