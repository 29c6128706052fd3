import com.eg.ConnectionThread;
import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;

import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class EgUploadVMAgentInfo
{
	private String strManagerIniLoc = null;
	private boolean isAuthenticationRequired = false;
	private String proxyUserName = null;
	private String proxyPassword = null;
	private String proxyHost = null;
	private String proxyPort = null;
	private String sslFlag = null;
	private boolean highSecurity = false;
	public String urlString = "";

	public EgUploadVMAgentInfo (String strManagerIniLoc)
	{
		this.strManagerIniLoc = strManagerIniLoc;
	}

	public boolean upload ()
	{
		boolean agentInfoUploaded = false;
		Properties prop = null;
		if ((this.strManagerIniLoc != null) && (this.strManagerIniLoc.length() > 0))
		{
			prop = EgManagerObject.loadEgManagerIniFile (this.strManagerIniLoc);
		}
		else
			return (agentInfoUploaded);

		// Nothing to upload without manager properties
		if ((prop == null) || (prop.size() < 1))
		{
			System.out.println ("agentInfoUploaded ______________ " + agentInfoUploaded);
			return (agentInfoUploaded);
		}

		this.urlString = prop.getProperty ("url");

		String strServerHostName = prop.getProperty ("VirtualServerHostname");
		if ((strServerHostName == null) || (strServerHostName.length() == 0))
		{
			return (agentInfoUploaded);
		}

		String strVMDisplayName = prop.getProperty ("VMDisplayName");
		if ((strVMDisplayName == null) || (strVMDisplayName.length() == 0))
		{
			return (agentInfoUploaded);
		}

		String strIsAuthenticationRequired = prop.getProperty ("IsAuthenticationRequired");
		if ((strIsAuthenticationRequired != null) && (strIsAuthenticationRequired.equalsIgnoreCase ("true")))
			isAuthenticationRequired = true;
		else
			isAuthenticationRequired = false;

		String hs = prop.getProperty ("HighSecurity");
		if ((hs != null) && hs.equalsIgnoreCase ("true"))
		{
			highSecurity = true;
		}
		else
		{
			highSecurity = false;
		}

		sslFlag = prop.getProperty ("isSSL");
		enableSSL ();

		String isProxySet = prop.getProperty ("ProxySet");
		if ((isProxySet != null) && isProxySet.equalsIgnoreCase ("true"))
		{
			this.proxyHost = prop.getProperty ("proxyHost");
			this.proxyPort = prop.getProperty ("proxyPort");

			if ((this.proxyHost != null) && (this.proxyPort != null) && (!this.proxyHost.equalsIgnoreCase ("none")) && (!this.proxyHost.equalsIgnoreCase ("null")) && (!this.proxyPort.equalsIgnoreCase ("null")) && (!this.proxyPort.equalsIgnoreCase ("none")))
			{
				setProxy (this.proxyHost, this.proxyPort);
			}

			if (isAuthenticationRequired)
			{
				this.proxyUserName = prop.getProperty ("proxyUserName");
				this.proxyPassword = prop.getProperty ("proxyPassword");

				if ((this.proxyUserName != null) && (this.proxyPassword != null))
				{
					Authenticator.setDefault (new Authenticator ()
					{
						protected PasswordAuthentication getPasswordAuthentication ()
						{
							return new PasswordAuthentication (proxyUserName, proxyPassword.toCharArray ());
						}
					});
				}
			}
		}

		URL url = null;
		try
		{
			url = new URL (this.urlString + "/com.eg.VMAgentInfoServlet");
		}
		catch (MalformedURLException mx)
		{
			writeDebugInfo ("Malformed URL " + this.urlString);
			return (false);
		}
		writeDebugInfo ("EgUploadVMAgentInfo.upload() : url is created");

		ConnectionThread ct = null;
		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection) url.openConnection ();
			con.setRequestMethod ("POST");
			con.setDoOutput (true);
			con.setDoInput (true);
			con.setRequestProperty ("Content-Type", "text/html");
			String strInstallerVersion = EgInstallInfo.version; 
			String lastUpgradeId = (String) prop.get ("LastUpgradedID");
			if ((lastUpgradeId == null) || (lastUpgradeId.length() == 0))
				lastUpgradeId = "NONE";
			ArrayList list = new ArrayList ();
			list.add (strServerHostName);
			list.add (strVMDisplayName);
			list.add (strInstallerVersion);
			list.add (lastUpgradeId);
			writeDebugInfo ("xmit ____________ " + list);
			ct = new ConnectionThread (con, false, list);
			writeDebugInfo ("UploadAgentInfo.upload() : Connected to servlet");
			if (checkForTimeout (ct))
			{
				System.out.println ("ct.code ______________ " + ct.code);
				if (ct.code == HttpURLConnection.HTTP_OK)
				{
					agentInfoUploaded = true;
				}
			}
			con = null;
		}
		catch (ConnectException cx)
		{
			writeDebugInfo ("ConnectException while writing agent startup info to AgentInfoServlet" + cx.toString ());
			agentInfoUploaded = false;
		}
		catch (Exception ex)
		{
			writeDebugInfo ("Exception while writing agent startup info to AgentInfoServlet" + ex.toString ());
			ex.printStackTrace ();
			agentInfoUploaded = false;
		}

		System.out.println ("agentInfoUploaded ______________ " + agentInfoUploaded);

		return (agentInfoUploaded);
	}

	private boolean checkForTimeout (ConnectionThread ct)
	{
		long NetworkTimeout = 1L * 60 * 1000;
		long timeSpentWaitingForNetworkConnection = 0L;
		long chunkOfWaitTime = 250L;
		while (true)
		{
			long beforeSleepTime = System.currentTimeMillis ();
			suspendForPeriod (chunkOfWaitTime);
			if (ct.done)
				break;
			long afterSleepTime = System.currentTimeMillis ();
			long actualSuspendedTime = afterSleepTime - beforeSleepTime;
			timeSpentWaitingForNetworkConnection += actualSuspendedTime;
			if ((timeSpentWaitingForNetworkConnection >= NetworkTimeout) || (actualSuspendedTime < 0))
			{
				ct.interrupt ();
				Thread.yield ();
				ct.stop ();
				return false;
			}
			chunkOfWaitTime = NetworkTimeout - timeSpentWaitingForNetworkConnection;
			if (chunkOfWaitTime >= 250L)
				chunkOfWaitTime = 250L;
			if (chunkOfWaitTime <= 0L)
			{
				ct.interrupt ();
				Thread.yield ();
				ct.stop ();
				return false;
			}
		}
		return true;
	}

	private void suspendForPeriod (long timeToSleepFor)
	{
		try
		{
			Thread.sleep (timeToSleepFor);
		}
		catch (InterruptedException ix)
		{
		}
	}

	private void writeDebugInfo (String strDebugInfo)
	{
		System.out.println (strDebugInfo);
	}

	@SuppressWarnings("unused")
	private void enableSSL ()
	{
		if ((sslFlag == null) || (!sslFlag.equalsIgnoreCase ("true")))
			return;
		EgVmagentSSL.getInstance ();
		EgVmagentSSL.enableSSL ();
		SSLSocketFactory sfactory = (SSLSocketFactory) SSLSocketFactory.getDefault ();
		if (!highSecurity)
		{
			try
			{
				MyX509TrustManager myTrustManager = new MyX509TrustManager ();
				KeyManager[] keyManagers = null;
				TrustManager[] trustManagers = new TrustManager[]
				{ myTrustManager };
				SSLContext sslContext = SSLContext.getInstance ("SSL");
				sslContext.init (keyManagers, trustManagers, new SecureRandom ());
				HttpsURLConnection.setDefaultSSLSocketFactory (sslContext.getSocketFactory ());
				HttpsURLConnection.setDefaultHostnameVerifier (new MyHostnameVerifier ());
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
		}
	}

	public boolean setProxy (String proxyHost, String proxyPort)
	{
		boolean isSet = true;
		if ((sslFlag != null) && (!sslFlag.equals ("false")))
		{
			String hostname, port, proxyset;
			hostname = port = proxyset = null;
			try
			{
				hostname = (String) System.getProperties ().get ("https.proxyHost");
				port = (String) System.getProperties ().get ("https.proxyPort");
				proxyset = (String) System.getProperties ().get ("https.proxySet");
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
			try
			{
				System.getProperties ().put ("https.proxySet", "true");
				System.getProperties ().put ("https.proxyHost", proxyHost);
				System.getProperties ().put ("https.proxyPort", proxyPort);
			}
			catch (Exception e)
			{
				isSet = false;
				e.printStackTrace ();
				System.getProperties ().put ("https.proxySet", proxyset);
				System.getProperties ().put ("https.proxyHost", hostname);
				System.getProperties ().put ("https.proxyPort", port);
			}
		}
		else
		{
			String hostname, port, proxyset;
			hostname = port = proxyset = null;
			try
			{
				proxyset = (String) System.getProperties ().get ("proxySet");
				hostname = (String) System.getProperties ().get ("proxyHost");
				port = (String) System.getProperties ().get ("proxyPort");
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
			try
			{
				System.getProperties ().put ("proxySet", "true");
				System.getProperties ().put ("proxyHost", proxyHost);
				System.getProperties ().put ("proxyPort", proxyPort);
			}
			catch (Exception e)
			{
				isSet = false;
				e.printStackTrace ();
				System.getProperties ().put ("proxySet", proxyset);
				System.getProperties ().put ("proxyHost", hostname);
				System.getProperties ().put ("proxyPort", port);
			}
		}
		return isSet;
	}
}
