/*
 * Runs the ctxsdcutil query and turns its output lines into a table of stat names and values.
 * getICAStats builds a fresh table on each call and keeps no state between calls, so a failed or
 * empty run simply returns an empty table.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *
 * This class collects Citrix ICA Stats data from console. Method "getICAStats" is used to get hashtable of stats
 * 
 */

public class CtxXcXAICAStats
	{
	private static final String ctxsdcutilCmd = "/opt/Citrix/VDA/bin/ctxsdcutil -q all";

	private static EgUtilities egutil = EgUtilities.createInstance();

	/**
	 * Method retrieves Citrix stats information into container
	 */
	public Hashtable getICAStats()
		{
		Hashtable ICAstatsHash = new Hashtable();

		ArrayList out = egutil.getExecOutputLines(ctxsdcutilCmd);

		// Only element 0 of the result is read as the list of lines; a result with fewer than two
		// elements is treated as a failed run.
		if (out == null || out.size() < 2)
			{
			return ICAstatsHash;
			}

		ArrayList lines = (ArrayList) out.get(0);

		if (lines == null || lines.size() == 0)
			{
			return ICAstatsHash;
			}

		String line, stat, key, val;
		int len = lines.size();
		int index;
		for (int i = 0; i < len; i++)
			{
			line = (String) lines.get(i);

			if (line == null || line.trim().length() == 0)
				continue;
			line = line.trim();

			StringTokenizer stk = new StringTokenizer(line, ",");

			while (stk.hasMoreTokens())
				{
				stat = stk.nextToken();
				index = stat.indexOf(":");

				if (index < 0)
					continue;
				key = stat.substring(0, index).trim();
				val = stat.substring(index + 1).trim();
				// Keeps only the first word of the value, so "Latency: 45 ms" stores "45"; a key
				// seen again overwrites the earlier value.
				index = val.indexOf(" ");
				if (index > -1)
					val = val.substring(0, index);
				ICAstatsHash.put(key, val);
				}

			}

		return ICAstatsHash;
		}

	public static void main(String args[])
		{
		CtxXcXAICAStats ctxStats = new CtxXcXAICAStats();

		System.out.println("ICA Stats " + ctxStats.getICAStats());

		}
	}
