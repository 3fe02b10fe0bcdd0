package Main.Interfaces;

public interface iSecurityUtils {
	/**
	 * 
	 * @return user session ID
	 */
	public String getSessionID();
	/**
	 * returns true if the user is authorized to perform a given action stored in @param actionHolder.
	 * @param actionHolder - which action is meant.
	 * @return if user can perform an action.
	 */
	public boolean checkRole(String actionHolder); 
	/**
	 * 
	 * @return user name of current user in session.
	 */
	public String getUserName();
}
