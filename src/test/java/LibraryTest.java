import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The session attribute lookups, and a command run on its own thread. */
class LibraryTest {

	@Test
	void sessionAttributesAreNamed() {
		String product = (String) CtxXcXAICASessionHelper.clientProductHash.get("83");
		assertEquals("iPhone", product);
		assertEquals("Mobile", CtxXcXAICASessionHelper.getClientCategory(product));
		assertEquals("Desktop", CtxXcXAICASessionHelper.getClientCategory("Blackberry Playbook"));
		assertEquals("Thinwire Advanced", CtxXcXAICASessionHelper.getGraphicsMode(1));
		// Codes missing from the tables give "-" rather than null or an exception.
		assertEquals("-", CtxXcXAICASessionHelper.getGraphicsMode(2));
		assertEquals("Yes", CtxXcXAICASessionHelper.getGraphicsModeStatus(1));
		assertEquals("RC5 (40 bit)", CtxXcXAICASessionHelper.getEncryptionLevel(20));
		assertEquals("-", CtxXcXAICASessionHelper.getEncryptionLevel(2));
	}

	@Test
	void commandRunsOnItsOwnThread(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.txt");
		CommandExecutor executor = new CommandExecutor("echo ran | tr a-z A-Z > " + out);
		// The constructor starts the command itself, and join waits up to ten seconds for it. The
		// pipe and redirect only work if the string goes through a shell.
		executor.join(10000);
		assertEquals("RAN\n", Files.readString(out));
	}
}
