package com.eg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A file of [SECTION] headers, each followed by its lines: "name=value", or a bare name.
 */
public class IniFile {

	private ArrayList subjects = new ArrayList();
	private Hashtable variables = new Hashtable();	// section -> names in file order
	private Hashtable values = new Hashtable();	// section -> name -> value

	public IniFile(String path) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			String section = null;
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
					subjects.add(section);
					// A repeated header starts its section over, discarding the lines read under
					// the earlier copy, while subjects lists it twice.
					variables.put(section, new ArrayList());
					values.put(section, new Hashtable());
				} else if (line.length() > 0 && section != null) {
					int eq = line.indexOf("=");
					// Only the first = splits the line, so a value may contain =. A bare name is
					// listed but has no value, and a repeated name is listed twice with the last
					// value kept.
					String name = (eq < 0) ? line : line.substring(0, eq).trim();
					((ArrayList) variables.get(section)).add(name);
					if (eq >= 0) {
						((Hashtable) values.get(section)).put(name, line.substring(eq + 1).trim());
					}
				}
			}
			br.close();
		} catch (Exception e) {
		}
	}

	public String[] getSubjects() {
		return (String[]) subjects.toArray(new String[0]);
	}

	public String[] getVariables(String section) {
		ArrayList names = (ArrayList) variables.get(section);
		return (names == null) ? new String[0] : (String[]) names.toArray(new String[0]);
	}

	public String getValue(String section, String name) {
		Hashtable sectionValues = (Hashtable) values.get(section);
		return (sectionValues == null) ? null : (String) sectionValues.get(name);
	}
}
