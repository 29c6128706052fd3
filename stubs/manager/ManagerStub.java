/*
 * STAND-IN for the manager, the server the VM agent finds its remote agent through and takes
 * its upgrades from. It is not the real manager: it serves, on 127.0.0.1 under /final/servlet/,
 * only the four servlets the VM agent calls, from files in DIR.
 *
 *   java -cp target/egvmagent.jar stubs/manager/ManagerStub.java PORT DIR [KEYSTORE PASSWORD]
 *
 * https when a keystore is given. In DIR:
 *   remoteagents.properties   COMPONENT.RemoteAgentIP, COMPONENT.RemoteAgentHostName,
 *                             COMPONENT.RemoteAgentPort, COMPONENT.VMName, COMPONENT.isRCEnabled
 *   any file                  served by com.eg.download (File=/PATH is DIR/PATH)
 *   upgrade/ID/NAME/          the files of package NAME (egvm_lin_724_1I.zip, say) by relative
 *                             path, with the helper class NAME-without-.zip.class at its root if any
 */
import com.eg.EgCrypt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ManagerStub {

	private static File dir;

	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 4) {
			System.out.println("Usage: ManagerStub PORT DIR [KEYSTORE PASSWORD]");
			return;
		}
		dir = new File(args[1]);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
		HttpServer server;
		if (args.length == 4) {
			KeyStore keyStore = KeyStore.getInstance(new File(args[2]), args[3].toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, args[3].toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/final/servlet/com.eg.vCloudDiscoveryServlet", ManagerStub::discovery);
		server.createContext("/final/servlet/com.eg.download", ManagerStub::download);
		server.createContext("/final/servlet/com.eg.VMUpgradeServlet", ManagerStub::upgrade);
		server.createContext("/final/servlet/com.eg.VMAgentInfoServlet", ManagerStub::agentInfo);
		server.createContext("/", exchange -> answer(exchange, 200, new byte[0]));
		server.start();
		System.out.println("Manager stand-in on " + (args.length == 4 ? "https" : "http") + "://127.0.0.1:" + args[0] + "/final/servlet, files in " + dir);
	}

	// posted: one serialized list [ip list, component, os, host]
	private static void discovery(HttpExchange exchange) throws java.io.IOException {
		List posted;
		try {
			posted = (List) new ObjectInputStream(exchange.getRequestBody()).readObject();
		} catch (ClassNotFoundException e) {
			throw new java.io.IOException(e);
		}
		String component = (String) posted.get(1);
		System.out.println("discovery from " + posted);
		Properties agents = new Properties();
		File file = new File(dir, "remoteagents.properties");
		if (file.exists()) {
			FileInputStream in = new FileInputStream(file);
			agents.load(in);
			in.close();
		}
		StringBuilder body = new StringBuilder();
		if (agents.getProperty(component + ".RemoteAgentIP") != null) {
			String[] fields = { "RemoteAgentIP", "RemoteAgentHostName", "RemoteAgentPort", "VMName", "isRCEnabled" };
			for (String field : fields) {
				if (agents.getProperty(component + "." + field) != null) {
					body.append(field + ":" + agents.getProperty(component + "." + field) + "\n");
				}
			}
			body.append("ComponnetName:" + component + "\n");
		}
		answer(exchange, 200, body.toString().getBytes("UTF-8"));
	}

	// posted lines: Ip=..., File=PATH, md5; answer: a first line, then the lines of DIR/PATH
	private static void download(HttpExchange exchange) throws java.io.IOException {
		String path = null;
		for (Object line : postedLines(exchange)) {
			if (((String) line).startsWith("File=")) {
				path = ((String) line).substring(5);
			}
		}
		File file = new File(dir, String.valueOf(path));
		System.out.println("download of " + path + (file.isFile() ? "" : ": not found"));
		if (!file.isFile()) {
			answer(exchange, 404, new byte[0]);
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("File=" + path + "\n").getBytes("UTF-8"));
		body.write(Files.readAllBytes(file.toPath()));
		answer(exchange, 200, body.toByteArray());
	}

	// posted lines: "1", LastUpgradedID, os, version; answer: RC02, or NAME$ID$ and the zip
	private static void upgrade(HttpExchange exchange) throws java.io.IOException {
		ArrayList posted = postedLines(exchange);
		String last = (String) posted.get(1);
		System.out.println("upgrade check " + posted);
		File newest = null;
		File[] ids = new File(dir, "upgrade").listFiles();
		for (int i = 0; ids != null && i < ids.length; i++) {
			long id = Long.parseLong(ids[i].getName());
			if ((last.equals("NONE") || id > Long.parseLong(last))
					&& (newest == null || id > Long.parseLong(newest.getName()))) {
				newest = ids[i];
			}
		}
		File[] packages = (newest == null) ? null : newest.listFiles();
		if (packages == null || packages.length == 0) {
			answer(exchange, 200, "RC02".getBytes("UTF-8"));
			return;
		}
		String name = packages[0].getName();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write((name + "$" + newest.getName() + "$").getBytes("UTF-8"));
		body.write(buildPackage(packages[0], name.substring(0, name.length() - 4)));
		System.out.println("sending " + name + " id " + newest.getName());
		answer(exchange, 200, body.toByteArray());
	}

	// the package's files, and a checksum entry named EgCrypt.encrypt(NAME) in mode 1, each of
	// its lines EgCrypt.encrypt("path=md5hex")
	private static byte[] buildPackage(File root, String name) throws java.io.IOException {
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipBytes);
		StringBuilder checksums = new StringBuilder();
		EgCrypt.setCryptMode(1);
		ArrayList files = new ArrayList();
		listFiles(root, files);
		for (Object o : files) {
			File file = (File) o;
			String path = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
			byte[] content = Files.readAllBytes(file.toPath());
			zip.putNextEntry(new ZipEntry(path));
			zip.write(content);
			zip.closeEntry();
			checksums.append(EgCrypt.encrypt(path + "=" + md5(content)) + "\n");
		}
		zip.putNextEntry(new ZipEntry(EgCrypt.encrypt(name)));
		zip.write(checksums.toString().getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return zipBytes.toByteArray();
	}

	private static void listFiles(File folder, ArrayList files) {
		File[] children = folder.listFiles();
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				listFiles(children[i], files);
			} else {
				files.add(children[i]);
			}
		}
	}

	private static String md5(byte[] content) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// posted lines: server host, VM display name, version, last upgrade id
	private static void agentInfo(HttpExchange exchange) throws java.io.IOException {
		System.out.println("VM agent info " + postedLines(exchange));
		answer(exchange, 200, new byte[0]);
	}

	private static ArrayList postedLines(HttpExchange exchange) throws java.io.IOException {
		ArrayList lines = new ArrayList();
		BufferedReader br = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			lines.add(line);
		}
		return lines;
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
