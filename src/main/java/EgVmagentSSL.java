/*
 * Works out which TLS protocol list, security provider class, key manager name and URL protocol
 * handler package the agent should use, then applies them to the running JVM. The constructor
 * picks defaults from the Java version and OS, and reads overrides from an optional INI-style file
 * under the install directory's lib folder into a static section/key table. All results live in
 * static fields, so getInstance must run before enableSSL for the file's values to take effect.
 * Without that call, the initial defaults are used.
 */
import com.eg.EgInstallInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;

public class EgVmagentSSL
{
	/**
	 * Full path of the settings file, built by the constructor and read by readAndSetValue.
	 */
	private static String sslfile = "";
	private static String separator = System.getProperty ("file.separator");
	String installDir = EgInstallInfo.getInstallDir();
	/**
	 * Holds the return of Security.addProvider: the provider's position, or -1 if a provider with
	 * that name was already installed. It stays -1 until enableSSL registers one.
	 */
	public static int providerStatus = -1;
	public static String tlsVersion = "SSLv3,TLSv1,TLSv1.1,TLSv1.2";
	public static String keyMgrFactory = "Sunx509";
	public static String securityProvider = "com.sun.net.ssl.internal.ssl.Provider";
	public static String protocolHandler = "com.sun.net.ssl.internal.www.protocol";
	public static KeyManagerFactory keyManagerFactory = null;
	private static EgVmagentSSL egssl = null;
	/**
	 * Maps a section name to a Hashtable of its key to value pairs. It is static, so every lookup
	 * shares the single parsed copy.
	 */
	private static Hashtable ht_FileContent = new Hashtable ();

	private EgVmagentSSL ()
	{
		sslfile = installDir + separator + "lib" + separator + "eg_vmagent_ssl.txt";
		File file = new File (sslfile);
		String osName = System.getProperty ("os.name");
		String strJavaVersion = System.getProperty ("java.version");

		// below, String.compareTo(String) returns negative value if
		// caller String less than argument String
		if (strJavaVersion.compareTo ("15") > 0)
		{
			// The check compares strings, not numbers: "17.0.2" is greater than "15" because '7' >
			// '5', so TLSv1.3 is added, while "1.8.0_291" is less because '.' < '5'.
			tlsVersion = "SSLv3,TLSv1,TLSv1.1,TLSv1.2,TLSv1.3";
		}
		int ibmVMVersion = 2014; // default Year
		boolean isIBMPlatform = false; // for IBM AIX platform
		// The AIX OS name selects the IBMSSL section of the file, and every other OS selects
		// SUNSSL.
		String sslsection = "SUNSSL";
		if (osName != null && osName.equalsIgnoreCase ("aix"))
		{
			isIBMPlatform = true;
			sslsection = "IBMSSL";
		}
		// Without the file, only tlsVersion is changed, and the three other settings keep their
		// field initialisers.
		if (!file.exists ())
		{
			if (strJavaVersion.compareTo ("15") > 0)
			{
				tlsVersion = "SSLv3,TLSv1,TLSv1.1,TLSv1.2,TLSv1.3";
			}
			else if (strJavaVersion.compareTo ("1.5") > 0)
			{
				tlsVersion = "SSLv3,TLSv1,TLSv1.1,TLSv1.2";

				if (isIBMPlatform == true && ibmVMVersion < 2014)
				{
					tlsVersion = "SSLv3,TLSv1";
				}
			}
			else
				tlsVersion = "SSLv3,TLSv1";
			return;
		}
		// This must run before any getValue call, since getValue only reads the table it fills.
		readAndSetValue (); // reads the file and sets the value in
		// hashtable
		if (strJavaVersion.compareTo ("1.5") > 0)
		{
			// A missing or blank entry keeps the protocol list chosen above.
			String value = getValue (sslsection, "https.protocols");  //SUNSSL
			if (value != null && value.trim ().length () > 0)
			{
				tlsVersion = value;
			}
		}
		else
			tlsVersion = "SSLv3,TLSv1";

		if (isIBMPlatform == true && ibmVMVersion < 2014)
		{
			tlsVersion = "SSLv3,TLSv1";
		}

		// Unlike tlsVersion, these three are overwritten with null when the key is absent, and
		// enableSSL then skips the matching step.
		keyMgrFactory = getValue (sslsection, "KeyManagerFactory"); //SUNSSL
		securityProvider = getValue (sslsection, "SecurityProvider"); //SUNSSL
		protocolHandler = getValue (sslsection, "ProtocolHandler"); //SUNSSL
	}

	/**
	 * Creates the instance lazily, so the constructor's file reading and field setup happen on the
	 * first call only.
	 */
	public static EgVmagentSSL getInstance ()
	{
		if (egssl == null)
		{
			egssl = new EgVmagentSSL ();
		}
		return egssl;
	}

