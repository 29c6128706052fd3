import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Citrix ICA stats and sessions, read through the VDA tools at /opt/Citrix/VDA/bin (the
 * stand-ins there); the data files the tools read are put back after the test.
 */
class CitrixTest {

	static Path vda = Path.of("/opt/Citrix/VDA");
	static String[] dataFiles = { "registry.txt", "ctxquery.txt", "ctxsdcutil.txt" };
	/**
	 * Keyed by data file name. A file absent before the tests gets no entry, so restore deletes it
	 * instead of writing it back.
	 */
	static Map saved = new HashMap();

	@BeforeAll
	static void save() throws Exception {
		for (String name : dataFiles) {
			if (Files.exists(vda.resolve(name))) {
				saved.put(name, Files.readAllBytes(vda.resolve(name)));
			}
		}
	}

	@AfterAll
	static void restore() throws Exception {
		for (String name : dataFiles) {
			// Deleting first removes a file the tests created that did not exist before; a saved
			// one is then rewritten from its bytes.
			Files.deleteIfExists(vda.resolve(name));
			if (saved.containsKey(name)) {
				Files.write(vda.resolve(name), (byte[]) saved.get(name));
			}
		}
	}

	@Test
	void statsItemsWithoutColonAreDroppedAndRepeatedKeysOverwrite() throws Exception {
		// Items split on commas and lines. "garbage" has no colon and is dropped, and the blank
		// line adds nothing. The second Latency overwrites 12 with 15, and units after the number
		// are cut off.
		Files.writeString(vda.resolve("ctxsdcutil.txt"), "Latency: 12 ms, Bandwidth: 300 kbps, garbage\n\nLatency: 15 ms\n");
		assertEquals(Map.of("Latency", "15", "Bandwidth", "300"), new CtxXcXAICAStats().getICAStats());
	}

	@Test
	void sessionsVdaAndQueryAreReadAndAFailedRunClearsThem() throws Exception {
		Files.writeString(vda.resolve("registry.txt"), String.join("\n",
				"HKLM\\Software\\Citrix\\Ica\\Session\\{111}\\",
				"HKLM\\Software\\Citrix\\Ica\\Session\\{111}\\Connection\\",
				"  [REG_DWORD] ClientProductId = 0x1f",
				"  [REG_SZ] UserName = \"alice\"",
				"HKLM\\Software\\Citrix\\Ica\\Session\\{111}\\Graphics\\",
				"  [REG_DWORD] ThinwirePlus = 0xZZ",
				"HKLM\\Software\\Citrix\\Ica\\Session\\{222}\\",
				"HKLM\\Software\\Citrix\\Ica\\Session\\{222}\\Connection\\",
				"  [REG_SZ] UserName = \"bob\"",
				"  [REG_MULTI_SZ] Ignored = x",
				"HKLM\\Software\\Citrix\\VirtualDesktopAgent\\State\\",
				"  [REG_DWORD] Registered = 0x1",
				"HKLM\\Software\\Citrix\\VirtualDesktopAgent\\Policy\\",
				"  [REG_SZ] RegisteredDdcFqdn = \"ddc1.example.test\"", ""));
		Files.writeString(vda.resolve("ctxquery.txt"), "USERNAME SESSIONID STATE\nalice 2 active\nbob 3 active\nlonely\n");
		CtxXcXAICASessions sessions = new CtxXcXAICASessions();
		sessions.execute();
		// REG_DWORD hex becomes a double (0x1f gives 31.0), and "0xZZ" does not parse and is
		// expected as -5.0. REG_SZ quotes are stripped and REG_MULTI_SZ lines are ignored.
		assertEquals(Map.of("{111}", Map.of("ClientProductId", 31.0, "UserName", "alice", "ThinwirePlus", -5.0),
				"{222}", Map.of("UserName", "bob")), sessions.getSessionInfo());
		assertEquals(Map.of("Registered", 1.0), sessions.getVDAInfo());
		assertEquals(Map.of("RegisteredDdcFqdn", "ddc1.example.test"), sessions.getVDAPolicyInfo());
		assertEquals(List.of("alice 2 active", "bob 3 active", "lonely"), sessions.getQuerySessionInfo());
		// The header line is left out of both results. "lonely" has no session id, so it is listed
		// but not mapped.
		assertEquals(Map.of("2", "alice", "3", "bob"), sessions.getSessionIdUserInfo());

		// the next run, once the refresh time is over, finds no data: the tables are emptied
		Files.delete(vda.resolve("registry.txt"));
		Files.delete(vda.resolve("ctxquery.txt"));
		// Both run-time stamps are static. Zeroing them makes the next execute treat the refresh
		// interval as over instead of keeping the earlier tables.
		for (String name : new String[] { "lastRunTime", "lastVdaRunTime" }) {
			Field field = CtxXcXAICASessions.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, 0L);
		}
		sessions.execute();
		assertEquals(Map.of(), sessions.getSessionInfo());
		assertEquals(Map.of(), sessions.getVDAInfo());
		assertEquals(List.of(), sessions.getQuerySessionInfo());
		assertEquals(Map.of(), sessions.getSessionIdUserInfo());
	}
}
