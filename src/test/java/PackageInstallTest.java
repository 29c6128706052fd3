import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.EgCrypt;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installing an upgrade package. The installer stops and starts the agent with the scripts in
 * /opt/egvmagent/bin (its fixed place) and waits 30 seconds after the stop.
 */
class PackageInstallTest {

	@TempDir
	Path tmp;
	Path home;

	@BeforeEach
	void install() throws Exception {
		home = tmp.resolve("agent");
		Files.createDirectories(home.resolve("logs"));
		Files.createDirectories(home.resolve("lib"));
		// Written in Properties escaping. The installer adds LastUpgradedID and
		// UpgradeThreadStarted to this same file.
		Files.writeString(home.resolve("lib/eg_managersetup.ini"), "url=http\\://127.0.0.1\\:8080/final/servlet\n");
		Map old = new LinkedHashMap();
		old.put("A.txt", "old a".getBytes());
		old.put("B.txt", "old b".getBytes());
		// A exists only in the old jar, B is replaced by the package, and T_ex.class is expected
		// to keep its old content after the merge.
		old.put("T_ex.class", "old ex".getBytes());
		Files.write(home.resolve("lib/egvmagent.jar"), jar(old));
	}

	@AfterAll
	static void stopTheStartedAgent() throws Exception {
		// The installer starts the agent from its fixed bin directory, so it is stopped once all
		// tests end.
		new ProcessBuilder("/opt/egvmagent/bin/stop_vmagent").start().waitFor();
	}