	public static void enableSSL ()
	{
		try
		{
			// a) sets the parameters
			if ((tlsVersion != null) && (tlsVersion.length () > 0))
			{
				System.setProperty ("https.protocols", tlsVersion);
			}
			// b) addSecurity provider
			if ((securityProvider != null) && (securityProvider.length () > 0))
			{
				// Loads the class by name and calls its no-argument constructor. Any failure, such
				// as an unknown class or one that is not a Provider, jumps to the catch, so step c
				// is skipped as well.
				providerStatus = Security.addProvider ((Provider) Class.forName (securityProvider).getConstructor ().newInstance ());
			}
			// c) protocol handler
			if ((protocolHandler != null) && (protocolHandler.length () > 0))
			{
				System.setProperty ("java.protocol.handler.pkgs", protocolHandler);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
		}
	}

	/**
	 * Registers the provider and protocol handler like enableSSL(), but never sets
	 * https.protocols.
	 */
	public static void enableSSL (String url)
	{
		try
		{
			// b) addSecurity provider
			if ((securityProvider != null) && (securityProvider.length () > 0))
			{
				providerStatus = Security.addProvider ((Provider) Class.forName (securityProvider).getConstructor ().newInstance ());
			}

			// c) protocol handler
			if ((protocolHandler != null) && (protocolHandler.length () > 0))
			{
				System.setProperty ("java.protocol.handler.pkgs", protocolHandler);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
		}
	}

	public static void main (String[] args)
	{
		getInstance ();
		System.out.println (tlsVersion + " " + securityProvider + " " + protocolHandler);
		enableSSL ();
	}

	/**
	 * Uses a two-level lookup and returns null when either the section or the key is absent.
	 */
	private String getValue (String section, String keyname)
	{
		Hashtable ht_required = null;
		String ret_value = null;
		if (ht_FileContent.containsKey (section))
		{
			ht_required = (Hashtable) ht_FileContent.get (section);
			if (ht_required != null && ht_required.containsKey (keyname))
			{
				ret_value = (String) ht_required.get (keyname);
			}
		}

		return ret_value;
	}

	/**
	 * Lines are trimmed and collected first. A read error keeps the lines read so far, and parsing
	 * still runs on them.
	 */
	private void readAndSetValue ()
	{
		ArrayList al_FileAsInput = new ArrayList ();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader (new InputStreamReader (new FileInputStream (sslfile), "UTF-8"));
			if (br == null)
			{
				return;
			}
			String line = br.readLine ();
			while (line != null)
			{
				line = line.trim ();
				al_FileAsInput.add (line);
				line = br.readLine ();
			}
			br.close ();
			br = null;
		}
		catch (Exception e)
		{
			if (br != null)
			{
				try
				{
					br.close ();
				}
				catch (Exception ex)
				{
				}
			}
		}

		if (al_FileAsInput != null && al_FileAsInput.size () > 0)
		{
			int size = al_FileAsInput.size ();
			// Key lines that come before any [section] header are filed under the empty-string
			// section.
			String current_section = "";
			for (int i = 0; i < size; i++)
			{
				String curr_line = (String) al_FileAsInput.get (i);
				if (curr_line == null || curr_line.length () == 0)
				{
					continue;
				}
				curr_line = curr_line.trim ();
				if (isaSubject (curr_line))
				{
					// Drops the first and last characters, so "[SUNSSL]" becomes "SUNSSL".
					current_section = curr_line.substring (1, curr_line.length () - 1);
					continue;
				}
				// A line that starts with '=' is ignored. The split happens at the first '=', so
				// "a=b=c" gives key "a" and value "b=c", with no trimming around the '='.
				if (curr_line.indexOf ("=") > 0)
				{
					int index = curr_line.indexOf ("=");
					String key = curr_line.substring (0, index);
					String value = curr_line.substring (index + 1);
					if (ht_FileContent.containsKey (current_section))
					{
						Hashtable ht_inside = (Hashtable) ht_FileContent.get (current_section);
						if (ht_inside == null)
						{
							ht_inside = new Hashtable ();
						}
						if (key != null && value != null)
						{
							// When a key repeats within a section, the later value replaces the
							// earlier one.
							ht_inside.put (key, value);
						}
						ht_FileContent.put (current_section, ht_inside);
					}
					else
					{
						Hashtable ht_inside = new Hashtable ();
						if (key != null && value != null)
						{
							ht_inside.put (key, value);
						}
						ht_FileContent.put (current_section, ht_inside);
					}
				}
			}
		}
	}

	/**
	 * Any line whose first character is '[' counts as a header. An empty string makes charAt
	 * throw, which returns false.
	 */
	private boolean isaSubject (String line)
	{
		try
		{
			if (line.charAt (0) != '[')
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

}
