/*
 * Runs a background thread that reports this VM's identity to a manager server and learns from it
 * which remote agent should serve the VM. Each cycle collects the VM's non-loopback IP addresses,
 * host name, OS and nick name. It then loads manager settings from the setup ini file, or
 * periodically downloads a managers ini listing primary and secondary managers, and posts the VM
 * data to the manager over HTTP or HTTPS. getManagerDetails must run before
 * connectAndGetRemoteAgentIP, because it fills the URL, SSL and proxy fields the request uses.
 * Replies land in static fields for other code to read, and the loop sleeps a randomised interval
 * between cycles.
 */
import com.eg.ConnectionThread;
import com.eg.EgCrypt;
import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class EgCheckRemoteAgent extends Thread {
  /**
   * Static so other classes can reach them without a reference to the running instance.
   */
  public static boolean upgradeThreadStarted = false;
  public static EgCheckRemoteAgent thread    = null;

  public String          installDir         = "";
  public String          errorLogLoc        = "";
  public String          strManagerIniLoc   = "";
  /**
   * Base manager URL; servlet paths are appended directly, so it is expected to carry no trailing
   * path.
   */
  public String          urlString          = "";
  /**
   * Compared case-insensitively with "true" in run; any other value, including "", means the
   * manager must be asked.
   */
  public String          remoteAgent        = "";
  public String          remoteIp           = "";
  public String          remotePort         = "";
  /**
   * Changed only by an "isRCEnabled:" line in a manager reply, so it keeps its last value across
   * cycles where that line is absent.
   */
  public static boolean  isRCEnabled        = false;

  private boolean        isAuthenticationRequired = false;
  private String         proxyUserName      = null;
  private String         proxyPassword      = null;
  private String         proxyHost          = null;
  private String         proxyPort          = null;
  private String         sslFlag            = null;
  private boolean        highSecurity       = false;
  /**
   * Raw list of String addresses, rebuilt at the start of every cycle and reused by the download
   * and the discovery post.
   */
  private ArrayList      ip_list            = null;
  /**
   * Once set true it stays true for the thread's life; neither getManagerDetails nor the download
   * path sets it back to false.
   */
  private boolean        useProxy           = false;
  private String         managerIP          = null;

  public static String   remoteAgentIpAddr  = null;
  public static String   remoteAgentHostName= null;
  /**
   * Default used until the setup file or a manager reply supplies a port that parses as an int.
   */
  public static int      remoteAgentPort    = 60010;
  public static String   componentName      = null;
  public static String   vmName             = null;//   name
  public static String   vmNickName         = null;//   nick name
  public static String   vmIpAddress        = null;
  public static String   vmOS               = null;//   operating system
  private String         vmHostName         = null;//   host name

  private long           lastMgrIniDownloadTime = 0;//   when we last dowloaded eg_managers.ini file
  /**
   * 1000 * 60 * 60 * 4 = 14,400,000 ms. Because lastMgrIniDownloadTime starts at 0, the first
   * check in run always downloads.
   */
  private long           mgrIniDownloadTime     = 1000 * 60 * 60 * 4;//  4 hrs - time in mili seconds before which we should dowload eg_managers.ini again

  private String         egManagersFile         = "";//   file downloaded from manager containning list of eg manager (primary and secondary)
  /**
   * Set true only when the managers file has a SECONDARY section, and never reset; it gates the
   * failover attempt in run.
   */
  private boolean        isToReportClusterManager = false;//   if value is true, means we have cluster manager. So we have to use it when we are sending IP to manager
  /**
   * Null or empty means the details must be reloaded; run clears it to force that.
   */
  private Properties     primaryMgrDetails        = null;//   used to send IP to the primary manager first
  private Properties     secondaryMgrDetails      = null;//   used to send IP to the secondary manager

  /**
   * Only derives the file paths from installDir; no file is touched until the thread runs.
   */
  public EgCheckRemoteAgent(String installDir) {
    this.installDir = installDir ;
    errorLogLoc = installDir + "/logs/error_log" ;
    strManagerIniLoc = installDir + "/lib/eg_managersetup.ini";
    egManagersFile = installDir + "/lib/eg_managers.ini";
  }

  public void run() {
	  final String remoteFileName  = "/manager/config/eg_managers.ini";//File on the manager from which the eg_managers.ini file is downloaded

	  while(true) {
			// Clamped to at least 5 * 60 * 1000 = 300,000 ms, so a configured 60,000 becomes
			// 300,000.
			long checktime = EgVMAgentConfigInfo.getTimeToCheckManagerConnection() ;
			if(checktime < 5*60*1000L)
				checktime = 5*60*1000L;

			ip_list = getIpAddressesOfVM();

			// Blocks the whole cycle, polling once a minute, until at least one non-loopback
			// address is found; a null and an empty list are treated alike.
			while (ip_list == null || ip_list.size() == 0) {
				System.err.println("IP List is null - so waiting ...." + new Date());
				try { sleep(60*1000L); } catch (Exception e) {}

				ip_list = getIpAddressesOfVM();

				System.err.println("IP List "+ip_list + " at " + new Date());
			}

			vmNickName = readNickNameFromFile();
			vmHostName = getHostNameOfVM();
			vmOS       = getOperatingSystemOfVm();

			System.out.println("**************************** VMAGENT PUSH MODEL INFORMATION *******************************");
			System.out.println("Component Name           : "+vmNickName);
			System.out.println("VM Name                  : "+vmHostName);
			System.out.println("VM Operating System      : "+vmOS);
			System.out.println("VM IP Lists              : "+ip_list);
			writeToErrorLog("", "", "***************************** VMAGENT PUSH MODEL INFORMATION ****************************");
			writeToErrorLog("", "", "Component Name           : "+vmNickName);
			writeToErrorLog("", "", "VM Name                  : "+vmHostName);
			writeToErrorLog("", "", "VM Operating System      : "+vmOS);
			if(ip_list != null)
				writeToErrorLog("", "", "VM IP Lists              : "+ip_list.toString());

			// The setup file is reread only when earlier details were cleared or came back empty.
			if(primaryMgrDetails == null || primaryMgrDetails.size() == 0)
				primaryMgrDetails = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);

			if(primaryMgrDetails != null && primaryMgrDetails.size() > 0) {

				getManagerDetails(primaryMgrDetails);

				System.out.println("VM Agent through Agent   : "+remoteAgent);
				writeToErrorLog("", "", "VM Agent through Agent   : "+remoteAgent);
				// With a locally configured remote agent, the manager is never contacted: the
				// setup file's IP and port are published, the thread sleeps once and then returns,
				// ending the thread.
				if(remoteAgent.equalsIgnoreCase("true")) {
					remoteAgentIpAddr = remoteIp;
					remoteAgentHostName = remoteIp;
					componentName = vmNickName;
					vmName = vmHostName;

					// An unparsable or empty port leaves remoteAgentPort at its previous value,
					// initially 60010.
					try { remoteAgentPort = Integer.parseInt(remotePort); } catch (Exception e) {}

					System.out.println("Remote Agent IP Address  : "+remoteAgentIpAddr);
					System.out.println("Remote Agent Host Name   : "+remoteAgentHostName);
					System.out.println("Remote Agent Port No     : "+remoteAgentPort);
					writeToErrorLog("", "", "Remote Agent IP Address  : "+remoteAgentIpAddr);
					writeToErrorLog("", "", "Remote Agent Host Name   : "+remoteAgentHostName);
					writeToErrorLog("", "", "Remote Agent Port No     : "+remoteAgentPort);

					System.out.println("********************************************************************************************");
					writeToErrorLog("", "", "*****************************************************************************************");

					threadSleep(checktime) ;
					return;
				} else {
					// Cleared so the reload below rereads the setup file before the manager is
					// contacted.
					primaryMgrDetails = null;
				}
			} else { //if we havn't any property in eg-managersetup.ini then we will go for eg_managers.ini file. eg_managers.ini only has primary and secondary manager's details
				long currentTime = System.currentTimeMillis();
				if((currentTime - lastMgrIniDownloadTime) >= mgrIniDownloadTime) {
					// Only a true result updates the timestamp, so a failed download is retried on
					// the next cycle rather than after four hours.
					boolean resultdwn = downladFileFromMgr(remoteFileName, egManagersFile, ip_list);
					if(resultdwn) {
						// Replaces primaryMgrDetails, and secondaryMgrDetails when present, with
						// entries built from the downloaded file.
						CheckAndGetClusterManagerDetails();
						lastMgrIniDownloadTime = currentTime;
					}
				}
			}
			
			// May still leave the details empty if the setup file has no entries; the else branch
			// below then just sleeps.
			if(primaryMgrDetails == null || primaryMgrDetails.size() == 0) {
				primaryMgrDetails = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
				System.out.println("Primary Manager Details  : "+primaryMgrDetails);
				if(primaryMgrDetails != null)
					writeToErrorLog("", "", "Primary Manager Details  : "+primaryMgrDetails.toString());
			}
			
			if(primaryMgrDetails != null && primaryMgrDetails.size() > 0) {
				// Configures urlString, SSL and proxy state from the chosen property set before
				// the request is made.
				getManagerDetails(primaryMgrDetails);

				boolean primaryMgrConnected = connectAndGetRemoteAgentIP();
				
				if(primaryMgrConnected) {
					String str = "Primary Manager Connected";
					System.out.println("Manager                  : "+str);
					writeToErrorLog("", "", "Manager                  : "+str);
				}

				// Failover runs only after a failed primary attempt and only when the managers
				// file named a secondary manager.
				if(primaryMgrConnected == false && isToReportClusterManager == true) {
					if(secondaryMgrDetails != null && secondaryMgrDetails.size() > 0) {
						 getManagerDetails(secondaryMgrDetails);

						 connectAndGetRemoteAgentIP();
						 
						 String str = "Secondary Manager Connected";
						 System.out.println("Manager                  : "+str);
						 writeToErrorLog("", "", "Manager                  : "+str);
					 }
				}

				// print remote control status each cycle
				System.out.println("Remote Control Enabled   : "+isRCEnabled);
				writeToErrorLog("", "", "Remote Control Enabled   : "+isRCEnabled);

				// Sleeps a random 70 to 130 percent of checktime, so many VMs do not poll the
				// manager in step.
				threadSleep(checktime) ;

			} else {
				writeToErrorLog("INFO", "EgCheckRemoteAgent thread going to be sleep/suspend.....", "");
				threadSleep(checktime) ;
			}
	  }
  }

  /**
   * Posts the VM data to the discovery servlet and parses the reply. Returns true on HTTP 200 even
   * when the body is empty, and false on timeout, any other status or an exception.
   */
  public boolean connectAndGetRemoteAgentIP() {
		URL url = null ;
		// SSL setup runs only for https URLs, and enableSSL then also requires the isSSL flag.
		if (urlString.toLowerCase().startsWith("https:")) {
			//Now enable SSL if SSL is enabled
			enableSSL();
		}
		try {
			url = new URL(urlString + "/com.eg.vCloudDiscoveryServlet") ;
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return false ;
		}

		HttpURLConnection conn = null ;
		try {
			if(useProxy){
				// A missing or unparsable proxy port becomes 0 and is passed to InetSocketAddress
				// as is.
				int port = 0;
				try {
					if(proxyPort !=null ) 
						port = Integer.parseInt(proxyPort.trim());
				} catch (Exception e) {}
				SocketAddress sa = new InetSocketAddress(proxyHost, port);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
				conn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}


			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("content-type", "text/html;charset=UTF-8");
			conn.setRequestProperty("Content-length", "0");

			// Positional payload: the index comments fix the order ConnectionThread receives, so
			// entries must not be reordered.
			ArrayList postData = new ArrayList();
			postData.add(ip_list);//index is 0
			postData.add(vmNickName);//index is 1
			postData.add(vmOS);//index is 2
			postData.add(vmHostName);//index is 3

			ConnectionThread connectionT = new ConnectionThread(conn, true, null, false, null, postData, true) ;

			int responseCode = 0 ;
			ArrayList responseData = null ;
			// Waits up to one hour; if the request does not finish, responseCode stays 0 and the
			// method returns false.
			boolean done = checkForTimeout(connectionT) ;
			if (done) {
				responseCode = connectionT.code ;
				responseData = connectionT.data ;
			}
			conn.disconnect() ;
			
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return false ;
			}
			if (responseData != null && responseData.size() > 0) {				
				setRemoteAgentInfo(responseData);
			} else {
				// An empty 200 reply clears these published fields, while remoteAgentPort and
				// isRCEnabled keep their previous values.
				remoteAgentIpAddr = null;
				remoteAgentHostName = null;
				componentName = null;//managed app name
				vmName = null;//vm name
			}
			
			return true;
		} catch (IOException e) {
			writeToErrorLog("INFO", "IOException", e.toString());
			e.printStackTrace();
			return false ;
		} catch (Exception ee) {
			writeToErrorLog("INFO", "Exception", ee.toString());
			ee.printStackTrace();
			return false;
		}
	}

  /**
   * Sets JVM-wide proxy system properties, so they affect every later connection in the process.
   * The https.* keys are used whenever sslFlag is non-null and not exactly "false"
   * (case-sensitive), so "False" also selects them. If writing fails, the earlier values are put
   * back and false is returned.
   */
  public boolean setProxy(String proxyhost, String proxyport) {
    if (sslFlag != null && (!sslFlag.equals("false"))) {
      //
      // First save the original proxy settings for reverting to them
      // in case of an exception
      //
      String https_proxySettingFlag = null;
      String https_proxyHost = null;
      String https_proxyPort = null;
      try {
        https_proxyHost = (String) System.getProperties().get(
            "https.proxyHost");
        https_proxyPort = (String) System.getProperties().get(
            "https.proxyPort");
        https_proxySettingFlag = (String) System.getProperties().get(
            "https.proxySet");
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        System.getProperties().put("https.proxySet", "true");
        System.getProperties().put("https.proxyHost", proxyhost);
        System.getProperties().put("https.proxyPort", proxyport);
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        System.getProperties().put("https.proxySet", https_proxySettingFlag);
        System.getProperties().put("https.proxyHost", https_proxyHost);
        System.getProperties().put("https.proxyPort", https_proxyPort);
        return false;
      }
    } else {
      //
      // First save the original proxy settings for reverting to them
      // in case of an exception
      //
      String http_proxySettingFlag = null;
      String http_proxyHost = null;
      String http_proxyPort = null;
      try {
        http_proxySettingFlag = (String) System.getProperties().get("proxySet");
        http_proxyHost = (String) System.getProperties().get("proxyHost");
        http_proxyPort = (String) System.getProperties().get("proxyPort");
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        System.getProperties().put("proxySet", "true");
        System.getProperties().put("proxyHost", proxyhost);
        System.getProperties().put("proxyPort", proxyport);
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        System.getProperties().put("proxySet", http_proxySettingFlag);
        System.getProperties().put("proxyHost", http_proxyHost);
        System.getProperties().put("proxyPort", http_proxyPort);
        return false;
      }
    }
  }

  /**
   * Acts only when sslFlag is "true" or "yes", ignoring case.
   */
  private void enableSSL() {
	  if(sslFlag != null && (sslFlag.equalsIgnoreCase("true") || sslFlag.equalsIgnoreCase("yes"))) {
			EgVmagentSSL.getInstance();
			EgVmagentSSL.enableSSL();

			// Unless high security is on, a new default socket factory and hostname verifier are
			// installed process-wide for every HttpsURLConnection opened afterwards. The null key
			// manager array means no client certificate is offered.
			if(!highSecurity) {
				try {
					MyX509TrustManager xtm = new MyX509TrustManager(); 

					KeyManager[] km = null;
					TrustManager[] xtmArray = new TrustManager[] {xtm};

					SSLContext ctx = SSLContext.getInstance ("SSL");
					ctx.init (km, xtmArray, new SecureRandom ());
					// Create an ssl socket factory with our trust manager
					SSLSocketFactory sslSocketFactory = ctx.getSocketFactory ();
					HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
					HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
				} catch (Exception ex) {
					ex.printStackTrace() ;
				}
			}
		}
	}

  /**
   * Synchronized so lines from concurrent callers do not interleave. The log is renamed to a ".1"
   * file once it reaches 1,000,000 bytes, and a fresh file is opened in append mode. tag and msg
   * are joined with no space, so ("INFO", "IOException", "x") writes "<date> INFO IOExceptionx".
   */
  private synchronized void writeToErrorLog(String prefix, String tag, String msg) {
    PrintWriter fos = null ;
   
    File file = new File( errorLogLoc);
    if(file.exists() && file.length() >= 1000000L) {
      EgManagerObject.fileRename(errorLogLoc, errorLogLoc + ".1");
    }

    try {
      fos = new PrintWriter (new FileWriter(errorLogLoc, true)) ;
      String ln = new String( (new Date()) + " " + prefix  + " "  + tag + msg);
      fos.println(ln) ;
    } catch (Exception ex) {
      System.err.println("writeToErrorLog: Cannot open log file ") ;
      return ;
    } finally {
      try {
        if (fos != null ) fos.close() ;
      } catch ( Exception e) {}
    }
  }

  /**
   * Worked example: with timeout 300,000 ms and fraction 0.5 the sleep is 210,000 + 0.6 * 0.5 *
   * 300,000 = 300,000 ms; the range is 210,000 to 390,000 ms. An interruption ends the sleep early
   * and is ignored.
   */
  public void threadSleep(long timeout) {
    try {
      double fraction = Math.random();
      double ratio    = 0.7;

      // sleep a random time between 70% and 130% of the timeout
      timeout  = Math.round(timeout * ratio + (1.3 - ratio) * fraction * timeout );

      Thread.sleep(timeout);
    } catch(Exception ee ) {}
  }

  /**
   * Returns null if the local host cannot be resolved.
   */
  public String getHostNameOfVM() {
	try {
		return InetAddress.getLocalHost().getHostName();
	} catch (Exception e) {
		e.printStackTrace();
	}

	return null;
  }

  /**
   * Runs ifconfig through EgUtilities. The first element of the result must hold the output lines;
   * at least two elements are required but only the first is read. Returns null for short output
   * and an empty list when no address matches.
   */
  public ArrayList getIpAddressesOfVM() {
    ArrayList ipList = null;
    vmIpAddress = null;

    String cmd = "/sbin/ifconfig" ;

    EgUtilities util = EgUtilities.createInstance();
    ArrayList list = util.getExecOutputLines(cmd);
    System.err.println("[EgCheckRemoteAgent] ip output ="+list);

    if(list == null || list.size() < 2)	return ipList;

    ArrayList alist = (ArrayList)list.get(0);
    if(alist == null || alist.size() <= 0)  return ipList;

    int size = alist.size();
    ipList = new ArrayList();
    String test = "inet";
    String token = null;
    for(int m = 0; m < size; m++) {
      String line = (String)alist.get(m);
      // A substring match, so lines containing "inet6" are taken as well as "inet" lines.
      if(line.indexOf(test) >= 0) {
        StringTokenizer tokens = new StringTokenizer(line);
        if(tokens.countTokens() >= 2) {
          token = tokens.nextToken();
          // The second whitespace token is taken as the address, e.g. "inet A netmask M" yields A.
          token = tokens.nextToken();
          if(token == null || token.trim().length() == 0 || token.trim().equalsIgnoreCase("127.0.0.1") || token.trim().equalsIgnoreCase("::1")) {
            continue;
          }
          token = token.trim();
          // Duplicates are skipped, and each new address is also appended to the comma-joined
          // vmIpAddress.
          if(ipList.indexOf(token) < 0) {
            ipList.add(token);
            if(vmIpAddress == null || vmIpAddress.length() < 0)
              vmIpAddress = token;
            else
              vmIpAddress = vmIpAddress + "," + token;
          }
        }
      }
    }

    return ipList;
  }
  
  /**
   * Runs uname and returns the first non-blank output line trimmed, or "" when the command yields
   * nothing usable or throws.
   */
  private String getOperatingSystemOfVm() {
	  String os = "";
	  try {
		  EgUtilities util = EgUtilities.createInstance();
		  ArrayList output = util.getExecOutputLines("uname");
		  if(output == null || output.size() < 2)	return os;

		  ArrayList outList = (ArrayList)output.get(0);
		  if(outList == null || outList.size() <= 0)  return os;

		  String line = null;
		  int size = outList.size();
	
		  for(int i = 0; i < size; i++) {
			  line = (String)outList.get(i);
			  if(line != null && line.trim().length() != 0) {
				  os = line.trim();
				  break;
			  }
		  }
	  }catch(Exception e) {}
	  return os;
  }

  /**
   * Polls every 250 ms until the connection thread sets done. After 3,600,000 ms of counted
   * increments (14,400 polls) it interrupts and stops the thread and returns false. cumTime counts
   * requested sleeps, not measured time, so the real wait can run somewhat longer.
   */
  private static boolean checkForTimeout(ConnectionThread connectionT) {
    boolean done = false;
    long timeout = 60*60*1000L; // 1 hr
    long cumTime = 0;
    long increment = 250;
    long interval = increment;

    while (true) {
      suspendForPeriod(interval) ;
      if (connectionT.done) {
        done = true;
        break;
      }
      cumTime += increment;
      if ( cumTime >= timeout) {
        // already timed out
        connectionT.interrupt();
        Thread.yield();
        connectionT.stop();
        done = false ;
        break;
      }
      interval = increment;
      if (timeout - cumTime < increment)
        interval = timeout - cumTime;
    }
    return done ;
  }

  /**
   * An interruption only shortens one poll; the caller keeps polling.
   */
  private static void suspendForPeriod(long period) {
    try {
      Thread.sleep(period) ;
    } catch (InterruptedException ex) {
      // ignore
    }
  }

  /**
   * Each reply line is "Key:value"; the length checks make sure the value is non-empty. For
   * example, "RemoteAgentPort:60010" has 16 prefix characters, so substring(16) gives "60010".
   * Keys match case-sensitively and exactly as spelled here, including "ComponnetName:". Keys
   * absent from the reply leave their fields unchanged.
   */
  public void setRemoteAgentInfo(ArrayList list) {
	int size = list.size();
	String line = null;
	for(int i=0; i<size; i++) {
		line = (String)list.get(i);
		if(line == null || line.length() == 0) continue;
			if(line.startsWith("RemoteAgentIP:") && line.length() > 14) {
				remoteAgentIpAddr = line.substring(14);
			} else if(line.startsWith("RemoteAgentHostName:") && line.length() > 20) {
				remoteAgentHostName = line.substring(20);
			} else if(line.startsWith("RemoteAgentPort:") && line.length() > 16) {
				String portStr = line.substring(16);
				try {
					remoteAgentPort = Integer.parseInt(portStr);
				} catch (Exception e) {}
			} else if(line.startsWith("ComponnetName:") && line.length() > 14) {
				componentName = line.substring(14);
			} else if(line.startsWith("VMName:") && line.length() > 7) {
				vmName = line.substring(7);
			} else if(line.startsWith("isRCEnabled:") && line.length() > 12) {
				// Boolean.parseBoolean yields true only for "true" in any case; every other value
				// yields false.
				isRCEnabled = Boolean.parseBoolean(line.substring(12));
			}
		}
	
	//if vmName is null or empty, use vmHostName as the vmName
	if((vmName == null || vmName.length() <= 0) && (vmHostName != null && vmHostName.length() > 0)) {
		vmName = vmHostName;
	}
  }

  /**
   * Downloads a file from the manager and installs it at outputFile only if its content differs.
   * Returns true when the file was replaced, was unchanged, or the manager answered non-200 for a
   * named file; returns false on timeout, empty reply or write and compare errors. run treats
   * every true result as a successful download.
   */
  public boolean downladFileFromMgr(String fileTodownload, String outputFile, ArrayList ip_list) {
	  System.out.println("[EgCheckRemoteAgent] downladFileFromMgr(-,-,-)  reqFile = "+fileTodownload+", outFile = "+outputFile+", ip_list: "+ip_list);
	  final String encrypt = "AESencrypt=false";
	  String dirName = EgInstallInfo.getInstallDir();
	  String libLoc = dirName + "/lib/" ;
	  String ip_addr = "";
	  String host_name = EgInstallInfo.getHostName();
	  String mappedIP = "~#" ;
	  char delimiter = '^';

	  Properties prop = new Properties();
	  FileInputStream fis = null;
	  try {
		  System.out.println("[EgCheckRemoteAgent] downladFileFromMgr(-,-,-) strManagerIniLoc: "+strManagerIniLoc);
		  // If the setup file cannot be read, prop stays empty; urlString then becomes null, and
		  // building the URL throws and ends in the catch, which returns false.
		  fis = new FileInputStream(strManagerIniLoc) ;
		  if(fis != null)
			  prop.load(fis);
		  fis.close() ;
	  } catch (Exception ee) {
		  try {
			  if (fis != null) fis.close() ;
		  } catch (Exception ex){}
		  System.out.println("Error in EgCheckRemoteAgent = "+ee);
	  }

	  HttpURLConnection conn = null ;
	  File tempFile = null ;
	  PrintWriter os = null ;
	  System.out.println("*********** reqFile 1 = " + fileTodownload);
	  String str_MD5 = null ;
	  System.out.println("*********** ip_list = " + ip_list);

	  // Builds "~#" + addresses joined by '^' + '^' + host name, or a space when there is no host
	  // name. For addresses A and B and host h this gives "~#A^B^h". With an empty list, ip_addr
	  // stays "" and str_MD5 stays null.
	  if (ip_list != null && ip_list.size() > 0) {
		  for (int i=0; i<ip_list.size(); i++) {
			  String strIP = (String) ip_list.get(i) ;
			  if ( i == ip_list.size()-1) {
				  ip_addr = ip_addr + strIP ;
				  break;
			  }
			  ip_addr = ip_addr + strIP + delimiter ;
		  }
		  if(host_name != null && !host_name.equals("")){
			  ip_addr = ip_addr + delimiter + host_name;
		  } else {
			  ip_addr = ip_addr + delimiter + " ";
		  }
		  ip_addr  = mappedIP + ip_addr ;
		  // generate the MD5 for ip address
		  str_MD5 = generateMD((String) ip_list.get(0)) ;
	  }

	  try {
		  urlString = prop.getProperty("url") ;
		  String proxyFlag = prop.getProperty("ProxySet");
		  boolean setProxy = false;
		  // "true" or "yes", ignoring case, turns the proxy on. Credentials are then required
		  // before the default Authenticator is installed.
		  if(proxyFlag != null && (proxyFlag.equalsIgnoreCase("true") || proxyFlag.equalsIgnoreCase("yes"))) {
			  setProxy = true;
			  useProxy = true;
		  }
		  if(useProxy) {
			  proxyHost = prop.getProperty("proxyHost");
			  proxyPort = prop.getProperty("proxyPort");
			  proxyUserName = prop.getProperty("proxyUserName");
			  proxyPassword = prop.getProperty("proxyPassword");
			  if(proxyUserName != null && proxyPassword != null) {
				  setProxy = true;
			  } else {
				  setProxy = false;
			  }
		  }
		  if(setProxy) {
			  isAuthenticateProxy(proxyUserName, proxyPassword);
		  }

		  sslFlag 			 = prop.getProperty("isSSL") ;
		  enableSSL();
		  String highSecurityStr = prop.getProperty("HighSecurity");
		  managerIP			 = prop.getProperty("ManagerIP") ;
		  URL mURL = new URL(urlString + "/com.eg.download?hostname=" +  host_name + "&" +encrypt) ;
		  System.out.println(" url = " + mURL);

		  if (highSecurityStr != null && highSecurityStr.equalsIgnoreCase("true")){
			  highSecurity = true;
		  } else {
			  highSecurity = false;
		  }

		  try {
			  if(useProxy){
				  int port = 0;
				  try {
					  if(proxyPort !=null ) 
						  port = Integer.parseInt(proxyPort.trim());
				  } catch (Exception e) {}
				  SocketAddress sa = new InetSocketAddress(proxyHost, port);
				  Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
				  conn = (HttpURLConnection) mURL.openConnection(proxy);
			  } else {
				  conn = (HttpURLConnection) mURL.openConnection();
			  }
		  } catch (UnknownHostException e1) {
			  System.out.println("------------------- Not Valid URL -------------------");
		  }

		  conn.setRequestMethod("POST") ;
		  conn.setDoOutput(true) ;
		  conn.setDoInput(true) ;
		  conn.setRequestProperty("content-type", "text/html;charset=UTF-8");

		  ArrayList postData = new ArrayList() ;
		  postData.add("Ip" + "=" + ip_addr ) ;
		  postData.add("File" + "=" + fileTodownload ) ;
		  postData.add(str_MD5) ;

		  ConnectionThread connectionT = new ConnectionThread(conn, false, postData) ;
		  int responseCode = 0 ;
		  ArrayList responseData = null ;
		  boolean done = checkForTimeout(connectionT) ;
		  if (done) {
			  responseCode = connectionT.code ;
			  responseData = connectionT.data ;
		  }
		  conn.disconnect() ;
		  // A timed-out request returns false here, before the status code is checked.
		  if (!done) {
			  // print that servlet has timed out.
			  System.out.println("URL Connection timed out") ;
			  return false;
		  }
		  System.out.println("Code here .... " + responseCode) ;
		  if (responseCode != HttpURLConnection.HTTP_OK) {
			// A non-200 reply for a named file still returns true, so run parses whatever managers
			// file is already on disk and does not retry for four hours.
			if (fileTodownload != null){
				// print  file was not found in the manager side
				System.out.println("File was not found in the manager side, Please check it") ; 
				return true ;
			}else {
				// print  bad response
				System.out.println("URL Connection returned bad responseError Code " + responseCode)  ;
				return false ;
			}
		  }
		  if (responseData == null || responseData.size() == 0) {
			  System.out.println("No data has been receieved so return") ;
			  return false ;
		  }

		  // Create a temporary file in the /lib dir to write to.
		  //

		  File dir = new File(libLoc);
		  String tempPath = null;
		  try {
			  // The temp file is created in the install's lib directory so a failed write never
			  // touches outputFile.
			  tempFile  = File.createTempFile("Eg_a_", ".ini", dir) ;
			  tempPath = tempFile.getAbsolutePath() ;
			  os = new PrintWriter(new OutputStreamWriter (new FileOutputStream(tempFile), "UTF-8" )) ;
		  } catch (Exception io) {
			  System.out.println("Cannot open output file");
			  io.printStackTrace() ;
			  if( os != null ) os.close() ;
			  if( tempFile != null ) {
				  try {
					  tempFile.delete() ;
				  } catch (Exception ex) {}
			  }
			  return false;
		  }
		  int size = responseData.size() ;
		  // Starts at index 1, so the first element of the reply is not written to the file.
		  for(int i=1; i<size; i++) {
			  String line = (String)responseData.get(i) ;
			  os.println(line) ;
			  // checkError flushes and reports any write failure; the partial temp file is then
			  // deleted.
			  if(os.checkError())//if any error in writing, just return
			  {
				  os.close() ;
				  try {
					  tempFile.delete() ;
				  } catch (Exception ex) {}
				  return false;
			  }
		  }

		  if( os != null ) os.close() ;

		  // 1 means the content differs and the temp file replaces outputFile; 0 means it is
		  // identical and the temp file is dropped; a negative value means the compare failed.
		  int diffFileResult = diffFile(tempPath, outputFile);
		  if (diffFileResult == 1) {
			  //files are different
			  EgInstallInfo.fileRename(tempPath, outputFile);
			  return true ;
		  } else if (diffFileResult == 0){
			  //files matched.
			  //delete temporary file.
			  try {
				  tempFile.delete() ;
			  } catch (Exception ex) {}
			  return true ;
		  } else if (diffFileResult < 0){
			  //error exit.
			  try {
				  tempFile.delete() ;
			  } catch (Exception ex) {}
			  return false;
		  }
	  } catch (Exception ex) {
		  ex.printStackTrace() ;
		  return false ;
	  }
	  return true ;
  }

  /**
   * Installs a JVM-wide default Authenticator. The password is converted only when a proxy
   * challenge arrives, so callers pass it only after checking it is non-null.
   */
  private void isAuthenticateProxy(final String username,final String password){
    Authenticator.setDefault(new Authenticator() {
      protected PasswordAuthentication  getPasswordAuthentication() {
        return new PasswordAuthentication(username,password.toCharArray());
      }
    });
  }

  /**
   * Returns 1 when the files differ, 0 when they match line by line, and -1 if reading throws. A
   * missing file2 has length 0, so a non-empty download returns 1 from the length check and is
   * installed.
   */
  public int diffFile(String file1, String file2) {
    BufferedReader outRemote = null ;
    BufferedReader outLocal = null ;
    try {
      String line1=null , line2=null;
      File f1 = new File(file1);
      File f2 = new File(file2);
      if(f1 == null && f2 != null) return 1 ;
      if(f1 != null && f2 == null) return 1 ;
      if(f1 == null && f2 == null) return 0 ;
      if(f1.length() != f2.length()) return 1;
      outRemote =  new BufferedReader(new FileReader(f1));
      outLocal = new BufferedReader(new FileReader(f2));
      // line2 is read only when line1 is non-null, so the check after the loop must read one more
      // local line to tell whether both files ended together.
      while ((line1 = outRemote.readLine()) != null && (line2 = outLocal.readLine()) != null) {
        if(!line1.equals(line2)) {
          outRemote.close();
          outLocal.close();
          return 1;
        }
      }
      if(line1 == null) {
    	  outRemote.close();
    	  if((line2 = outLocal.readLine()) == null) {
    		  outLocal.close();
    		  return 0;
    	  }
    	  outLocal.close();
          return 1;
      }
      outRemote.close();
      outLocal.close();
      return 1;
    } catch(Exception e) {
       e.printStackTrace() ;
      try {outRemote.close();} catch (Exception e1) {}
      try {outLocal.close();} catch (Exception e1) {}
      return -1;
    }
  }

  /**
   * MD5 over a fixed prefix plus the address, encoded in the platform default charset. Each digest
   * byte is written as a signed decimal followed by "**", so 0xFF becomes "-1**" and the 16 bytes
   * give 16 groups. If MD5 is unavailable, the unhashed input is returned instead.
   */
  public String generateMD(String ipAdrr) {
    String inputMessage = new String("egurkha:" + ipAdrr) ;
    byte[] plainBytes = inputMessage.getBytes() ;
    byte[] digest = null ;
    MessageDigest md = null ;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException ex) {
      System.out.println(ex);
      return inputMessage ;
    }
    md.reset() ;
    md.update(plainBytes) ;
    digest = md.digest() ;
    StringBuffer hexDigest = new StringBuffer("") ;
    for (int i = 0; i < digest.length; i++)
      hexDigest.append(new Byte(digest[i]).toString() + "**") ;
    return hexDigest.toString().trim() ;
  }

  /**
   * Reads the downloaded managers file. The PRIMARY and SECONDARY sections list manager IPs as
   * variable names, and the first name is used as the section that holds that manager's settings.
   * With no sections, no PRIMARY entry or any exception, it falls back to the setup file.
   */
  public void CheckAndGetClusterManagerDetails() { 
	  try { 
		  IniFile iniFile = new IniFile(egManagersFile);

		  String sections[] = iniFile.getSubjects();
		  if(sections == null || sections.length == 0) {
			  System.err.println(" [EgCheckRemoteAgent] we are setting mgr which we have in eg-managersetup.ini as primary manager");
			  primaryMgrDetails = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
			  return;
		  }
		  String primarySection[] = iniFile.getVariables("PRIMARY");
		  if(primarySection == null || primarySection.length == 0) {
			  System.err.println(" [EgCheckRemoteAgent] Primary Manager not found!!! so we are setting mgr which we have in eg-managersetup.ini as primary manager");
			  primaryMgrDetails = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
			  return;
		  }

		  String primaryIP	= primarySection[0];
		  String proxyHost	= iniFile.getValue(primaryIP, "proxyHost");
		  String proxyPort	= iniFile.getValue(primaryIP, "proxyPort");
		  String proxyUser	= iniFile.getValue(primaryIP, "proxyUser");
		  String proxyPsw		= iniFile.getValue(primaryIP, "proxyPassword");
		  boolean isSSLReq = new Boolean(iniFile.getValue(primaryIP, "ssl")).booleanValue();
		  boolean isEncReq = new Boolean(iniFile.getValue(primaryIP, "encryption")).booleanValue();
		  String primaryUrl	= iniFile.getValue(primaryIP, "url");
		  String nat_primaryUrl		= iniFile.getValue(primaryIP, "natUrl");

		  boolean natUsed = false;
		  if(primaryUrl != null && (managerIP == null || primaryUrl.indexOf(managerIP) > 0))
			  natUsed = false;
		  else
			  natUsed = true;

		  boolean isAuthReq = new Boolean(iniFile.getValue(primaryIP, "authentication")).booleanValue();
		  boolean isProxyReq = new Boolean(iniFile.getValue(primaryIP, "proxy")).booleanValue();

		  // Decrypted before storing, because getManagerDetails hands the stored password directly
		  // to the Authenticator.
		  proxyPsw = EgCrypt.decrypt(proxyPsw);
		  
		  // Uses the same keys as the setup file so getManagerDetails can read either source.
		  // HighSecurity is not set, so highSecurity becomes false for managers from this file.
		  primaryMgrDetails = new Properties();
		  primaryMgrDetails.put("ManagerIP", primaryIP);
		  
		  if(natUsed)
			  primaryMgrDetails.put("url", nat_primaryUrl);
		  else
			  primaryMgrDetails.put("url", primaryUrl);
		  
		  primaryMgrDetails.put("proxyHost", proxyHost);
		  primaryMgrDetails.put("proxyPort", proxyPort);
		  primaryMgrDetails.put("proxyUserName", proxyUser);
		  primaryMgrDetails.put("proxyPassword", proxyPsw);
		  if(isAuthReq)
			  primaryMgrDetails.put("IsAuthenticationRequired", "true");
		  else
			  primaryMgrDetails.put("IsAuthenticationRequired", "false");
		  if(isProxyReq)
			  primaryMgrDetails.put("ProxySet", "true");
		  else
			  primaryMgrDetails.put("ProxySet", "false");
		  if(isSSLReq)
			  primaryMgrDetails.put("isSSL", "true");
		  else
			  primaryMgrDetails.put("isSSL", "false");

		  String secondarySection[] = iniFile.getVariables("SECONDARY"); 
		  if(secondarySection == null || secondarySection.length == 0) {
			  System.err.println("[EgCheckRemoteAgent] Secondary Manager not found!!! so return");
			  return;
		  }
		  // Set before the secondary entries are read, so failover is enabled even if building
		  // secondaryMgrDetails then throws.
		  isToReportClusterManager = true;
		  String secondaryIP	= secondarySection[0];

		  isAuthReq = new Boolean(iniFile.getValue(secondaryIP, "authentication")).booleanValue();
		  isProxyReq = new Boolean(iniFile.getValue(secondaryIP, "proxy")).booleanValue();
		  isSSLReq = new Boolean(iniFile.getValue(secondaryIP, "ssl")).booleanValue();
		  isEncReq = new Boolean(iniFile.getValue(secondaryIP, "encryption")).booleanValue();
		  String secondaryUrl	= iniFile.getValue(secondaryIP, "url");
		  String nat_secondaryUrl	= iniFile.getValue(secondaryIP, "natUrl");
		  String secproxyHost		= iniFile.getValue(secondaryIP, "proxyHost");
		  String secproxyPort		= iniFile.getValue(secondaryIP, "proxyPort");
		  String secproxyUser		= iniFile.getValue(secondaryIP, "proxyUser");
		  String secproxyPsw		= iniFile.getValue(secondaryIP, "proxyPassword");
		  secproxyPsw = EgCrypt.decrypt(secproxyPsw);

		  secondaryMgrDetails = new Properties();
		  secondaryMgrDetails.put("ManagerIP", secondaryIP);
		  // The secondary uses its NAT URL only when the primary did and a NAT URL exists.
		  if(nat_secondaryUrl != null && natUsed)
			  secondaryMgrDetails.put("url", nat_secondaryUrl);
		  else
			  secondaryMgrDetails.put("url", secondaryUrl);
		  
		  secondaryMgrDetails.put("proxyHost", secproxyHost);
		  secondaryMgrDetails.put("proxyPort", secproxyPort);
		  secondaryMgrDetails.put("proxyUserName", secproxyUser);
		  secondaryMgrDetails.put("proxyPassword", secproxyPsw);
		  if(isAuthReq)
			  secondaryMgrDetails.put("IsAuthenticationRequired", "true");
		  else
			  secondaryMgrDetails.put("IsAuthenticationRequired", "false");
		  if(isProxyReq)
			  secondaryMgrDetails.put("ProxySet", "true");
		  else
			  secondaryMgrDetails.put("ProxySet", "false");
		  if(isSSLReq)
			  secondaryMgrDetails.put("isSSL", "true");
		  else
			  secondaryMgrDetails.put("isSSL", "false");
	  } catch(Exception ex) {
		  System.err.println("[EgCheckRemoteAgent] Exception in CheckAndGetClusterManagerDetails method. So we are setting mgr which we have in eg-managersetup.ini as primary manager");
		  primaryMgrDetails = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
		  return;
	  }
  }

  /**
   * Copies one manager's settings into the instance fields. The remote agent keys are copied only
   * when present, so earlier values persist, but url, the auth flag, highSecurity and sslFlag are
   * always overwritten, with null or false when absent. Unlike the download, the proxy is used
   * only for "true", not "yes".
   */
  public void getManagerDetails(Properties properties)  {
	 
	  String str = null;
	  if(properties.containsKey("IsRemoteAgentConfigured"))
		remoteAgent	= properties.getProperty("IsRemoteAgentConfigured");
	  if(properties.containsKey("RemoteAgentIP"))
		remoteIp	= properties.getProperty("RemoteAgentIP");
	  if(properties.containsKey("RemoteAgentPort"))
		remotePort	= properties.getProperty("RemoteAgentPort");
	  urlString		= properties.getProperty("url");
	  str			= properties.getProperty("IsAuthenticationRequired");
	  if(str != null && str.equalsIgnoreCase("true"))
		 isAuthenticationRequired = true;
	  else
		 isAuthenticationRequired = false;
	  String hsStr = properties.getProperty("HighSecurity");
	  if(hsStr != null && hsStr.equalsIgnoreCase("true"))
		 highSecurity = true;
	  else
		 highSecurity = false;
	  sslFlag		 	= properties.getProperty("isSSL") ;
	  // Runs after highSecurity is set so enableSSL sees this manager's setting.
	  enableSSL();
	  String proxyFlag = properties.getProperty("ProxySet");
	  if(proxyFlag != null && proxyFlag.equalsIgnoreCase("true")) {
		 proxyHost	= properties.getProperty("proxyHost");
		 proxyPort	= properties.getProperty("proxyPort");
		 // "none" and "null" in either field are treated as placeholders meaning no proxy.
		 if(proxyHost != null && proxyPort != null &&
		   !proxyHost.equalsIgnoreCase("none") &&
		   !proxyHost.equalsIgnoreCase("null") &&
		   !proxyPort.equalsIgnoreCase("null") &&
		   !proxyPort.equalsIgnoreCase("none")) {
		   setProxy(proxyHost,proxyPort);
		   useProxy = true;
		 }
		 if(isAuthenticationRequired) {
			 proxyUserName = properties.getProperty("proxyUserName");
			 proxyPassword = properties.getProperty("proxyPassword");
			 if(proxyUserName != null && proxyPassword != null) {
				 isAuthenticateProxy(proxyUserName, proxyPassword);
			 }
		 }
	 }
  }
  
  /**
   * Returns null when the nick file is missing. It returns the trimmed first line otherwise, or ""
   * when reading fails, which includes an empty file where readLine gives null.
   */
  private String readNickNameFromFile() {
	     String fileName = installDir + "/lib/egvmagent_nick.ini" ;
	     File f = new File(fileName) ;
	     String line = "";

	     BufferedReader stdInput = null ;
	     try {
	    	 if(!f.exists()) {
	    		 System.out.println("[EgCheckRemoteAgent] egvmagent_nick.ini is not exist so return");
	    		 return null;
	    	 }	    		 

	       stdInput = new BufferedReader (new FileReader (f));
	       line =  (stdInput.readLine()).trim();
	     } catch (Exception ex) {
	       ex.printStackTrace() ;
	     } finally {
	       try {
	         stdInput.close() ;
	         stdInput = null ;
	       } catch (Exception ex) {
	       }
	     }
	     return line ;
  }


  public static void main(String[] args) {
    // Uses a fixed install directory and runs the thread detached from main.
    EgCheckRemoteAgent egCheckRemoteAgent = new EgCheckRemoteAgent("/opt/egvmagent");
    egCheckRemoteAgent.start();
  }
}
