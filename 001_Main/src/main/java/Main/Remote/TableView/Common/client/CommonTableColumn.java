package Main.Remote.TableView.Common.client;

import java.io.Serializable;

/**
 * One column of a remote table view: its database name and the name shown to a user.
 */
public class CommonTableColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	public CommonTableColumn (String name, String userFriendlyName) {
		this.name = name;
		this.userFriendlyName = userFriendlyName;
	}

	public String getName () {return name;}
	public String getUserFriendlyName () {return userFriendlyName;}

	private String name, userFriendlyName;
}
