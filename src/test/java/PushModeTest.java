import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.EgCrypt;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PUSH mode to the remote agent that lib/eg_managersetup.ini names. */
class PushModeTest {

	@TempDir
	Path home;

	@Test
	void configuredRemoteAgentIsTakenFromTheIni() throws Exception {
		Files.createDirectories(home.resolve("lib"));
		Files.createDirectories(home.resolve("logs"));
		Files.writeString(home.resolve("lib/eg_managersetup.ini"),
				"IsRemoteAgentConfigured=true\nRemoteAgentIP=127.0.0.1\nRemoteAgentPort=60123\n");
		Files.writeString(home.resolve("lib/egvmagent_nick.ini"), "web1\n");
		EgCheckRemoteAgent checker = new EgCheckRemoteAgent(home.toString());
		checker.setDaemon(true);
		checker.start();
		for (int i = 0; i < 300 && EgCheckRemoteAgent.remoteAgentIpAddr == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("127.0.0.1", EgCheckRemoteAgent.remoteAgentIpAddr);
		assertEquals(60123, EgCheckRemoteAgent.remoteAgentPort);
		assertEquals("web1", EgCheckRemoteAgent.componentName);
		assertEquals(InetAddress.getLocalHost().getHostName(), EgCheckRemoteAgent.vmName);
	}

	// reads one push, answers it, and gives back [header, machine header, outputs]
	static Object[] receive(ServerSocket server, Object answer) throws Exception {
		Socket socket = server.accept();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		Object[] push = { in.readObject(), in.readObject(), in.readObject() };
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(answer);
			out.flush();
		} catch (java.io.IOException e) {
			// the agent closes at once an answer it refuses
		}
		socket.close();
		return push;
	}

	@Test
	void pushReachesTheListenerAndOnlyAStringConfirms() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		EgCheckRemoteAgent.remoteAgentIpAddr = "127.0.0.1";
		EgCheckRemoteAgent.remoteAgentPort = server.getLocalPort();
		EgCheckRemoteAgent.componentName = "web1";
		EgCheckRemoteAgent.vmName = "vm1";
		Hashtable outputs = new Hashtable();
		outputs.put("uname", new ArrayList(Arrays.asList(new ArrayList(Arrays.asList("Linux")), new ArrayList())));
		EgInsideViewPushHelper helper = new EgInsideViewPushHelper(home.toString());

		Thread pusher = new Thread(() -> helper.pushDataToRemoteAgent(outputs));
		pusher.start();
		Object[] push = receive(server, "received");
		pusher.join(10000);
		EgCrypt.setCryptMode(0);
		assertEquals("eGVmAgent:web1^#~vm1", EgCrypt.decrypt((String) push[0]));
		assertTrue(((String) push[1]).startsWith("Machine Name:vm1~!~IP Address:"));
		assertEquals(outputs, push[2]);

		// an answer that is not a String is no confirmation: the push is sent once more, then given up
		pusher = new Thread(() -> helper.pushDataToRemoteAgent(outputs));
		pusher.start();
		receive(server, Integer.valueOf(1));
		receive(server, Integer.valueOf(1));
		pusher.join(10000);
		server.setSoTimeout(300);
		assertThrows(SocketTimeoutException.class, () -> server.accept());
		server.close();
	}
}
