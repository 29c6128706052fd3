import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent without lib/eg_managersetup.ini serves one command a connection. */
class PullModeTest {

	@TempDir
	static Path home;
	static int port;

	@BeforeAll
	static void startAgent() throws Exception {
		Files.createDirectories(home.resolve("lib"));
		Files.createDirectories(home.resolve("logs"));
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		Thread agent = new Thread(() -> {
			try {
				EgInsideViewServer.main(new String[] { "-HomeDir", home.toString(), "-ServerPort", "" + port });
			} catch (Exception e) {
			}
		});
		agent.setDaemon(true);
		agent.start();
		for (int i = 0; i < 100 && !EgInsideViewServer.isServerSocketOpen; i++) {
			Thread.sleep(100);
		}
	}

	static ArrayList send(Object request) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(request);
			out.flush();
			return (ArrayList) new ObjectInputStream(socket.getInputStream()).readObject();
		} finally {
			socket.close();
		}
	}

	@Test
	void commandOutputAndErrorsComeBack() throws Exception {
		ArrayList output = send("uname");
		assertEquals("[Linux]", output.get(0).toString());
		assertEquals("[]", output.get(1).toString());

		output = send("no_such_command_here");
		assertEquals("[]", output.get(0).toString());
		assertTrue(output.get(1).toString().contains("not found"));

		Properties settings = new Properties();
		settings.load(Files.newInputStream(home.resolve("lib/egvmagent_settings.properties")));
		assertEquals("" + port, settings.getProperty("ServerPort"));
	}

	@Test
	void systemTestSamplesProc() throws Exception {
		ArrayList lines = (ArrayList) send("VmgSystemTest 2 1").get(0);
		assertEquals(5, lines.size());
		double cpu = Double.parseDouble(((String) lines.get(0)).substring("CPUUtilization=".length()));
		assertTrue(cpu >= 0 && cpu <= 100, "cpu " + cpu);
		assertTrue(((String) lines.get(4)).startsWith("FreeMemory="));
	}

	@Test
	void networkTrafficGivesDeltasFromTheSecondCall() throws Exception {
		String first = (String) ((ArrayList) send("VmgWinNetworkTrafficTest").get(0)).get(0);
		assertTrue(first.matches("\\S+=-5\\.0#-5\\.0#-5\\.0#-5\\.0"), first);
		String second = (String) ((ArrayList) send("VmgWinNetworkTrafficTest").get(0)).get(0);
		assertTrue(second.matches("\\S+=[0-9.E]+#[0-9.E]+#[0-9.E]+#[0-9.E]+"), second);
	}

	static ArrayList parse(String parser, String output) throws Exception {
		Method method = NetworkTraffic.class.getDeclaredMethod(parser, ArrayList.class);
		method.setAccessible(true);
		ArrayList lines = new ArrayList(Arrays.asList(output.split("\n")));
		return (ArrayList) method.invoke(new NetworkTraffic(), new ArrayList(Arrays.asList(lines, new ArrayList())));
	}

	@Test
	void everyInterfaceThatIsUpIsCountedOnItsOwn() throws Exception {
		// a wireless interface, whose name holds "lo", in the output of ifconfig -a
		String ifconfig = "eth5: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500\n"
				+ "        RX packets 10  bytes 1000 (1000.0 B)\n        TX packets 10  bytes 2000 (2.0 KB)\n"
				+ "lo: flags=73<UP,LOOPBACK,RUNNING>  mtu 65536\n        RX packets 5  bytes 500 (500.0 B)\n"
				+ "wlo1: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500\n"
				+ "        RX packets 10  bytes 3000 (3.0 KB)\n        TX packets 10  bytes 4000 (4.0 KB)\n";
		assertEquals(List.of("eth5=-5.0#-5.0#-5.0#-5.0", "wlo1=-5.0#-5.0#-5.0#-5.0"), parse("getIfConfig", ifconfig));

		// and in ip -s link, after an interface that is down: its counters are not eth5's
		String counters = "    RX:  bytes packets errors dropped  missed   mcast\n    %d 10 0 0 0 0\n"
				+ "    TX:  bytes packets errors dropped carrier collsns\n    %d 10 0 0 0 0\n";
		String ip = "1: lo: <LOOPBACK,UP,LOWER_UP> mtu 65536 qdisc noqueue state UNKNOWN\n" + String.format(counters, 500, 500)
				+ "2: eth5: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc fq_codel state UP\n" + String.format(counters, 1049576, 2000)
				+ "3: eth6: <BROADCAST,MULTICAST> mtu 1500 qdisc noop state DOWN\n" + String.format(counters, 0, 0)
				+ "4: wlo1: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc noqueue state UP\n" + String.format(counters, 3000, 4000);
		assertEquals(List.of("eth5=8.0#0.0#-5.0#-5.0", "wlo1=0.0#0.0#-5.0#-5.0"), parse("getIpValues", ip));
	}

	@Test
	void clientMetricsKeepTheIspLatencyWhenTheInternetIsUnreachable() throws Exception {
		// the agent's fping answers, as ping prints it, for the ISP only; the internet address
		// (InternetIP) gives no reply
		Path fping = home.resolve("bin/fping");
		Files.createDirectories(fping.getParent());
		Files.writeString(fping, "#!/bin/sh\nif [ \"$4\" = 127.0.0.2 ]; then\n"
				+ "echo '3 packets transmitted, 3 received, 0% packet loss, time 2ms'\necho 'rtt min/avg/max/mdev = 0.1/0.2/0.3/0.1 ms'\n"
				+ "else echo '3 packets transmitted, 0 received, 100% packet loss, time 2ms'; fi\n");
		fping.toFile().setExecutable(true);
		EgInsideViewServer.ipAddressListForClientMet.put("ISP", "127.0.0.2");
		ArrayList measures = (ArrayList) send("IGELClientMetTest").get(0);
		assertEquals("-#-5.0#-5.0#127.0.0.2#0.0#0.2#" + System.getProperty("InternetIP") + "#100.0#-5.0#-#-5.0#-5.0", measures.get(0));
	}

	@Test
	void timeOutGivesEmptyListAndOtherClassesAreRefused() throws Exception {
		EgInsideViewPushHelper.commandTimeOut = 300;
		try {
			assertEquals(new ArrayList(), send("sleep 3"));
		} finally {
			EgInsideViewPushHelper.commandTimeOut = 20 * 1000;
		}
		// the worker closes on a refused request: an end of stream or a reset, never an answer
		assertThrows(IOException.class, () -> send(new ArrayList()));
		assertNotEquals(0, Files.size(home.resolve("logs/error_log")));
	}
}
