package Main.Classes.TCP;

import Main.Classes.CommonServices;
import Main.Classes.Util.systemExit;
import Main.Interfaces.iPluginHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * run() executes the whole selector loop on the calling thread until stop() or setExitFlag(false).
 */
public class NIOServer extends CommonServices implements Runnable {

	private static final Logger Log4 = Logger.getLogger(NIOServer.class);
	private TableOfConnections tableOfConnections = null;
	private Timer idleTimer;
	private int idleTimeOut = 0;
	private ServerSocket serverSocket;
	private ServerSocketChannel serverSocketChannel;
	private Selector selector;
	private int maxInputBufferSize = 4096;
	private int inputBufferSize = maxInputBufferSize;
	private boolean exitFlag = false;
	public iServerCallbacks serverCallbacks;
	private int port;
	private String address;

	/**
	 * Constructor
	 * 
	 * @param handler from caller
	 * @param env reference to env holder which is used to pass some settings.
	 * @param port port to listen.
	 * @param address optional.
	 * @param inputBufferSize bytes to be read at once from socket.
	 * @throws Exception
	 */
	public NIOServer(iServerCallbacks handler, 
			iPluginHolder env,
			int port,
			String address,
			int inputBufferSize) throws Exception {
		super.Start(env);

		// Shared singleton table. stop() sets this reference to null.
		tableOfConnections = TableOfConnections.get();
		tableOfConnections.Start(env);

		serverCallbacks = handler;

		this.port = port;
		this.address = address;
		this.inputBufferSize = inputBufferSize;
	}

	public TableOfConnections getTableOfConnections() {
		return tableOfConnections;
	}

	private void listen(String addr, int port, int idleTime) {
		// exitFlag is true while the loop runs, so a second call during a run returns without
		// binding again.
		if (exitFlag)
			return;
		try {

			InetSocketAddress sockAddr;
			// A null address binds all interfaces. run() maps an empty string to null.
			if (addr == null) {
				Log4.info("Listening TCP/IP port " + port + " on all network interfaces");
				sockAddr = new InetSocketAddress(port);
			} else {
				Log4.info("Listening TCP/IP port " + addr + ":" + port);
				sockAddr = new InetSocketAddress(addr, port);
			}
			
			serverSocketChannel = ServerSocketChannel.open(); // Create new ServerSocketChannel
			// The channel must be non-blocking before it can be registered with a selector.
			serverSocketChannel.configureBlocking(false); // Set channel in
														  // nio block mode
			serverSocket = serverSocketChannel.socket(); // Get nio socket
														 // associated with
														 // channel
			serverSocket.setReuseAddress(true);
			// Address reuse is enabled before bind, because it only takes effect if set before
			// binding.
			serverSocket.bind(sockAddr); // Bind socket to socket address

			selector = Selector.open(); // Create a Selector
			serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT); // Register the
																			// ServerSocketChannel with
																			// the selector.
			//Initialize and start idle timer
			idleTimer = new Timer(1000, staleClientTimeoutProcessing);
			idleTimer.start();

		} catch (IOException ie) {
			//Stop idle timer if it exists
			if(idleTimer!=null) {
				idleTimer.stop();
			}
			systemExit.exit("Error opening listening socket", ie);
		}


		// Set only after setup succeeds. stop() clears it to end the loop.
		exitFlag = true;
		serverCallbacks.onStartup();

