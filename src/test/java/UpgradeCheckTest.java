import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.EgInstallInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upgrade check counts its runs in the ini and asks the manager when due. */
class UpgradeCheckTest {

	@TempDir
	Path home;
	HttpServer manager;
	List upgradeRequests = new ArrayList();
	List infoUploads = new ArrayList();

	@BeforeEach
	void startManager() throws Exception {
		manager = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		manager.createContext("/final/servlet/com.eg.VMUpgradeServlet", exchange -> answer(exchange, upgradeRequests, "RC02"));
		manager.createContext("/final/servlet/com.eg.VMAgentInfoServlet", exchange -> answer(exchange, infoUploads, ""));
		manager.start();
		Files.createDirectories(home.resolve("lib"));
		Files.createDirectories(home.resolve("logs"));
	}

	@AfterEach
	void stopManager() {
		manager.stop(0);
	}

	static void answer(HttpExchange exchange, List requests, String body) throws java.io.IOException {
		requests.add(List.of(new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("\n")));
		exchange.sendResponseHeaders(200, body.length() == 0 ? -1 : body.length());
		OutputStream out = exchange.getResponseBody();
		out.write(body.getBytes("UTF-8"));
		out.close();
	}

	Properties check(String ini) throws Exception {
		Path iniFile = home.resolve("lib/eg_managersetup.ini");
		Files.writeString(iniFile, "url=http\\://127.0.0.1\\:" + manager.getAddress().getPort() + "/final/servlet\n" + ini);
		new EgCheckUpgradeThread(home.toString()).checkUpgrade();
		Properties props = new Properties();
		props.load(Files.newInputStream(iniFile));
		return props;
	}

	@Test
	void dueCheckAsksTheManagerAndUploadsTheVmDetails() throws Exception {
		Properties props = check("StartUpgradeProcessAt=1\nUpgradeCounter=0\nLastUpgradedID=101\n"
				+ "VirtualServerHostname=web1\nVMDisplayName=vm1\n");
		String version = EgInstallInfo.getAgentVersion();
		assertTrue(version.matches("\\d+\\.\\d+\\.\\d+"), version);
		assertEquals(List.of(List.of("1", "101", System.getProperty("os.name"), version)), upgradeRequests);
		assertEquals(List.of(List.of("web1", "vm1", version, "101")), infoUploads);
		assertEquals("1", props.getProperty("UpgradeCounter"));
		assertEquals("true", props.getProperty("VMAgentInfoUploaded"));
		assertEquals("101", props.getProperty("LastUpgradedID"));
		int next = Integer.parseInt(props.getProperty("StartUpgradeProcessAt"));
		assertTrue(next >= 1 && next <= 288, "" + next);
		// RC02: nothing downloaded, nothing installed
		assertEquals(List.of("lib", "logs"), Files.list(home).map(p -> p.getFileName().toString()).sorted().toList());
	}

	@Test
	void checkNotDueOnlyCountsAndTheCounterWraps() throws Exception {
		String uploaded = "VMAgentInfoUploaded=true\nVMAgentInfoUploadedTime=" + System.currentTimeMillis() + "\n";
		Properties props = check("StartUpgradeProcessAt=5\nUpgradeCounter=2\n" + uploaded);
		assertEquals("3", props.getProperty("UpgradeCounter"));
		assertEquals("5", props.getProperty("StartUpgradeProcessAt"));
		assertEquals(List.of(), upgradeRequests);
		assertEquals(List.of(), infoUploads);

		assertEquals("0", check("StartUpgradeProcessAt=5\nUpgradeCounter=288\n" + uploaded).getProperty("UpgradeCounter"));

		// the slot drawn is one the counter reaches when it is compared, 1 to 288; each of the
		// 288 is drawn alike, so 0 would come up in these 3000 draws all but surely
		for (int i = 0; i < 3000; i++) {
			int slot = Integer.parseInt(check("UpgradeCounter=5\n" + uploaded).getProperty("StartUpgradeProcessAt"));
			assertTrue(slot >= 1 && slot <= 288, "" + slot);
		}
	}
}
