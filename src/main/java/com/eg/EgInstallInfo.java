package com.eg;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Where the VM agent is installed, and which version it is.
 */
public class EgInstallInfo {

	/**
	 * This applies until setInstallDir is called.
	 */
	private static String installDir = "/opt/egvmagent";

	/** The agent's version, the one its build was made with. */
	public static String version = loadVersion();

	public static void setInstallDir(String dir) {
		installDir = dir;
	}

	public static String getInstallDir() {
		return installDir;
	}

	public static String getAgentVersion() {
		return version;
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// A host name that cannot be resolved gives an empty name rather than an exception.
			return "";
		}
	}

	/**
	 * Renames from to to, replacing a file that is already there.
	 */
	public static boolean fileRename(String from, String to) {
		File target = new File(to);
		if (target.exists()) {
			// The delete result is not checked; the rename's result is what the caller gets.
			target.delete();
		}
		return new File(from).renameTo(target);
	}

	private static String loadVersion() {
		Properties props = new Properties();
		try {
			InputStream in = EgInstallInfo.class.getResourceAsStream("version.properties");
			props.load(in);
			in.close();
		} catch (Exception e) {
		}
		return props.getProperty("version", "");
	}
}