	static byte[] jar(Map entries) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Main-Class must survive the merge; the tests check it after each install.
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "EgInsideViewServer");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream out = new JarOutputStream(bytes, manifest);
		for (Object name : entries.keySet()) {
			out.putNextEntry(new JarEntry((String) name));
			out.write((byte[]) entries.get(name));
		}
		out.close();
		return bytes.toByteArray();
	}

	// the package NAME.zip in tmp: the files, and the checksum entry the manager adds; a tampered
	// package holds other bytes than its checksums say
	Path pack(String name, Map files, boolean tampered) throws Exception {
		Path zip = tmp.resolve(name + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()));
		// The checksum entry is named by the encrypted package name and holds one encrypted
		// "path=MD5 hex" line per file.
		EgCrypt.setCryptMode(1);
		StringBuilder checksums = new StringBuilder();
		for (Object path : files.keySet()) {
			byte[] content = (byte[]) files.get(path);
			checksums.append(EgCrypt.encrypt(path + "=" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content))) + "\n");
			out.putNextEntry(new ZipEntry((String) path));
			out.write(content);
			// Appending "!" after the checksum was taken makes the stored bytes differ from it.
			out.write(tampered ? "!".getBytes() : new byte[0]);
		}
		out.putNextEntry(new ZipEntry(EgCrypt.encrypt(name)));
		out.write(checksums.toString().getBytes());
		out.close();
		return zip;
	}

	Map newJarPackage() throws Exception {
		Map newJar = new LinkedHashMap();
		newJar.put("B.txt", "new b".getBytes());
		newJar.put("C.txt", "new c".getBytes());
		newJar.put("T_ex.class", "new ex".getBytes());
		Map files = new LinkedHashMap();
		files.put("lib/egvmagent.jar", jar(newJar));
		// This entry resolves above the install directory. It must be skipped and logged, and
		// never written into tmp.
		files.put("../outside.txt", "escape".getBytes());
		return files;
	}

	String entry(JarFile jar, String name) throws Exception {
		return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes());
	}

	Properties ini() throws Exception {
		Properties props = new Properties();
		props.load(Files.newInputStream(home.resolve("lib/eg_managersetup.ini")));
		return props;
	}

	@Test
	void helperOfThePackageMergesTheAgentJar() throws Exception {
		Map files = newJarPackage();
		// A helper class named like the package travels in the zip and must be a test classpath
		// resource. After installing, it is not left in the install directory.
		files.put("egvm_lin_724_1I.class", getClass().getResourceAsStream("/egvm_lin_724_1I.class").readAllBytes());
		Path zip = pack("egvm_lin_724_1I", files, false);

		assertTrue(new EgVmAgentPackageInstaller(zip.toString(), home.toString(), "101").installThePackage());
		JarFile merged = new JarFile(home.resolve("lib/egvmagent.jar").toFile());
		assertEquals("old a", entry(merged, "A.txt"));
		assertEquals("new b", entry(merged, "B.txt"));
		assertEquals("new c", entry(merged, "C.txt"));
		// T_ex.class keeps its old content even though the package carries a new one, while B.txt
		// is replaced and C.txt added.
		assertEquals("old ex", entry(merged, "T_ex.class"));
		assertEquals("EgInsideViewServer", merged.getManifest().getMainAttributes().getValue("Main-Class"));
		merged.close();
		assertFalse(Files.exists(tmp.resolve("outside.txt")));
		assertFalse(Files.exists(home.resolve("egvm_lin_724_1I.class")));
		// A successful install removes the package zip, while a refused one leaves it, as the
		// checksum test shows.
		assertFalse(Files.exists(zip));
		assertEquals("101", ini().getProperty("LastUpgradedID"));
		assertTrue(Files.readString(home.resolve("logs/VmAutoUpgradelog.log")).contains("Skipping entry outside the install directory"));
	}

	@Test
	void withoutHelperTheInstallerMergesTheAgentJar() throws Exception {
		assertTrue(new EgVmAgentPackageInstaller(pack("egvm_plain_200", newJarPackage(), false).toString(), home.toString(), "200").installThePackage());
		JarFile merged = new JarFile(home.resolve("lib/egvmagent.jar").toFile());
		assertEquals("old a", entry(merged, "A.txt"));
		assertEquals("new b", entry(merged, "B.txt"));
		assertEquals("EgInsideViewServer", merged.getManifest().getMainAttributes().getValue("Main-Class"));
		merged.close();
		assertFalse(Files.exists(tmp.resolve("outside.txt")));
		assertEquals("200", ini().getProperty("LastUpgradedID"));
	}

	@Test
	void packageWithAWrongChecksumIsRefused() throws Exception {
		Path zip = pack("egvm_plain_300", newJarPackage(), true);
		byte[] before = Files.readAllBytes(home.resolve("lib/egvmagent.jar"));

		// main reports the outcome only through the log and the ini, so those are what the
		// assertions read.
		EgVmAgentPackageInstaller.main(new String[] { "-absolutePathOfPackage", zip.toString(), "-eGVminstallDir", home.toString(), "x", "300" });
		assertTrue(Files.readString(home.resolve("logs/VmAutoUpgradelog.log")).contains("Installation failed"));
		// On refusal the agent jar is unchanged byte for byte and no upgrade id is recorded.
		assertEquals(new String(before), new String(Files.readAllBytes(home.resolve("lib/egvmagent.jar"))));
		assertNull(ini().getProperty("LastUpgradedID"));
		assertEquals("false", ini().getProperty("UpgradeThreadStarted"));
		assertTrue(Files.exists(zip));
	}

	@Test
	void fileThatCannotBeWrittenFailsTheUpgrade() throws Exception {
		// the package replaces a program of the agent while it runs, which Linux refuses
		Path program = home.resolve("bin/probe");
		Files.createDirectories(program.getParent());
		// Copying /bin/sleep gives a real executable. While it runs, Linux refuses to open its
		// file for writing, so the install must fail.
		Files.copy(Path.of("/bin/sleep"), program);
		program.toFile().setExecutable(true);
		Process running = new ProcessBuilder(program.toString(), "120").start();
		Map files = new LinkedHashMap();
		files.put("bin/probe", "new probe".getBytes());
		try {
			assertFalse(new EgVmAgentPackageInstaller(pack("egvm_plain_400", files, false).toString(), home.toString(), "400").installThePackage());
		} finally {
			// Destroyed in finally so the sleeping process does not outlive a failed assertion.
			running.destroy();
		}
		// A failed install records no LastUpgradedID.
		assertNull(ini().getProperty("LastUpgradedID"));
	}
}
