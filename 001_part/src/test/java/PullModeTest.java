import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: the agent without lib/eg_managersetup.ini serves one command a connection. */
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