		while (exitFlag) {

			// Get an iterator to the selected keys of the current event
			// Selector select() blocks until something happens
			try {
				// Blocks until a key is ready or the selector is woken, for example by
				// closeComplete.
				selector.select();
			} catch (ClosedSelectorException e) {
				Log4.trace("Closed Selector Exception",e);
				break;
			} catch (Exception e) {
				// Error during select
				systemExit.exit("Select operation failed when trying to listen incoming connecion",e);
			}

			// Checked after select returns, so a stop takes effect at the next wakeup.
			if (!exitFlag) {// if not active anymore
				// then run is finished
				break;
			}

			Set<SelectionKey> selectedKeys;
			try {
				selectedKeys = selector.selectedKeys();
			} catch (ClosedSelectorException e) {
				Log4.trace("Closed Selector Exception",e);
				break;
			}
			// A wakeup can return with no keys selected.
			if( selectedKeys.size() < 1) {
				Log4.debug("Empty Selected Key triggered selector. Cleaning Stale connection.");
				continue;
			}
			Iterator<SelectionKey> selectionKeyIterator = selectedKeys.iterator();

			// Go through each process the event
			while (selectionKeyIterator.hasNext()) {
				try {
					// Get only one connection as events accumulate
					SelectionKey selectionKey = selectionKeyIterator.next();
					// Selected keys are not removed automatically, so the key is removed before
					// its handlers run.
					selectionKeyIterator.remove(); 	// Remove the key from the selector
					if (selectionKey != null) {
						int readyOpSet = selectionKey.readyOps();

						// process incoming data
						if ((readyOpSet & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
							// Within one key the order is read, then write, then accept.
							doRead(selectionKey);
						}

						// do the writes if needed
						if ((readyOpSet & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {
							doWrite(selectionKey);
						}

						// Do the accept
						if ((readyOpSet & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
							doAccept(selectionKey);
						}
					}
				} catch (Exception e) {
					Log4.debug("Problems durin cleaning of selection key", e);
				}
			} // End while
		} // End main loop
		serverCallbacks.onShutdown();
	}

	private void doAccept(SelectionKey sk) throws Exception {
		// Get nio ServerSocket associated with ServerSocketChannel
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) sk.channel();
		SocketChannel acceptedSocketChannel = null;
		try {
			// Get the SocketChannel for the connection
			acceptedSocketChannel = serverSocketChannel.accept();
			acceptedSocketChannel.configureBlocking(false);

			// Get nio socket connection comes in on
			Socket acceptedSocket = acceptedSocketChannel.socket();
			acceptedSocket.setKeepAlive(true);
			// The name combines both endpoints and is the table key. add rejects a duplicate name.
			String connectionName = 
					" Clt" + ":" + acceptedSocket.getInetAddress() + ":" + acceptedSocket.getPort() +
					" Srv" + ":" + acceptedSocket.getLocalAddress() + ":" + acceptedSocket.getLocalPort();
			if (Log4.isDebugEnabled()) {
				Log4.debug("Accepted connection from " + connectionName);
			}

			// Register reading of socket
			SelectionKey selectionKey = acceptedSocketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, null);
			// Make and add conection context
			iSingleConnection singleConnection = new NIOSingleConnection(selectionKey,
					this,
					connectionName,
					pluginHolder,
					inputBufferSize);
			tableOfConnections.add(connectionName, singleConnection);
			// The NIOSingleConnection constructor has already attached the same object.
			selectionKey.attach(singleConnection);

		} catch (IOException re) {
			systemExit.exit("Registration operation failed when trying to register socket processing point",re);
		}
	} 
	// End accept

	private void doRead(SelectionKey sk) {
		// Process incoming data
		NIOSingleConnection conn = (NIOSingleConnection) sk.attachment();
		conn.doRead();
	}

	private void doWrite(SelectionKey sk) {
		NIOSingleConnection conn = (NIOSingleConnection) sk.attachment();
		// closeComplete detaches the connection, so a null attachment means it was already closed.
		if (conn != null)
			conn.doWrite();
		else
			Log4.warn("Client disconnected.");
	}

	static int idleTime = 600;
	static int level = 2;

	public void run() {
		// An empty address is treated like null: listen on all interfaces.
		if (address!=null && address.length()==0) address = null;
		listen(address, port, idleTime);
	}

	// Stop server
	public void stop() {
		exitFlag = false;
		// The timer is stopped before the table is set to null, so actionPerformed does not reach
		// a null table afterwards.
		if(idleTimer!=null) {
			idleTimer.stop();
		}
		try {
			selector.close();
			} catch(Exception e) {
				Log4.warn("Can't close NIO selector",e);
			}
		try {
			serverSocket.close();
			} catch(Exception e) {
				Log4.warn("Can't close NIO socket",e);
			}

		try { 
			serverSocket = null;
			// Closes every connection before dropping the table reference.
			tableOfConnections.cleanUp();
			tableOfConnections = null;
			} catch(Exception e) {
				Log4.warn("Can't clean up NIO connections",e);
			}
	}

	// Set poinnt which stops server
	public void setExitFlag(boolean exitFlag) {
		this.exitFlag = exitFlag;
	}

	ActionListener staleClientTimeoutProcessing = new ActionListener() {
		// stale connection cleaning
		public void actionPerformed(ActionEvent evt) {

			// Seconds. The default 0 disables stale cleanup. With 30, connections without a read
			// or write for over 30000 ms are closed.
			if (getIdleTimeOut() > 0) {
				tableOfConnections.staleCleanUp(getIdleTimeOut());
			}
		}
	};

	public int getIdleTimeOut() {
		return idleTimeOut;
	}

	public void setIdleTimeOut(int idleTimeOut) {
		this.idleTimeOut = idleTimeOut;
	}
}
