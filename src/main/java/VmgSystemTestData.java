import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The measures of VmgSystemTest, read from /proc/stat and /proc/meminfo the way "vmstat INTERVAL
 * SAMPLES" reads them: SAMPLES readings INTERVAL seconds apart, the CPU shares taken over the time
 * between the first and the last (since boot for a single reading).
 */
public class VmgSystemTestData {

	/**
	 * @return lines "name=value"; an empty list when /proc cannot be read
	 */
	public ArrayList getMeasuresData(int samples, int intervalSecs) {
		ArrayList measures = new ArrayList();
		try {
			long[] first = readCpuTimes();
			long[] last = first;
			// A samples value of 0 or 1 takes no further reading; each extra sample first sleeps
			// intervalSecs.
			for (int i = 1; i < samples; i++) {
				Thread.sleep(intervalSecs * 1000L);
				last = readCpuTimes();
			}
			// A single reading has no earlier one, so a zero baseline makes the shares cover the
			// time since boot.
			if (samples < 2) {
				first = new long[first.length];
			}
			// columns of the cpu line: user nice system idle iowait irq softirq steal
			double total = 0;
			for (int i = 0; i < last.length; i++) {
				total += last[i] - first[i];
			}
			// iowait counts as idle time, and irq and softirq count as system time.
			double idle = (last[3] - first[3]) + (last[4] - first[4]);
			double system = (last[2] - first[2]) + (last[5] - first[5]) + (last[6] - first[6]);
			// Example: a total delta of 400 ticks with 300 of them idle gives 25.0.
			measures.add("CPUUtilization=" + ((total > 0) ? 100.0 * (total - idle) / total : 0.0));
			measures.add("SystemCPU=" + ((total > 0) ? 100.0 * system / total : 0.0));
			measures.add("RunQueue=" + readValue("/proc/stat", "procs_running"));
			measures.add("BlockedProcesses=" + readValue("/proc/stat", "procs_blocked"));
			// MemFree is given in kB, so this is megabytes; for example, 2048000 kB gives 2000.0.
			measures.add("FreeMemory=" + (readValue("/proc/meminfo", "MemFree:") / 1024.0));
		} catch (Exception e) {
			// Any missing line or parse failure drops every measure, not just the one that failed.
			return new ArrayList();
		}
		return measures;
	}

	private long[] readCpuTimes() throws Exception {
		// The trailing space matches only the aggregate cpu line, not the per-core cpu0, cpu1
		// lines.
		StringTokenizer st = new StringTokenizer(readLine("/proc/stat", "cpu "));
		st.nextToken();
		long[] times = new long[8];
		// A cpu line with fewer than eight columns leaves the remaining times at 0.
		for (int i = 0; i < times.length && st.hasMoreTokens(); i++) {
			times[i] = Long.parseLong(st.nextToken());
		}
		return times;
	}

	private long readValue(String file, String name) throws Exception {
		StringTokenizer st = new StringTokenizer(readLine(file, name));
		st.nextToken();
		return Long.parseLong(st.nextToken());
	}

	private String readLine(String file, String prefix) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
		} finally {
			br.close();
		}
		throw new Exception(prefix + " not found in " + file);
	}
}
