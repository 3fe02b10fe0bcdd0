package Main.Classes.Network;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformInProcess;
import Main.Classes.PluginHolder;
import Main.Classes.ProcessIN;
import Main.Classes.Util.StateHolder;
import Main.Classes.Util.StateHolderContext;
import Main.Interfaces.iCommonStateEngine;
import Main.Interfaces.iStateManager;

/**
 * The outbound link: the platform's NetworkWork sends a caller's message to a loopback echo peer
 * and hands the answer to the caller's state engine, with and without TPDU and length framing.
 */
public class NetworkWorkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PluginHolder holder;
	private ServerSocket peer;
	private final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>(), answers = new LinkedBlockingQueue<byte[]>();

	/** The caller's state engine: takes the answer the link stored in the state. */
	private final iCommonStateEngine engine = new iCommonStateEngine() {
		public boolean RecognizeData(ProcessIN.ProcINHolder inHolder) {
			return false;
		}
		public String getProtocolRelatedRoutingInformation(ProcessIN.ProcINHolder inHolder) {
			return null;
		}
		public int DecodeIncomingData(ProcessIN.ProcINHolder inHolder, StateHolder sh) {
			return 0;
		}
		public boolean ProcessData(StateHolder sh) {
			answers.add(sh.getData());
			return true;
		}
	};

	@After
	public void stop() throws Exception {
		if (holder != null)
			holder.Stop();
		if (peer != null)
			peer.close();
	}

	private byte[] sendThroughThePlatform(boolean framing) throws Exception {
		peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread echo = new Thread(() -> {
			try (Socket s = peer.accept(); InputStream in = s.getInputStream()) {
				byte[] buf = new byte[256];
				int n = in.read(buf);
				sent.add(Arrays.copyOf(buf, n));
				s.getOutputStream().write(buf, 0, n);
				Thread.sleep(3000);
			} catch (Exception e) {
			}
		});
		echo.setDaemon(true);
		echo.start();
		holder = PlatformInProcess.start(tmp.getRoot(), "[pluginlist]\nnetwork=Main.Classes.Network.NetworkWork\n\n[NetworkController]\nhost=127.0.0.1\nport="
				+ peer.getLocalPort() + "\nusetpdu=" + framing + "\nuselength=" + framing + "\ndestination=3\nsource=1\n");

		iStateManager states = (iStateManager) holder.GetFirstObjByInterface("iStateManager", "test");
		StateHolder state = states.findAppropriateState(new StateHolderContext("test", "echo", "peer"));
		state.setStateEngine(engine);
		state.setBusyToFree();
		((iNetworkController) holder.GetFirstObjByInterface("iNetworkController", "test")).SendMsg("PING".getBytes(), state);
		assertArrayEquals("PING".getBytes(), answers.poll(10, TimeUnit.SECONDS));
		return sent.poll(1, TimeUnit.SECONDS);
	}

	@Test
	public void sendsAndReceivesWithTpduAndLength() throws Exception {
		assertArrayEquals(new byte[] { 0, 9, 0x60, 0, 3, 0, 1, 'P', 'I', 'N', 'G' }, sendThroughThePlatform(true));
	}

	@Test
	public void sendsAndReceivesUnframed() throws Exception {
		assertArrayEquals("PING".getBytes(), sendThroughThePlatform(false));
	}

	@Test
	public void manualTestSendsItsMessageWithALength() throws Exception {
		peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Process test = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Main.Classes.Network.NetworkWork",
				"127.0.0.1", Integer.toString(peer.getLocalPort())).redirectErrorStream(true).start();
		try (Socket s = peer.accept()) {
			byte[] got = new byte[14];
			new java.io.DataInputStream(s.getInputStream()).readFully(got);
			assertEquals("\0\u000cTest Message", new String(got));
			test.getOutputStream().write('\n');
			test.getOutputStream().flush();
			assertTrue(test.waitFor(20, TimeUnit.SECONDS));
		} finally {
			test.destroyForcibly();
		}
	}
}
