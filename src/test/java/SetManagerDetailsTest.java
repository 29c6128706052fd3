import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SetManagerDetails writes /opt/egvmagent/lib/eg_managersetup.ini and egvmagent_nick.ini (its
 * fixed place); the files there before the test are put back after it.
 */
class SetManagerDetailsTest {

	static Path lib = Path.of("/opt/egvmagent/lib");
	static Path ini = lib.resolve("eg_managersetup.ini");
	static Path nick = lib.resolve("egvmagent_nick.ini");
	static byte[] savedIni;
	static byte[] savedNick;

	@TempDir
	static Path tmp;

	@BeforeAll
	static void save() throws Exception {
		Files.createDirectories(lib);
		savedIni = Files.exists(ini) ? Files.readAllBytes(ini) : null;
		savedNick = Files.exists(nick) ? Files.readAllBytes(nick) : null;
	}

	@AfterAll
	static void restore() throws Exception {
		Files.deleteIfExists(ini);
		Files.deleteIfExists(nick);
		if (savedIni != null) {
			Files.write(ini, savedIni);
		}
		if (savedNick != null) {
			Files.write(nick, savedNick);
		}
	}

	static String run(String input, String... args) throws Exception {
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		try {
			SetManagerDetails.main(args);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		return printed.toString();
	}

	static Properties ini() throws Exception {
		Properties props = new Properties();
		props.load(Files.newInputStream(ini));
		return props;
	}

	@Test
	void remoteAgentByArgumentsAndByQuestions() throws Exception {
		assertTrue(run("", "web1", "true", "127.0.0.1", "60010").contains("successfully configured"));
		assertEquals("true", ini().getProperty("IsRemoteAgentConfigured"));
		assertEquals("127.0.0.1", ini().getProperty("RemoteAgentIP"));
		assertEquals("60010", ini().getProperty("RemoteAgentPort"));
		assertEquals("web1", Files.readString(nick));

		run("web3\nYes\n127.0.0.1\n\n");
		assertEquals("web3", Files.readString(nick));
		assertEquals("60010", ini().getProperty("RemoteAgentPort"));
	}

	@Test
	void managerUrlIsCheckedOverHttpAndHttps() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.start();
		String port = "" + http.getAddress().getPort();
		String printed = run("", "web2", "false", "127.0.0.1", port, "false", "false", "n", "null", "null", "null", "null");
		http.stop(0);
		assertTrue(printed.contains("Connected to http://127.0.0.1:" + port), printed);
		assertEquals("http://127.0.0.1:" + port + "/final/servlet", ini().getProperty("url"));
		assertEquals("false", ini().getProperty("IsRemoteAgentConfigured"));

		// a self-signed manager certificate is taken when security is false
		File keyStore = tmp.resolve("manager.p12").toFile();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "manager",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
				"-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keyStore, "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		https.start();
		port = "" + https.getAddress().getPort();
		printed = run("", "web2", "false", "127.0.0.1", port, "true", "false", "n", "null", "null", "null", "null");
		https.stop(0);
		assertTrue(printed.contains("Connected to https://127.0.0.1:" + port), printed);
		assertEquals("https://127.0.0.1:" + port + "/final/servlet", ini().getProperty("url"));
		assertEquals("false", ini().getProperty("HighSecurity"));

		// a manager reached only through the proxy of the arguments, here a port that takes the connection
		ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		ServerSocket closed = new ServerSocket(0);
		port = "" + closed.getLocalPort();
		closed.close();
		printed = run("", "web2", "false", "127.0.0.1", port, "false", "false", "Yes", "127.0.0.1", "" + proxy.getLocalPort(), "null", "null");
		proxy.close();
		assertTrue(printed.contains("Connected to http://127.0.0.1:" + port), printed);
		assertEquals("true", ini().getProperty("ProxySet"));
	}

	@Test
	void wrongInputsAreRefused() throws Exception {
		run("", "web1", "true", "127.0.0.1", "60010");
		byte[] written = Files.readAllBytes(ini);

		assertTrue(run("", "web1", "maybe", "127.0.0.1", "60010").contains("Invalid Remote Flag"));
		assertTrue(run("", "web1", "false", "127.0.0.1", "8080").contains("Manager details missing"));
		ServerSocket closed = new ServerSocket(0);
		String port = "" + closed.getLocalPort();
		closed.close();
		String printed = run("", "web1", "false", "127.0.0.1", port, "false", "false", "n", "null", "null", "null", "null");
		assertTrue(printed.contains("Connection failed for http://127.0.0.1:" + port), printed);
		assertArrayEquals(written, Files.readAllBytes(ini));
	}
}
