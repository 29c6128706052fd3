import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.EgCrypt;
import com.eg.EgInstallInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent asks the manager for its remote agent, and for the cluster's managers. */
class ManagerDiscoveryTest {

	@TempDir
	Path home;
	HttpServer manager;
	String url;
	String managersIni;

	@BeforeEach
	void startManager() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the url.
		manager = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		manager.createContext("/final/servlet/com.eg.vCloudDiscoveryServlet", exchange -> {
			ArrayList posted;
			try {
				// The servlet receives a serialized ArrayList whose second element is the
				// component nickname the reply depends on.
				posted = (ArrayList) new ObjectInputStream(exchange.getRequestBody()).readObject();
			} catch (ClassNotFoundException e) {
				throw new java.io.IOException(e);
			}
			// An unknown component gets an empty body, which the agent must read as no remote
			// agent.
			answer(exchange, !"web2".equals(posted.get(1)) ? "" : "RemoteAgentIP:127.0.0.1\nRemoteAgentHostName:ra-host\n"
					+ "RemoteAgentPort:60444\nComponnetName:web2\nVMName:vm-two\nisRCEnabled:true\n");
		});
		manager.createContext("/final/servlet/com.eg.download", exchange -> answer(exchange, managersIni));
		manager.start();
		url = "http://127.0.0.1:" + manager.getAddress().getPort() + "/final/servlet";
	}

	@AfterEach
	void stopManager() {
		manager.stop(0);
	}

	static void answer(HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// For HttpServer, -1 means no body follows, while 0 would mean a chunked body of unknown
		// length.
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	EgCheckRemoteAgent checkerFor(String managerUrl) {
		EgCheckRemoteAgent checker = new EgCheckRemoteAgent(home.toString());
		Properties props = new Properties();
		props.setProperty("url", managerUrl);
		checker.getManagerDetails(props);
		return checker;
	}

	@Test
	void discoveryNamesTheRemoteAgentOfTheComponent() {
		// The discovery results are static fields, so each test sets the nickname it asks for, and
		// values persist between tests.
		EgCheckRemoteAgent.vmNickName = "web2";
		assertTrue(checkerFor(url).connectAndGetRemoteAgentIP());
		assertEquals("127.0.0.1", EgCheckRemoteAgent.remoteAgentIpAddr);
		assertEquals("ra-host", EgCheckRemoteAgent.remoteAgentHostName);
		assertEquals(60444, EgCheckRemoteAgent.remoteAgentPort);
		assertEquals("web2", EgCheckRemoteAgent.componentName);
		assertEquals("vm-two", EgCheckRemoteAgent.vmName);
		assertTrue(EgCheckRemoteAgent.isRCEnabled);
	}

	@Test
	void unknownComponentAndUnreachableManager() throws Exception {
		// A stale value proves an empty answer clears the address rather than leaving the old one.
		EgCheckRemoteAgent.remoteAgentIpAddr = "stale";
		EgCheckRemoteAgent.vmNickName = "nobody";
		assertTrue(checkerFor(url).connectAndGetRemoteAgentIP());
		assertNull(EgCheckRemoteAgent.remoteAgentIpAddr);

		// Binding port 0 and then closing leaves a port with nothing listening, so the connection
		// is refused and the call returns false.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		String closedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/final/servlet";
		closed.close();
		assertFalse(checkerFor(closedUrl).connectAndGetRemoteAgentIP());
	}

	@Test
	void proxyOfTheIniCarriesTheDiscovery() {
		// the manager is reached only through the proxy, here the test's server itself
		Properties props = new Properties();
		// The test serves nothing at this address, so success proves the request went through the
		// proxy settings.
		props.setProperty("url", "http://127.0.0.2:9/final/servlet");
		props.setProperty("ProxySet", "true");
		props.setProperty("proxyHost", "127.0.0.1");
		props.setProperty("proxyPort", "" + manager.getAddress().getPort());
		EgCheckRemoteAgent checker = new EgCheckRemoteAgent(home.toString());
		checker.getManagerDetails(props);
		EgCheckRemoteAgent.vmNickName = "web2";
		assertTrue(checker.connectAndGetRemoteAgentIP());
		assertEquals(60444, EgCheckRemoteAgent.remoteAgentPort);
	}

	@Test
	void clusterManagersAreDownloadedAndRead() throws Exception {
		Files.createDirectories(home.resolve("lib"));
		Files.writeString(home.resolve("lib/eg_managersetup.ini"), "url=" + url + "\nManagerIP=127.0.0.1\n");
		EgInstallInfo.setInstallDir(home.toString());
		// Set before the passwords below are encrypted; the agent must decrypt them back to
		// "secret" and "other".
		EgCrypt.setCryptMode(0);
		String proxy = "proxyHost=none\nproxyPort=none\nproxyUser=none\n";
		// Each role section lists an address, and a section named by that address carries that
		// manager's settings.
		managersIni = "skipped first line\n[PRIMARY]\n127.0.0.1\n[127.0.0.1]\nurl=http://127.0.0.1:7077/final/servlet\n"
				+ "ssl=true\n" + proxy + "proxyPassword=" + EgCrypt.encrypt("secret") + "\n[SECONDARY]\n127.0.0.2\n"
				+ "[127.0.0.2]\nurl=http://127.0.0.2:7077/final/servlet\n" + proxy + "proxyPassword=" + EgCrypt.encrypt("other") + "\n";
		EgCheckRemoteAgent checker = new EgCheckRemoteAgent(home.toString());
		String managersFile = home.resolve("lib/eg_managers.ini").toString();
		assertTrue(checker.downladFileFromMgr("/manager/config/eg_managers.ini", managersFile, new ArrayList(java.util.List.of("192.0.2.7"))));
		// The saved file is the body without its first line.
		assertEquals(managersIni.substring(managersIni.indexOf("\n") + 1), Files.readString(Path.of(managersFile)));

		checker.CheckAndGetClusterManagerDetails();
		Properties primary = details(checker, "primaryMgrDetails");
		assertEquals("http://127.0.0.1:7077/final/servlet", primary.getProperty("url"));
		assertEquals("secret", primary.getProperty("proxyPassword"));
		// "ssl=true" in the ini comes back under the key isSSL.
		assertEquals("true", primary.getProperty("isSSL"));
		Properties secondary = details(checker, "secondaryMgrDetails");
		assertEquals("http://127.0.0.2:7077/final/servlet", secondary.getProperty("url"));
		assertEquals("other", secondary.getProperty("proxyPassword"));

		// without a PRIMARY section the manager of eg_managersetup.ini stays the primary one
		Files.writeString(Path.of(managersFile), "[SECONDARY]\n127.0.0.2\n");
		checker.CheckAndGetClusterManagerDetails();
		assertEquals(url, details(checker, "primaryMgrDetails").getProperty("url"));

		// an eg_managersetup.ini without a manager gives no download
		Files.writeString(home.resolve("lib/eg_managersetup.ini"), "");
		assertFalse(checker.downladFileFromMgr("/manager/config/eg_managers.ini", managersFile, new ArrayList(java.util.List.of("192.0.2.7"))));
	}

	static Properties details(EgCheckRemoteAgent checker, String name) throws Exception {
		// The manager details are private instance fields, read by reflection.
		Field field = EgCheckRemoteAgent.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Properties) field.get(checker);
	}
}
