package Main.Remote.TableView.Common.client;

import java.io.Serializable;

/**
 * A row filter sent by a remote table view client.
 */
public class CommonDataFilter implements Serializable {
	private static final long serialVersionUID = 1L;
}
