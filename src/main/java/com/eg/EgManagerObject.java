package com.eg;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Reads and writes the agent's manager settings (lib/eg_manager.ini, lib/eg_managersetup.ini).
 */
public class EgManagerObject {

	/**
	 * @return the properties of the file; empty, never null, when it is missing or unreadable
	 */
	public static Properties loadEgManagerIniFile(String path) {
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(path);
			props.load(in);
			in.close();
		} catch (Exception e) {
		}
		return props;
	}

	public static void storeEgManagerIniFile(Properties props, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// store writes an empty comment line and a date line ahead of the properties, and
			// earlier comments in the file are lost.
			props.store(out, "");
			out.close();
		} catch (Exception e) {
			// A write failure is only printed, so the caller cannot tell that it happened.
			e.printStackTrace();
		}
	}

	public static boolean fileRename(String from, String to) {
		return EgInstallInfo.fileRename(from, to);
	}
}
