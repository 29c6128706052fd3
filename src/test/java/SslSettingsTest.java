import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eg.EgInstallInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SSL settings come from lib/eg_vmagent_ssl.txt, section SUNSSL. */
class SslSettingsTest {

	@TempDir
	Path home;

	@Test
	void settingsAreReadFromTheSunsslSection() throws Exception {
		Files.createDirectories(home.resolve("lib"));
		Files.writeString(home.resolve("lib/eg_vmagent_ssl.txt"), "[IBMSSL]\nhttps.protocols=SSLv3\n"
				+ "[SUNSSL]\nhttps.protocols=TLSv1.2,TLSv1.3\nKeyManagerFactory=SunX509\nSecurityProvider=\nProtocolHandler=\n");
		EgInstallInfo.setInstallDir(home.toString());
		EgVmagentSSL.getInstance();
		assertEquals("TLSv1.2,TLSv1.3", EgVmagentSSL.tlsVersion);
		assertEquals("SunX509", EgVmagentSSL.keyMgrFactory);
		EgVmagentSSL.enableSSL();
		assertEquals("TLSv1.2,TLSv1.3", System.getProperty("https.protocols"));
		assertNull(System.getProperty("java.protocol.handler.pkgs"));
	}
}
