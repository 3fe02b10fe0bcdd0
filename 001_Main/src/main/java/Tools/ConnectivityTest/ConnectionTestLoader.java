package Tools.ConnectivityTest;

class ConnectionTestLoader {

	public static void main(String[] args) {
		System.out.println("usage: ConnectionTestLoader [host] [port]");
		System.out.println("Sample:ConnectionTestLoader 127.0.0.1 8000");
		if (args.length > 0) {
			new ConnectionTester().getConnectionStatus(args[0], args[1]);
		} else {
			new ConnectionTester().getConnectionStatus(null, null);
		}
	}

}
