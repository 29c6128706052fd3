import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

/**
 *
 * This class collects Citrix ICA Sessions data from registry. Method "execute" is used for the refresh and other getters methods are used for
 * getting Hashtable of required information
 * 
 */

public class CtxXcXAICASessions
	{
	/**
	 * This string is both the log prefix and the lock object in execute.
	 */
	private static String whoami = "CtxXcXAICASessions";
	/**
	 * Starting at 0 makes the first execute always run.
	 */
	private static long lastRunTime = 0l;
	/**
	 * Starting at 0 makes the first run always discover VDA, since any current time exceeds 70 ×
	 * 30,000 = 2,100,000 ms.
	 */
	private static long lastVdaRunTime = 0l;
	
	/**
	 * Refresh interval in milliseconds, 30 seconds; execute does nothing if called again sooner.
	 */
	private static long ctxProcsRefresh = 30 * 1000;
	private static EgUtilities egutil = EgUtilities.createInstance();

	/**
	 * These are static, so every instance shares one set of results. Each refresh assigns new
	 * objects rather than clearing old ones, and the getters copy whichever object is current.
	 */
	private static Hashtable allSessionHash = new Hashtable();
	private static Hashtable vdaInfoHash = new Hashtable();
	private static Hashtable vdaPolicyInfoHash = new Hashtable();
	private static ArrayList querySessionList = new ArrayList();
	private static Hashtable sessionIdUserHash = new Hashtable();

	/* @Costants */
	private static final String ctxRegCmd = "sudo /opt/Citrix/VDA/bin/ctxreg list -k ";
	/**
	 * The parser expects one "[TYPE] name = value" line per value, with key paths on lines of
	 * their own.
	 */
	private static final String ctxSessionCmd = ctxRegCmd
			+ "HKLM\\Software\\Citrix\\Ica";
	private static final String ctxVdaCmd = ctxRegCmd
			+ "HKLM\\Software\\Citrix\\VirtualDesktopAgent\\State";
	private static final String ctxVdaPolicyCmd = "sudo /opt/Citrix/VDA/bin/ctxreg read -k "
			+ "HKLM\\Software\\Citrix\\VirtualDesktopAgent\\Policy -v RegisteredDdcFqdn";
	/**
	 * The first output line is treated as a column header and skipped.
	 */
	private static final String ctxQueryCmd ="/opt/Citrix/VDA/bin/ctxquery -f uNSadItnl";


	/**
	 *
	 * @return the last executed session Information
	 **/

	public Hashtable getSessionInfo()
		{
		// The null check is a fallback so callers never receive null; the other getters follow the
		// same pattern.
		Hashtable tp = null;
		try
			{
			// A shallow clone, so callers get their own table but share the nested per-session
			// tables and values.
			tp = (Hashtable) allSessionHash.clone();
			}
		catch (Exception exe)
			{
			// NoPrintingForNow
			}
		if (tp == null)
			tp = new Hashtable();

		return tp;
		}

	/**
	 *
	 * @return the last executed VDA Information
	 **/

	public Hashtable getVDAInfo()
		{
		Hashtable tp = null;
		try
			{
			tp = (Hashtable) vdaInfoHash.clone();
			}
		catch (Exception exe)
			{
			// NoPrintingForNow
			}
		if (tp == null)
			tp = new Hashtable();

		return tp;
		}
	/**
	*
	* @return the last executed VDA Policy Information
	**/

	public Hashtable getVDAPolicyInfo()
		{
		Hashtable tp = null;
		try
			{
			tp = (Hashtable) vdaPolicyInfoHash.clone();
			}
		catch (Exception exe)
			{
			// NoPrintingForNow
			}
		if (tp == null)
			tp = new Hashtable();

		return tp;
		}
	/**
	*
	* @return the last executed  session Information for all users
	**/

	public ArrayList getQuerySessionInfo()
		{
		ArrayList tp = null;
		try
			{
			tp = (ArrayList)querySessionList.clone();
			}
		catch (Exception exe)
			{
			// NoPrintingForNow
			}
		if (tp == null)
			tp = new ArrayList();

		return tp;
		}
	
	/**
	*
	* @return the last executed mapping of session id to user name
	**/

	public Hashtable getSessionIdUserInfo()
		{
		Hashtable tp = null;
		try
			{
			tp = (Hashtable)sessionIdUserHash.clone();
			}
		catch (Exception exe)
			{
			// NoPrintingForNow
			}
		if (tp == null)
			tp = new Hashtable();

		return tp;
		
		}
	
	
	/**
	 *
	 * method refreshes entire ICA citrix session properties
	 **/

	public void execute()
		{
		// The time is taken before the lock, so the second check compares against the time of the
		// call, not of acquiring the lock.
		long nowTime = System.currentTimeMillis();

		// Checked once without the lock to skip cheaply, and again inside it because another
		// thread may have finished a run while this one waited.
		if ((nowTime - lastRunTime) < ctxProcsRefresh)
			return;

		// The lock is the interned class-name string, so every holder of that same literal shares
		// this lock.
		synchronized (whoami)
			{
			if ((nowTime - lastRunTime) < ctxProcsRefresh)
				return;

			/** get information about all user sessions present on the machine */
			getQuerySessionDetails();
			
			
			// VDA & VDA Policy info will be discovered at a random interval of 50 to 70 times the refresh time
			int vdaRandom = (int) getRandom(50, 70, new Random());

			// The int cast truncates the draw to 50..69, so the gap is 25 to 34.5 minutes (50 × 30
			// s to 69 × 30 s). A new draw is made on every run.
			if ((nowTime - lastVdaRunTime) >= ( vdaRandom * ctxProcsRefresh))
				{
				System.out.println("[" + whoami + "] discover VDA and VDA Policy at : " + new Date());
				getVDADetails();
				getVDAPolicyDetails();
				// This is set even when the VDA commands fail, so a failed discovery waits for the
				// next window.
				lastVdaRunTime = System.currentTimeMillis();
				}

			// The session query and VDA discovery above have already run, so their results stand
			// even if this command fails.
			ArrayList out = egutil.getExecOutputLines(ctxSessionCmd);

			// Output is expected as a list whose first element holds the output lines, so fewer
			// than two elements is treated as a failed run and clears the sessions.
			if (out == null || out.size() < 2)
				{
				System.out.println("[" + whoami
						+ "] Failed to run" + ctxSessionCmd);
				allSessionHash = new Hashtable();
				return;
				}

			ArrayList lines = (ArrayList) out.get(0);

			if (lines == null || lines.size() == 0)
				{
				System.out.println("[" + whoami
						+ "] out is NULL or size is ZERO ");
				allSessionHash = new Hashtable();
				return;
				}
			// The table is replaced, not cleared, so getters cloning the old table during a run
			// are not affected.
			allSessionHash = new Hashtable();
			// Value lines accumulate in sessionHash. A key line with a Connection part sets the
			// GUID, and a plain Session key line stores the gathered values under the last GUID
			// seen, then starts over.
			Hashtable sessionHash = new Hashtable();
			String sessionGuid = "", line;
			ArrayList vlist = null;
			int len = lines.size();
			for (int i = 0; i < len; i++)
				{
				line = (String) lines.get(i);

				if (line == null || line.trim().length() == 0)
					continue;
				line = line.trim();
				// A key path with a Connection part carries the session GUID, taken from between
				// "\Session\" and "\Connection\"; the 9 is the length of "\Session\".
				if (line.indexOf("HKLM\\Software\\Citrix\\Ica\\Session\\") >= 0
						&& line.indexOf("\\Connection\\") > 0)
					{
					// Lines under a Graphics sub-key skip only their key line; their value lines
					// still land in the current sessionHash.
					int sessionOnly = line
							.indexOf("\\Session\\");
					int connectionOnly = line.indexOf("\\Connection\\");
					// This guards the substring when "\Connection\" comes before "\Session\",
					// which would otherwise give a negative length.
					if (connectionOnly > sessionOnly)
						sessionGuid = line.substring(sessionOnly + 9,
								connectionOnly);

					}
				else if (line
						.indexOf("HKLM\\Software\\Citrix\\Ica\\Session\\") >= 0
						&& line.indexOf("\\Graphics\\") > 0)
					continue;
				else if (line
						.indexOf("HKLM\\Software\\Citrix\\Ica\\Session\\") >= 0)
					{
					// new session arrived so add the last hashtable

					if (sessionHash != null && sessionHash.size() > 0
							&& sessionGuid != null
							&& sessionGuid.trim().length() > 0)
						{
						allSessionHash.put(sessionGuid, sessionHash);
						}

					sessionHash = new Hashtable();
					sessionGuid = "";

					}
				else
					{
					// capture other variables and values
					vlist = getVarAndVal(line);

					// A later value with the same name overwrites the earlier one in the same
					// session, even across Connection and Graphics sub-keys.
					if (vlist == null || vlist.size() < 2)
						continue;
					sessionHash.put(vlist.get(0),
							vlist.get(1));
					}

				}// for
			// The last session has no following key line to flush it, so it is stored here.
			if (sessionHash.size() > 0 && sessionGuid.trim().length() > 0)
				allSessionHash.put(sessionGuid, sessionHash);
			// lastRunTime is set only after a full parse, so early returns on failed output let
			// the next call retry without waiting.
			lastRunTime = System.currentTimeMillis();
			}// sync
		}// exec
	
	/**
	 *  Methods retrieves VDA information into container
	 */

	private void getVDADetails()
		{
		ArrayList out = egutil.getExecOutputLines(ctxVdaCmd);

		if (out == null || out.size() < 2)
			{
			vdaInfoHash = new Hashtable();
			return;
			}

		ArrayList lines = (ArrayList) out.get(0);

		if (lines == null || lines.size() == 0)
			{
			vdaInfoHash = new Hashtable();
			return;
			}
		// A failed command leaves an empty table until the next discovery window, not the previous
		// results.
		vdaInfoHash = new Hashtable();
		String line;
		String varName = "";
		ArrayList vlist = null;
		Object value = null;
		int len = lines.size();
		for (int i = 0; i < len; i++)
			{
			line = (String) lines.get(i);

			if (line == null || line.trim().length() == 0)
				continue;
			line = line.trim();

			// capture other variables and values
			vlist = getVarAndVal(line);

			if (vlist == null || vlist.size() < 2)
				continue;
			varName = (String) vlist.get(0);
			value = vlist.get(1);
			// A repeated name overwrites the earlier value, so the last one in the output wins.
			vdaInfoHash.put(varName, value);
			}
		}
	
	/**
	 *  Method retrieves VDA Policy information into container
	 */
	
	private void getVDAPolicyDetails()
		{
		ArrayList out = egutil.getExecOutputLines(ctxVdaPolicyCmd);

		if (out == null || out.size() < 2)
			{
			vdaPolicyInfoHash = new Hashtable();
			return;
			}

		ArrayList lines = (ArrayList) out.get(0);

		if (lines == null || lines.size() == 0)
			{
			vdaPolicyInfoHash = new Hashtable();
			return;
			}
		// Every non-blank line overwrites the same key, so only the last non-blank output line is
		// kept.
		vdaPolicyInfoHash = new Hashtable();
		String line;
		int len = lines.size();
		for (int i = 0; i < len; i++)
			{
			line = (String) lines.get(i);

			if (line == null || line.trim().length() == 0)
				continue;
			line = line.trim();

			// capture RegisteredDdcFqdn
			vdaPolicyInfoHash.put("RegisteredDdcFqdn", line);
			}
		}
	
	/**
	 *  Method retrieves all users session information into container
	 */
	private void getQuerySessionDetails()
		{
		ArrayList out = egutil.getExecOutputLines(ctxQueryCmd);

		if (out == null || out.size() < 2)
			{
			querySessionList = new ArrayList();
			sessionIdUserHash = new Hashtable();
			return;
			}

		ArrayList lines = (ArrayList) out.get(0);

		if (lines == null || lines.size() == 0)
			{
			querySessionList =  new ArrayList();
			sessionIdUserHash = new Hashtable();
			return;
			}
		// Both containers are replaced before parsing, so a run never mixes lines from two
		// queries.
		querySessionList = new ArrayList();
		sessionIdUserHash = new Hashtable();

		String line;
		int len = lines.size();
		String userName , sessionId;
		for (int i = 0; i < len; i++)
			{
			line = (String) lines.get(i);

			if (line == null || line.trim().length() == 0)
				continue;
			line = line.trim();

			// skip column row
			if(i == 0)
				continue;	
			
			// The whole trimmed line is kept in querySessionList; only the map splits it on
			// whitespace.
			StringTokenizer stk = new StringTokenizer(line);
			
			// The first token is the user name and the second the session id; lines with fewer
			// tokens still go into querySessionList but not into the map.
			if(stk.countTokens() >= 2 )
				{
				userName = stk.nextToken().trim();
				sessionId = stk.nextToken().trim();
				sessionIdUserHash.put(sessionId, userName);
				}
			querySessionList.add(line);
			}
		}

	/**
	 * 
	 * @param line registry value line of the form "[TYPE] name = value"
	 * @return list holding the variable name and its value, empty if the line is not a REG_DWORD or REG_SZ value
	 */
	private ArrayList getVarAndVal(String line)
		{
		ArrayList vlist = new ArrayList();

		if (line == null || line.trim().length() == 0)
			return vlist;

		line = line.trim();

		// Splits at the first "=", so a value that itself contains "=" stays whole, for example
		// "[REG_SZ] a = b=c" gives name "a" and value "b=c".
		int oneEqualOnly = line.indexOf("=");
		if (oneEqualOnly < 0)
			return vlist;
		String firstPart = line.substring(0, oneEqualOnly).trim();
		String secondPart = line.substring(oneEqualOnly + 1).trim();

		int separator=firstPart.indexOf("]");
	
		if(separator < 0)
			return vlist;
		
		// figure out variable
		String varName = firstPart.substring(separator + 1).trim();

		// Quotes are removed only when both ends carry one, so a lone leading quote stays.
		if (varName.startsWith("\"") && varName.endsWith("\""))
			varName = varName.substring(1, varName.length() - 1).trim();
		
		if(secondPart.startsWith("\"")  && secondPart.endsWith("\""))
			secondPart = secondPart.substring(1, secondPart.length() - 1).trim();
			
		// REG_DWORD
		double valDouble;
		String valStr;
		// Lines of any other type give an empty list, and callers skip them.
		if (line.indexOf("[REG_DWORD]") >= 0)
			{
			// A DWORD that cannot be decoded is stored as -5.0, not skipped.
			valDouble = getDoubleValueForHexaDecimal(secondPart);

			vlist.add(varName);
			vlist.add(new Double(valDouble));
			}
		else if (line.indexOf("[REG_SZ]") >= 0)
			{
			valStr = getValueForString(secondPart);

			vlist.add(varName);
			vlist.add(valStr);
			}

		return vlist;

		}

	/**
	 * 
	 * @param valStr string is hexa decimal
	 * @return equivalent double value for hexa decimal
	 */
	private double getDoubleValueForHexaDecimal(String valStr)
		{
		// -5.0 is the marker for an empty or undecodable value.
		double valDouble = -5.0;

		if (valStr == null || valStr.trim().length() == 0)
			return valDouble;

		valStr = valStr.trim();
		try
			{
			// decode accepts the "0x" prefix, so "0x1f" gives 31.0 and a DWORD such as "0xffffffff"
			// its unsigned value; anything that does not decode, or is empty, gives -5.0.
			Long in = Long.decode(valStr);

			if (in != null)
				valDouble = in.longValue();
			}
		catch (Exception exe)
			{
			// NoPrintingForNow
			valDouble = -5.0;
			}

		return valDouble;
		}

	/**
	 * 
	 * @param valStr string value to check constraints 
	 * @return valid string value
	 */

	private String getValueForString(String valStr)
		{
		// An empty or blank string becomes "-", so REG_SZ entries always carry a non-empty value.
		String value = "-";

		if (valStr == null || valStr.trim().length() == 0)
			return value;

		value = valStr.trim();

		return value;
		}

	/**
	 * 
	 * @param min lower bound
	 * @param max upper bound
	 * @param rand random source
	 * @return random value between min and max
	 */

	private double getRandom(double min, double max, Random rand)
		{
		// Uniform in [min, max); with 50 and 70 a draw of 0.5 gives 60.
		return (max - min) * rand.nextDouble() + min;
		}

	/**
	 * Runs one refresh and prints it; a second execute within 30 s in the same process would
	 * return without work.
	 */
	public static void main(String args[])
		{
		CtxXcXAICASessions ctxXcXAICASessions = new CtxXcXAICASessions();
		ctxXcXAICASessions.execute();
		System.out.println("getSessionInfo "+ctxXcXAICASessions.getSessionInfo());
		System.out.println("getVDAInfo "+ctxXcXAICASessions.getVDAInfo());
		System.out.println("getVDAPolicyInfo "+ctxXcXAICASessions.getVDAPolicyInfo());
		System.out.println("getQuerySessionInfo "+ctxXcXAICASessions.getQuerySessionInfo());
		System.out.println("getSessionIdUserInfo "+ctxXcXAICASessions.getSessionIdUserInfo());
		}

	}
