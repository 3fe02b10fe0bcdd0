/*
 * Command-line check of whether a server answers at an optional host and port, printing yes or no
 * and exiting with 0 or 1.
 */
package Tools.ConnectivityTest;

class ConnectionTestLoader {

	public static void main(String[] args) {
		System.out.println("usage: ConnectionTestLoader [host] [port]");
		System.out.println("Sample:ConnectionTestLoader 127.0.0.1 8000");
		boolean status = new ConnectionTester().getConnectionStatus(args.length > 0 ? args[0] : null,
				args.length > 1 ? args[1] : null);
		System.out.println("Connection status: " + (status ? "yes" : "no"));
		System.exit(status ? 0 : 1);
	}

}
