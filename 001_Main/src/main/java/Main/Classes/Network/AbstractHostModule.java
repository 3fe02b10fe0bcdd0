/*
 * Keeps one TCP connection to a host, writes length-prefixed messages to it and passes each
 * received message to the subclass's processData. Sending creates the inner NetWork connector on
 * demand, opens the socket and starts two threads. The reader copies socket bytes into the shared
 * readData list. The processor waits on that list, splits the bytes into frames made of a two-byte
 * big-endian length and a payload, and calls processData for each frame. lastTransactionTime is
 * set on every send and drives isTimeOut: after 30 seconds without a send the processor frees the
 * connector.
 */
package Main.Classes.Network;

import Main.Classes.Util.Convert;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

import src.com.evvonix.jplatform.log.Trace;

public abstract class AbstractHostModule {
    Logger log = Logger.getLogger(AbstractHostModule.class);
	
	private NetWork singleNetworkConnector;
	protected String host;
	protected int port;
	/**
	 * Milliseconds of the last send. It is zero until the first send, so isTimeOut stays false
	 * before any message goes out.
	 */
	private long lastTransactionTime;
	
	private static final int TXN_TIMEOUT = 30000;
	
	protected abstract void processData(byte[] data);
	protected abstract void resendLastTransactions();
	
	public AbstractHostModule(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	public void SendMsg(byte[] msg) throws Exception {
		sendMessage(true, msg);
	}

	public void SendMsg(boolean needFraim, byte[] msg) throws Exception {
		sendMessage(needFraim, msg);
	}
	
	/**
	 * Only the connector lookup and the timestamp run under the object lock. The write itself runs
	 * outside it and is serialized by the connector's synchronized checkParameters and
	 * sendAndListen.
	 */
	protected void sendMessage(boolean needFraim, byte[] msg) throws Exception {
		if (log.isDebugEnabled()){
            log.debug("Sending transaction ");
        }
		NetWork connector;
		synchronized(this){
			if (singleNetworkConnector == null){
	            singleNetworkConnector = new NetWork();
	        }
			connector = singleNetworkConnector;
			lastTransactionTime = System.currentTimeMillis();			
		}
		connector.sendDataAndStartThread(needFraim, msg);
	}
	
	
	public synchronized boolean isTimeOut(){
		// With lastTransactionTime 10000 and now 40001, the gap is 30001 > 30000, so the result is
		// true; at exactly 30000 ms it is still false.
		if (lastTransactionTime > 0 && ((System.currentTimeMillis() - lastTransactionTime) > TXN_TIMEOUT)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Chunks read by the reader thread and consumed by the processing thread. The list is also the
	 * monitor both threads wait on and notify.
	 */
	private final ArrayList <byte []> readData = new ArrayList <byte[]>();
	
	/**
	 * Class, which open and send data to and from Host by setted IP address and port number. Use
	 * this class, when you sure, that parameters will not change.
	 */
	private class NetWork{
		private SlowServerWaitingThread thread = null;
		private SocketChannel socket = null;
		private ProcessingThread processthread = null;
		
		/**
		 * Stops the reader, flags the processor to end its loop and closes the socket. The nulled
		 * fields make the next checkParameters open a new socket and the next startThread create
		 * new threads.
		 */
		public void killSession(){
			if (log.isDebugEnabled())
                log.debug("Close socket to [" + host + "]:[" + port + "]");
			if (thread!=null) thread.Stop();
			thread = null;
			if (processthread!=null) processthread.interrupt();
			processthread = null;
			if (socket!=null) try { socket.close(); } catch (IOException e) { log.debug("Could not close socket", e); }
			socket = null;			
		}
		
		public void sendDataAndStartThread(boolean needfraiming, byte []sendData) throws IOException, Exception{
			checkParameters(host,port);
    		// A 5-byte message is sent as 7 bytes: two length bytes from Convert.makeTCPmsgLen,
    		// then the payload.
    		if (needfraiming){
    			byte []data = sendData;
                byte[] size = Convert.makeTCPmsgLen(data.length);
                sendData = new byte[2 + data.length];
                System.arraycopy(size, 0, sendData, 0, 2);
                System.arraycopy(data, 0, sendData, 2, data.length);    			
    		}
    		
    		if (log.isDebugEnabled())
                log.debug(new Trace("Sending data to: " + host + ":" + port + ", length: " +sendData.length,sendData));

    		ByteBuffer sendBuffer=null;
			sendBuffer = ByteBuffer.wrap(sendData);
			sendAndListen(sendBuffer);

			if (log.isDebugEnabled())
                log.debug("Message was sent to "+host+":"+port);
		}
		
		private synchronized void checkParameters(String hostSer, int portSer) throws IOException, Exception{
			// A null or empty host, or port 0, throws before any socket is opened.
			if (hostSer==null || hostSer.isEmpty() || portSer==0) throw new Exception("Not found parameters for host");
			// An open socket to a different host or port has its reader stopped and is dropped, so
			// a new socket is opened below.
			if (socket!=null && host!=null && port!=0 && (!host.equals(hostSer) || port!=portSer)) {
				thread.Stop();
				socket = null;
			}
			if (socket==null) 				{
				if (log.isDebugEnabled())
                     log.debug("Trying to open port: "+hostSer+":"+portSer);
				socket = SocketChannel.open(new InetSocketAddress(hostSer, portSer));
				host = hostSer;
				port = portSer;
			}
		}
		
		private synchronized void  sendAndListen(ByteBuffer sendBuffer)  throws IOException, Exception{
    		// Two attempts. After the first failed write, the session is killed, the socket is
    		// reopened and the buffer is rewound so the whole frame is sent again. A second
    		// failure is rethrown.
    		for (int i=0;i<2;i++)
				try {
					socket.write(sendBuffer);
				} catch (Exception e) {
					if (i>=1) throw e;
                    log.debug("Fail to send data to Host. ", e);
					killSession();
					checkParameters(host, port);
					sendBuffer.rewind();
				}
            startThread();
		    
		}
		
		private void startThread() throws Exception{
            if (log.isDebugEnabled())
                log.debug("Waiting data from host");
		    // A reader that exists and is not stopped already serves this socket, so no new
		    // threads are started.
		    if (thread!=null && !thread.isInterruptted()){
                log.debug("Socket already opened, waiting data from host");
				return;
			}
			
			// we had created new channel, so we must create new thread before method return;
			thread = createWaitingThread(socket);
			runThread(thread);
			
			processthread = createProcessingThread();
			runThread(processthread);
		}
	}

	/**
	 * Overridable factories and runner let subclasses change how the processor and reader are
	 * built and started; by default runThread starts each on a new Thread.
	 */
	protected ProcessingThread createProcessingThread() {
		return new ProcessingThread();
	}

	protected SlowServerWaitingThread createWaitingThread(SocketChannel socket) {
		final SlowServerWaitingThread thread = new SlowServerWaitingThread(socket);
		return thread;
	}
	
	protected void runThread(Runnable exec) {		
		log.debug("run own thread");
		Thread th = new Thread(exec);
		th.start();
	}
	public void freeHostConnectorAndCloseSocket(){
        log.debug("Close single connector");
        NetWork connector;
        synchronized(this){
        	connector = singleNetworkConnector;
        	singleNetworkConnector = null;
        }
        if(connector==null) return;
		connector.killSession();
	}

	class ProcessingThread implements Runnable {
		private volatile boolean interrupted = false;
		@Override
		public void run() {
			// Starts at 4000 bytes; prepareBuffer swaps in a larger buffer when the leftover bytes
			// plus the next chunk do not fit.
			ByteBuffer bb = ByteBuffer.allocate(4000);
			int offset = 0;
			// The one-second wait below makes the timeout and interrupt checks run again even when
			// no data arrives.
			while(!isTimeOut() && !isInterrupted()){
				synchronized(readData){
					try {
						readData.wait(1000); // Waiting data to process, if os not arrived within timeout time ,check timeout;
					} catch (InterruptedException ex) {
                        log.debug(Thread.currentThread().getName() + " waked up");
                    }																				
				}
				int len;
				boolean endOfData = false;
				if (readData.size() == 0)
					continue;
				while(readData.size() > 0 && !endOfData) {
					bb = prepareBuffer(bb, offset);
					// prepareBuffer has moved the unread tail to the buffer start, so parsing
					// restarts at 0.
					offset = 0;
					endOfData = getNextDataFromHost(bb, offset);
					// Each pass reads one frame. For bytes 00 03 41 42 43 at offset 0, len is 3,
					// the payload is 41 42 43, and offset moves to 5.
					while (offset < bb.position()-2) {
						len = ((bb.get(offset) & 0xFF) << 8) | (bb.get(offset+1) & 0xFF);
						// The frame runs past the bytes held. The tail is moved to the start and
						// the next chunk is appended; if none could be appended, the loop is left
						// and the tail waits for more data.
						if (offset + len > bb.position()-2) {
							// packet is not full
							bb = prepareBuffer(bb, offset);
							offset = 0;
							endOfData = getNextDataFromHost(bb, offset);
							if (!endOfData)
								break;
							continue;
						}
		    			// processData gets its own copy rather than a view of the reused buffer.
		    			final byte [] tmp= Arrays.copyOfRange(bb.array(), offset + 2, offset + 2 + len) ;
		    			processData(tmp);
		    			offset+=2+len;
					}
				}	
			}
			if (isTimeOut()) {
                log.debug("Network controller timeout detected. Close socket");
				// An interrupt only comes from killSession, which has already closed the session,
				// so the connector is freed here only when the timeout ended the loop.
				if(!isInterrupted())
					freeHostConnectorAndCloseSocket();
			}
		}
		
		/**
		 * Keeps the bytes from offset up to position and reuses bb unless they plus the first
		 * queued chunk exceed its capacity. For example, 100 leftover bytes and a 3990-byte chunk
		 * need 4090, so a 4090-byte buffer is allocated.
		 */
		private ByteBuffer prepareBuffer(ByteBuffer bb, int offset) {
			byte[] rest = Arrays.copyOfRange(bb.array(), offset, bb.position());
			int next = 0;
			synchronized(readData) {
				if (readData.size() > 0)
					next = readData.get(0).length;
			}
			ByteBuffer target = (rest.length + next > bb.capacity()) ? ByteBuffer.allocate(rest.length + next) : bb;
			target.clear();
			target.put(rest);
			return target;
		}

		private boolean isInterrupted() {
			return interrupted;
		}
		
		public void interrupt() {
			interrupted = true;
		}

		/**
		 * Returns true only when the first queued chunk was appended to bb. A chunk larger than
		 * the remaining space stays queued and false is returned. With nothing queued, it waits up
		 * to one second and tries again if data came.
		 */
		public boolean getNextDataFromHost(ByteBuffer bb, int offset) {
			synchronized(readData){
				if (readData.size() > 0) {
					if (bb.remaining() < readData.get(0).length)
						return false;
					bb.put(readData.remove(0));
					return true;
				}
				try {
					readData.wait(1000);
				} catch (InterruptedException e) { // ignore it, notify all threads for timeout control
				}
				if (readData.size() > 0)
					return getNextDataFromHost(bb, offset);
				return false;
			}
		}
	}
	
	class SlowServerWaitingThread implements Runnable{
		
		private SocketChannel soc;
		private volatile boolean interruptted;		
		
		public boolean isInterruptted() {
			return interruptted;
		}

		public SlowServerWaitingThread(SocketChannel soc){
            log.debug("Creating of the new channel.");
			this.soc=soc;
			this.interruptted = false;
		}
		
		/**
		 * The flag is set before the channel is closed. Closing the channel makes a blocked read
		 * throw, which ends the run loop.
		 */
		public void Stop(){
			interruptted = true;
			try {
				if(soc !=null){
					soc.close();
				}
			} catch (IOException e) {
                log.error("Could not close secket", e);
			}
			soc=null;
		}
		
		@Override
		public void run() {
			Thread.currentThread().setName("Waiting Data from "+host+":"+port);
			int receivedDataLen;
			ByteBuffer recvBuffer= null;
			byte b[] =null;
			recvBuffer = ByteBuffer.allocate(4096);
			this.interruptted = false;

			while(!interruptted && soc != null){
				try {			
					try{
						receivedDataLen = soc.read(recvBuffer);
					} catch (Exception e) {
                        log.debug("Socket have been closed");
						break;
					}
				    if (receivedDataLen == -1) {
                        log.debug("Socket closed by host ");
				        break;
				    }

				    // Bytes of earlier short reads are still in the buffer and go on with this one.
				    if (recvBuffer.position() > 2) {
				    	b = new byte[recvBuffer.position()];
				    	System.arraycopy(recvBuffer.array(), 0, b, 0, b.length);
				    	addDataToProcess(b);
				    	recvBuffer.clear();
				    }
				}
				catch (Exception e) {
                    log.error("Fail to process data.", e);
                }
			}
		    // A stop while the send timeout has passed still resends. Any other end of the loop,
		    // such as the host closing the socket or a failed read, frees the connector and then
		    // resends.
		    if (isTimeOut() && isInterruptted()){
		        resendLastTransactions();
            }
            if(!isInterruptted()){
				freeHostConnectorAndCloseSocket();
		        resendLastTransactions();
            }
		}
    }

	/**
	 * Runs on the reader thread; notifyAll wakes the processor from either of its waits on
	 * readData.
	 */
	protected void addDataToProcess(byte[] b) {
		if (log.isDebugEnabled()) {
            log.debug(new Trace("Received data from: " + host + ":" + port + ", length: " + b.length, b));
        }
		synchronized(readData) {
			readData.add(b);
			readData.notifyAll();
		}			
		log.debug("Transaction is added to process");
	}
}
