import java.util.Hashtable;

/**
 *
 *  This CtxXcXAICASessionHelper class is used to 
 *	get citrix session attribute static values for given keyname.
 *
 * 
 */

public class CtxXcXAICASessionHelper
	{
	/**
	 * Keys are the numeric client product codes as strings, for example "81" gives "UNIX/LINUX";
	 * both "8" and "261" give "Java".
	 */
	public static Hashtable clientProductHash = new Hashtable();

	/**
	 * The table is filled once when the class loads. Keys are the codes' decimal text, so a lookup
	 * must use "257", not "0x101" or "257.0".
	 */
	static
		{
		clientProductHash.put("0", "Unknown");
		clientProductHash.put("1", "Windows");
		clientProductHash.put("3", "Console");
		clientProductHash.put("4", "Text Terminals");
		clientProductHash.put("7", "MVGA Terminals");
		clientProductHash.put("8", "Java");
		clientProductHash.put("10", "EPOC");
		clientProductHash.put("11", "OS/2");
		clientProductHash.put("14", "DOS 32");
		clientProductHash.put("81", "UNIX/LINUX");
		clientProductHash.put("82", "MAC");
		clientProductHash.put("83", "iPhone");
		clientProductHash.put("84", "Android");
		clientProductHash.put("85", "Blackberry");
		clientProductHash.put("86", "Windows Metro");
		clientProductHash.put("87", "Windows Mobile");
		clientProductHash.put("88", "Blackberry Playbook");
		clientProductHash.put("100", "OEM");
		clientProductHash.put("257", "HTML5");
		clientProductHash.put("261", "Java");
		clientProductHash.put("7945", "Windows CE");
		clientProductHash.put("32768", "Terminal Client");
		clientProductHash.put("32940", "Windows CE - Wyse");
		clientProductHash.put("32993", "Thin OS - Wyse");
		}

	/**
	 * 
	 * @param clientProduct String value of constants - Windows, Unix, Java etc
	 * @return client category - Mobile, Desktop
	 */

	public static String getClientCategory(String clientProduct)
		{
		String ret = "Desktop";
		// The match ignores case and covers only these four names, so "Blackberry Playbook" and
		// "Windows Metro" still fall to "Desktop"; a null argument throws.
		if (clientProduct.equalsIgnoreCase("iPhone")
				|| clientProduct.equalsIgnoreCase("Android")
				|| clientProduct.equalsIgnoreCase("Blackberry")
				|| clientProduct.equalsIgnoreCase("Windows Mobile"))
			ret = "Mobile";
		return ret;
		}

	/**
	 * 
	 * @param numVal numeric graphics mode
	 * @return string graphics mode - ThinWire+,Thinwire Advanced
	 */
	public static String getGraphicsMode(double numVal)
		{
		// Any value other than exactly 0 or 1 gives "-".
		String ret = "-";
		// The comparison is exact on a double, so 0.5 or NaN gives "-"; so does -5.0, which the
		// session parser stores for an undecodable DWORD.
		if (numVal == 0)
			ret = "ThinWire+";
		else if (numVal == 1)
			ret = "Thinwire Advanced";
		return ret;
		}

	/**
	 * 
	 * @param numVal graphics mode value as double
	 * @return string graphics mode status - No ,Yes
	 */
	public static String getGraphicsModeStatus(double numVal)
		{
		// Uses the same 0/1 coding as getGraphicsMode; any other value, including -5.0 from an
		// undecodable DWORD, gives "-".
		String ret = "-";
		if (numVal == 0)
			ret = "No";
		else if (numVal == 1)
			ret = "Yes";
		return ret;
		}

	/**
	 * 
	 * @param encKeyLength encryption value as double
	 * @return string encryption level - Basic, RC5 (128 bit) Login Only,RC5 (40 bit),RC5 (56 bit),RC5 (128 bit)
	 */
	public static String getEncryptionLevel(double encKeyLength)
		{
		// The -5.0 stored for an undecodable DWORD matches no branch and gives "-".
		String ret = "-";
		// Both the small codes and the multiples of ten give the same level, for example 4 and 20
		// both give "RC5 (40 bit)"; values like 2 give "-".
		if (encKeyLength == 0)
			ret = "None";
		else if (encKeyLength == 1)
			ret = "Basic";
		else if (encKeyLength == 3 || encKeyLength == 10)
			ret = "RC5 (128 bit) Login Only";
		else if (encKeyLength == 4 || encKeyLength == 20)
			ret = "RC5 (40 bit)";
		else if (encKeyLength == 5 || encKeyLength == 30)
			ret = "RC5 (56 bit)";
		else if (encKeyLength == 6 || encKeyLength == 40)
			ret = "RC5 (128 bit)";
		return ret;
		}

	}
