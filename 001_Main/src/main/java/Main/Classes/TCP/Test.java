/*
 * Starts an NIOServer on port 9100 whose callbacks log events and queue each sender's name, then
 * passes those names through two queues to echo the name back to that connection. The static lists
 * ll and ll2 are each guarded by their own monitor. Delayer drains ll into ll2, and AnotherDelayer
 * drains ll2 into sends. A Swing timer also notifies both lists every 100 ms, so each consumer
 * wakes up regularly even when no new notify arrives.
 */
package Main.Classes.TCP;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Timer;

public class Test {
	public static void main(String[] args) {
		try
		{
			NIOServer nS = new NIOServer(new iServerCallbacks() {
				@Override
				public void onStartup() {
					System.out.println("Starting up.");
				}
				@Override
				public void onShutdown() {
					System.out.println("Shutting down.");
				}
				@Override
				public void onConnect(iSingleConnection ss) {
					System.out.println(ss.getName() + " signing on.");
				}
				@Override
				public void onDisconnect(iSingleConnection ss) {
					System.out
							.println(ss.getName() + " signing off.");
				}
				@Override
				public int onInputLine(iSingleConnection ss,
						byte[] data) {
					// Null data marks a client disconnect.
					if (data == null)
						return 0;
					Test.add(ss.getName());
					System.out.println("Received: " + data.length
							+ " bytes from " + ss.getName() + "\n\r");
					// Returning the full length reports every byte as processed, so none is
					// delivered again.
					return data.length;
				}
			},null,9100,null, 4096);
			Test test = new Test(); 
			// Both consumers are inner classes, so each needs an enclosing Test instance.
			Test.Delayer de = test.new Delayer();
			Thread d = new Thread(de);
			d.start();
			Test.AnotherDelayer de2 = test.new AnotherDelayer(nS);
			Thread d2 = new Thread(de2);
			d2.start();
			new Thread(nS).start();
			test.startTimer();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	private void startTimer()
	{
		Timer t = new Timer(100, new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt) {
				synchronized(ll){
					ll.notify();
				}
				synchronized(ll2){
					ll2.notify();
				}
			}
			
		});
		t.start();
	}
	static LinkedList<String> ll = new LinkedList<String>();
	public static void add(String s) {
		synchronized(ll){
			System.out.println("+1 Added message " + s);
			ll.add(s);
			ll.notify();
		}
	}
	
	public class Delayer implements Runnable {
		@Override
		public void run() {
			while(true){
				synchronized(ll){
					try {
						// wait releases the ll monitor so add can run. On waking, the whole
						// backlog is moved while ll is still held, and each add2 call then also
						// takes ll2, in that order.
						ll.wait();
					} catch (InterruptedException e) {}
					if(ll.size()>0){
						System.out.println("Waiting finished " + ll.size());
					}
					while(ll.size() > 0){
						String str = ll.removeFirst();
						add2(str);
					}
				}
			}
		}
	}

	static LinkedList<String> ll2 = new LinkedList<String>();
	public static void add2(String s) {
		synchronized(ll2){
			System.out.println("+2 Added message " + s);
			ll2.add(s);
			ll2.notify();
		}
	}
	public class AnotherDelayer implements Runnable {
		private NIOServer server = null;
		public AnotherDelayer(NIOServer s)
		{
			server = s;
		}
		@Override
		public void run() {
			while(true){
				synchronized(ll2){
					try {
						ll2.wait();
					} catch (InterruptedException e) {}
					if(ll2.size()>0){
						System.out.println("AnotherDelayer Waiting finished " + ll2.size());
					}
					while(ll2.size() > 0){
						String str = ll2.removeFirst();
						// The queued name is the key into the server's connection table. A null
						// result means that connection is no longer listed, so the name is
						// dropped.
						iSingleConnection u = server.getTableOfConnections().get(str);
						if(u == null)
							continue;
						u.send(str.getBytes());
					}
				}
			}
		}
	}
}
