package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs shell commands for the agent and hands back what they print.
 */
public class EgUtilities {

	/**
	 * There is one shared instance, and createInstance always returns it.
	 */
	private static EgUtilities instance = new EgUtilities();

	public static EgUtilities createInstance() {
		return instance;
	}

	/**
	 * Runs the command with /bin/sh -c, so pipes work.
	 *
	 * @return a list of two lists, [0] the stdout lines and [1] the stderr lines; null if the
	 *         command cannot be started
	 */
	public ArrayList getExecOutputLines(String cmd) {
		Process proc = null;
		try {
			// cmd is interpreted by the shell, so quoting and pipes in it take effect.
			proc = new ProcessBuilder(new String[] { "/bin/sh", "-c", cmd }).start();
		} catch (Exception e) {
			return null;
		}
		final ArrayList outLines = new ArrayList();
		ArrayList errLines = new ArrayList();
		final InputStream out = proc.getInputStream();
		// stdout is read on its own thread so that a full stderr pipe cannot block it
		Thread outReader = new Thread() {
			public void run() {
				readLines(out, outLines);
			}
		};
		try {
			// With stdin closed first, a command that reads input sees end of file instead of
			// waiting.
			proc.getOutputStream().close();
			outReader.start();
			readLines(proc.getErrorStream(), errLines);
			outReader.join();
			proc.waitFor();
		} catch (Exception e) {
			// On interruption the process is destroyed, and whatever lines were read so far are
			// still returned.
			proc.destroy();
		}
		ArrayList result = new ArrayList();
		result.add(outLines);
		result.add(errLines);
		return result;
	}

	private static void readLines(InputStream in, ArrayList lines) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				lines.add(line);
			}
			br.close();
		} catch (Exception e) {
		}
	}
}
