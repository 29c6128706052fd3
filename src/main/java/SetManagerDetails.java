/*
 * Configures where a VM agent reports to: a nickname, whether it goes through a remote agent, and
 * otherwise the manager host and port plus SSL and proxy settings. These come either from prompts
 * on standard input or from command-line arguments. main builds an instance whose constructor runs
 * setMgrDetails. That method loads the existing properties into mgrProps, saves the nickname to
 * its own file, tests a manager connection through isValidURL and persists the answers through
 * updateManagerDetails. enableSSL and setProxyAuthenticator change JVM-wide defaults, so they run
 * before the test connection is opened.
 */
import com.eg.EgCrypt;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Keeps each answer in an instance field so the prompt code and the helper methods share it; one
 * instance runs the whole setup from its constructor.
 */
public class SetManagerDetails {

	FileInputStream read = null;
	FileOutputStream writting = null;
	BufferedReader reader = null;
	int total = 0;
	String strNickName = null;
	/**
	 * Normalised to "true" or "false" once parsed; on the argument path unrecognised text stays as
	 * is and leads to the invalid-flag branch.
	 */
	String remoteAgent = "false";
	String strRemoteIp = null;
	String strRemotePort = null;
	String strMgrIp = null;
	String strMgrPort = null;
	/**
	 * Overwritten with "Yes" before it is tested, so the interactive path always goes on to its
	 * prompts.
	 */
	String configure = "y";
	/**
	 * Also reused by checkforValidInput to hold each retry answer.
	 */
	String proxyAuth = "y";
	String ssl = "false";
	String security = "false";
	String proxy = "n";
	/**
	 * The proxy fields hold the text "null" rather than a null reference when no proxy is given;
	 * being non-empty, that text is what updateManagerDetails stores.
	 */
	String proxyip = "null";
	String proxyport = "null";
	String proxyuser = "null";
	String proxypwd = "null";
	String protocol = "";
	/**
	 * Field initialisers run in textual order, so installDir must come before the paths built from
	 * it, e.g. "/opt/egvmagent/lib/eg_managersetup.ini".
	 */
	String installDir = SetManagerDetails.getVmAgentInstallDir();
	String mgrfile = installDir + "/lib/eg_managersetup.ini";
	String vmagentNick = installDir + "/lib/egvmagent_nick.ini";
	File mgrFile = new File(mgrfile);
	/**
	 * Loaded from the setup file, then updated and written back whole, so keys this class never
	 * sets are kept.
	 */
	Properties mgrProps = new Properties();
	private File vmAgentNickFile = null;
	/**
	 * Read by isValidURL to choose between a proxied and a direct connection.
	 */
	boolean useProxy = false;
	boolean isAuthenticationRequired = false;
	
	/**
	 * Returns the Install Directory of VM Agent
	 * 
	 * @return the VM Agent install directory
	 */
	public static String getVmAgentInstallDir() {

		// The install directory is fixed here; every path in this class derives from it.
		String vmagentInstallDir = "/opt/egvmagent";

		return vmagentInstallDir;
	}

	/**
	 * Executes the programs. 
	 */

	public static BufferedReader executeProgram(String command) {
		Runtime r = Runtime.getRuntime();
		Process p=null;
		try {
			// Runtime.exec splits the command on whitespace; the returned reader reads the
			// process's standard output as UTF-8, and any exception yields null, so callers must
			// check for null.
			p = r.exec(command);
			if (p==null)
				return null;
			return new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
		} catch (Exception e) {
			return null;
		}

	}
	

	/**
	 * The arguments are passed through unchanged; fewer than four of them selects the interactive
	 * prompts.
	 */
	public static void main(String args[]) throws IOException {
		new SetManagerDetails(args);
	}

	/**
	 * Constructor
	 */
	public SetManagerDetails(String args[]) throws IOException {

		// Must be set before setMgrDetails runs, because writeStringToFile writes to this file.
		vmAgentNickFile = new File(vmagentNick);
		setMgrDetails(mgrfile, args);
	}

	/**
	 * It sets the Manager details of vmAgent.
	 * 
	 * @param file
	 *            - eg_managersetup.ini file
	 * @throws IOException
	 */
	public void setMgrDetails(String file, String args[]) throws IOException {
		
		// Creating an empty file first lets the load below succeed on a first run.
		if (!mgrFile.exists()) {
			 mgrFile.createNewFile();
		}
		FileInputStream reading = null;
		try {
			// A failed load is only printed; setup continues with whatever mgrProps holds.
			reading = new FileInputStream(mgrfile);
			if (reading != null)
				mgrProps.load(reading);
			reading.close();
		} catch (Exception ex) {
			try {
				if (reading != null)
					reading.close();
			} catch (Exception e) {
			}
			System.out.println("Error = " + ex);
		}
		// Argument layout: [0] nickname, [1] remote flag, [2] and [3] host and port of the remote
		// agent or manager, [4] SSL, [5] trusted certificates, [6] to [10] proxy flag, host, port,
		// user and password.
		if (args == null || args.length < 4) {
			System.out
					.println("This script configures the eG Manager/eG Agent that the VM agent will connect to.");
			System.out
					.println("************************************************************************");
			System.out.println("");
			// Kept in a field so checkforValidInput reads from the same stream.
			reader = new BufferedReader(new InputStreamReader(System.in));
			configure = "Yes";

			if (configure.equalsIgnoreCase("Yes") || configure.equalsIgnoreCase("Y")) {

				System.out.println("Please specify the Cloud Desktop component"
						+ " that this VM Agent is a part off.");
				System.out
						.print("This Cloud Desktop component must exist on the eG Manager: ");
				// The trimmed nickname is saved at once, before any later answer is checked.
				strNickName = reader.readLine().trim();

				if (strNickName != null)
					writeStringToFile(strNickName);

				System.out.print("Do you want this VM Agent to communicate"
						+ " to a specific eG Remote Agent (Yes/No)? ");
				remoteAgent = reader.readLine();

				// Yes, Y and true are accepted here; other text goes to checkforValidInput, which
				// accepts only Yes, Y, No or N.
				if (remoteAgent.equalsIgnoreCase("Yes")
						|| remoteAgent.equalsIgnoreCase("Y")
						|| remoteAgent.equalsIgnoreCase("true")) {
					remoteAgent = "true";
				} else if (remoteAgent.equalsIgnoreCase("No")
						|| remoteAgent.equalsIgnoreCase("N")
						|| remoteAgent.equalsIgnoreCase("false")) {
					remoteAgent = "false";
				} else {
					remoteAgent = checkforValidInput();
				}

				if (remoteAgent.equalsIgnoreCase("true")) {
					System.out.print("Please enter the eG Remote Agent IP/Name"
							+ " to which this VM Agent should communicate to: ");
					strRemoteIp = reader.readLine();

					System.out.print("Please enter the TCP port on which the"
							+ " eG Remote Agent is listening (60010): ");
					strRemotePort = reader.readLine();
					// A blank answer falls back to port 60010; this path does not test the
					// connection.
					if (strRemotePort == null || strRemotePort.length() == 0) {
						strRemotePort = "60010";
					}

					// Manager IP and port are passed as the text "null", which is non-empty and so
					// overwrites any stored ManagerIP and ManagerPort; protocol is still empty, so
					// url is stored as "null".
					updateManagerDetails(remoteAgent, strRemoteIp, strRemotePort,
							"null", "null", ssl, security, proxy, proxyip, proxyport,
							proxyuser, proxypwd, protocol);
					System.out.println("The VM Agent has been successfully configured");
					System.out.println("Stopping and starting the VM Agent now ");
					System.out.println("*****************************************");

				} else {
					System.out.print("Please enter the eG Manager IP/Name to "
							+ "which the VM Agent should connect: ");
					strMgrIp = reader.readLine();
					System.out.print("Please enter the Port on which the VM "
							+ "Agent connects to the eG Manager: ");
					strMgrPort = reader.readLine();

					System.out.print("Is the eG Manager SSL enabled (Yes/No)? ");
					ssl = reader.readLine();

					if (ssl.equalsIgnoreCase("Yes") || ssl.equalsIgnoreCase("Y")
							|| ssl.equalsIgnoreCase("true")) {
						ssl = "true";
					} else if (ssl.equalsIgnoreCase("No")
							|| ssl.equalsIgnoreCase("N")
							|| ssl.equalsIgnoreCase("false")) {
						ssl = "false";
					} else {
						ssl = checkforValidInput();
					}
					// The trusted-certificate question is asked only with SSL on; otherwise
					// security keeps its initial "false".
					if (ssl.equalsIgnoreCase("true")) {
						System.out.print("Is the eG Manager configured to use"
								+ " trusted certificates (Yes/No)? ");
						security = reader.readLine();
						if (security.equalsIgnoreCase("Yes")
								|| security.equalsIgnoreCase("Y")
								|| security.equalsIgnoreCase("true")) {
							security = "true";
						} else if (security.equalsIgnoreCase("No")
								|| security.equalsIgnoreCase("N")
								|| security.equalsIgnoreCase("false")) {
							security = "false";
						} else {
							security = checkforValidInput();
						}
					}

					System.out.print("Should the eG VM Agent use a proxy server"
							+ " to connect to the eG Manager (Yes/No)?");
					proxy = reader.readLine();
					// Unlike the other questions, true and false are not taken directly here and
					// go to the retry prompt.
					if (proxy.equalsIgnoreCase("Yes")
							|| proxy.equalsIgnoreCase("Y")) {
						proxy = "true";
					} else if (proxy.equalsIgnoreCase("No")
							|| proxy.equalsIgnoreCase("N")) {
						proxy = "false";
					} else {
						if (checkforValidInput().equalsIgnoreCase("true")) {
							proxy = "true";
						} else {
							proxy = "false";
						}
					}
					if (proxy.equalsIgnoreCase("true")) {
						System.out.print("Please enter the proxy"
								+ " IP/Name: ");
						proxyip = reader.readLine();
						System.out.print("Please enter the proxy port: ");
						proxyport = reader.readLine();
						// condition to check if proxy authentication is required
							System.out.print("Does the proxy require user"
									+ " authentication (Yes/No)? ");
							// The Yes/No answer only decides whether the username and password are
							// asked for.
							proxyAuth = reader.readLine();
							boolean bProxyAuth = false;
							if (proxyAuth.equalsIgnoreCase("Yes")
									|| proxyAuth.equalsIgnoreCase("Y")
									|| proxyAuth.equalsIgnoreCase("true")) {
								bProxyAuth = true;
							} else if (proxyAuth.equalsIgnoreCase("No")
									|| proxyAuth.equalsIgnoreCase("N")
									|| proxyAuth.equalsIgnoreCase("false")) {
								bProxyAuth = false;
							} else {
								if (checkforValidInput().equalsIgnoreCase("true")) {
									bProxyAuth = true;
								} else {
									bProxyAuth = false;
								}
							}
							if (bProxyAuth) {
								System.out.print("Please enter the proxy"
										+ " username: ");
								proxyuser = reader.readLine();
								System.out.print("Please enter the proxy"
										+ " password: ");
								proxypwd = reader.readLine();

							}
						if (proxyip != null && proxyport != null) {
							useProxy = true;
						}
						if (proxyuser != null && proxypwd != null) {
							isAuthenticationRequired = true;
						}
					}

					// The authenticator must be installed before the test connection so that a
					// proxy challenge can be answered.
					if (isAuthenticationRequired) {
						setProxyAuthenticator();
					}

					if (ssl.equalsIgnoreCase("Yes")
							|| ssl.equalsIgnoreCase("Y")
							|| ssl.equalsIgnoreCase("true")) {
						protocol = "https://";
						// enableSSL reads security, so that answer has to be settled above this
						// call.
						enableSSL();

					} else {
						protocol = "http://";
					}

					// checks whether the url is valid or not
					// proxy condition will be checked before testing the url
					System.out.println("Trying to connect to the eG Manager...");
					String managerUrl = protocol + strMgrIp + ":" + strMgrPort;
					// Settings are saved only when the test connection succeeds; on failure the
					// properties file is left as it was, although the nickname file was already
					// written.
					if (isValidURL(managerUrl)) {

						System.out.println("Connected to " + managerUrl);
						updateManagerDetails("false", "null", "null", strMgrIp,
								strMgrPort, ssl, security, proxy, proxyip,
								proxyport, proxyuser, proxypwd, protocol);
						System.out
								.println("The VM Agent has been successfully configured.");
						System.out.println("Stopping and starting the VM Agent now ");
						System.out.println("*****************************************");

					} else {
						System.out
								.println("**********************************************************");
						System.out.println("Connection failed for " + managerUrl);
						System.out.println("Possible Reasons are");
						System.out.println("1. Manager URL is not valid");
						System.out.println("2. Manager is not started");
						System.out.println("");
						System.out
								.println("**********************************************************");
						
						System.out.println("Stopping and starting the VM Agent now ");
						System.out.println("*****************************************");

					}

				}

			}

		} else {
			strNickName = args[0];
			if (strNickName != null)
				writeStringToFile(strNickName);
			// A flag other than Yes, Y, true, No, N or false is left unchanged and ends in the
			// invalid-flag branch below.
			remoteAgent = args[1];

			if (remoteAgent.equalsIgnoreCase("Yes")
					|| remoteAgent.equalsIgnoreCase("Y")
					|| remoteAgent.equalsIgnoreCase("true")) {
				remoteAgent = "true";
			} else if (remoteAgent.equalsIgnoreCase("No")
					|| remoteAgent.equalsIgnoreCase("N")
					|| remoteAgent.equalsIgnoreCase("false")) {
				remoteAgent = "false";
			}

			if (remoteAgent.equals("true")) {

				strRemoteIp = args[2];
				// The remote port is taken verbatim, with no default, and no connection test is
				// made.
				strRemotePort = args[3];
				updateManagerDetails("true", strRemoteIp, strRemotePort, "null",
						"null", ssl, security, proxy, proxyip, proxyport,
						proxyuser, proxypwd, protocol);
				System.out
						.println("The VM Agent has been successfully configured");
				System.out.println("Stopping and starting the VM Agent now ");
				System.out.println("*****************************************");
				
			} else if (remoteAgent.equals("false")) {
				// Manager mode needs all eleven arguments.
				if (!(args.length < 11)) {
					strMgrIp = args[2];
					strMgrPort = args[3];
					ssl = args[4];
					// needed by enableSSL to decide on certificate checking
					security = args[5];

					// The SSL argument is matched but not normalised, so text such as "Yes" is
					// stored as isSSL as given.
					if (ssl.equalsIgnoreCase("Yes")
							|| ssl.equalsIgnoreCase("Y")
							|| ssl.equalsIgnoreCase("true")) {
						protocol = "https://";
						enableSSL();
					} else {
						protocol = "http://";
					}
					proxy = args[6];
					proxyip = args[7];
					proxyport = args[8];
					proxyuser = args[9];
					proxypwd = args[10];
					// Only a yes-like flag is normalised and turns on the proxy; otherwise the raw
					// flag is stored and the connection is direct. The authenticator is installed
					// whenever the proxy is on.
					if (proxy.equalsIgnoreCase("Yes") || proxy.equalsIgnoreCase("Y")
							|| proxy.equalsIgnoreCase("true")) {
						proxy = "true";
						useProxy = true;
						setProxyAuthenticator();
					}

					// checks whther the url is valid or not
					System.out.println("Trying to connect to the eG Manager...");
					String managerUrl = protocol + strMgrIp + ":"
							+ strMgrPort;

					if (isValidURL(managerUrl)) {
						System.out.println("Connected to " + managerUrl);
						updateManagerDetails("false", "null", "null", strMgrIp,
								strMgrPort, ssl, security, proxy, proxyip,
								proxyport, proxyuser, proxypwd, protocol);
						System.out
								.println("The VM Agent has been successfully configured.");
						System.out.println("Stopping and starting the VM Agent now ");
						System.out.println("*****************************************");
						
					} else {
						System.out
								.println("**********************************************************");
						System.out.println("Connection failed for " + managerUrl);
						System.out.println("Possible Reasons are");
						System.out.println("1. Manager URL is not valid");
						System.out.println("2. Manager is not started");
						System.out.println("");
						System.out
								.println("**********************************************************");
					System.out.println("Stopping and starting the VM Agent now ");
					System.out.println("*****************************************");
					}
				} else {
					System.out
							.println("**********************************************************");
					System.out.println("Invalid inputs!!!");
					System.out.println("Manager details missing.");
					System.out.println("Please try again with correct inputs.");
					
					
					System.out
							.println("**********************************************************");

				}
			} else {
				System.out
						.println("**********************************************************");
				System.out.println("Invalid Remote Flag!!!");
				System.out.println("Please try again with correct inputs.");
				System.out
						.println("**********************************************************");
	
			}
		}

	}

	/**
	 * Update the details to eg_managersetup.ini file.
	 */

	public void updateManagerDetails(String remoteAgent, String strRemoteIp,
			String strRemotePort, String strMgrIp, String strMgrPort,
			String ssl, String security, String proxy, String proxyip,
			String proxyport, String proxyuser, String proxypwd,
			String protocol) throws IOException {

		// Always written; each later value is written only when it is non-empty, so a blank value
		// keeps whatever was stored before.
		mgrProps.setProperty("IsRemoteAgentConfigured", remoteAgent);

		if (strRemoteIp != null && strRemotePort.length() > 0) {
			mgrProps.setProperty("RemoteAgentIP", strRemoteIp);
			mgrProps.setProperty("RemoteAgentPort", strRemotePort);
		}
		if (strMgrPort != null && strMgrPort.length() > 0) {
			mgrProps.setProperty("ManagerIP", strMgrIp);
			mgrProps.setProperty("ManagerPort", strMgrPort);
		}
		if (ssl != null && ssl.length() > 0) {
			mgrProps.setProperty("isSSL", ssl);
		}

		if (security != null && security.length() > 0) {
			mgrProps.setProperty("HighSecurity", security);
		}
		if (proxy != null && proxy.length() > 0) {
			mgrProps.setProperty("ProxySet", proxy);
		}
		if (proxyip != null && proxyip.length() > 0) {
			mgrProps.setProperty("proxyHost", proxyip);
		}

		if (proxyport != null && proxyport.length() > 0) {
			mgrProps.setProperty("proxyPort", proxyport);
		}
		if (proxyuser != null && proxyuser.length() > 0) {
			mgrProps.setProperty("proxyUserName", proxyuser);
		}
		if (proxypwd != null && proxypwd.length() > 0) {
			// The stored password is the output of EgCrypt.encrypt; the field itself keeps the
			// typed text for the authenticator.
			mgrProps.setProperty("proxyPassword", EgCrypt.encrypt(proxypwd));
		}
		String url = "";
		mgrProps.setProperty("url", "null");
		if (protocol != null && protocol.length() > 0
				&& strMgrIp != null && strMgrIp.length() > 0
				&& strMgrPort != null && strMgrPort.length() > 0) {
			url = protocol + strMgrIp + ":" + strMgrPort + "/final/servlet";
			mgrProps.setProperty("url", url);
		}
		File f = new File(mgrfile);
		// Rewrites the whole file with the loaded and updated keys; the stream is closed in the
		// finally block even if store throws.
		FileOutputStream out = new FileOutputStream(f);
		try {
			mgrProps.store(out, "");
		} finally {
			out.close();
		}
	}

	/**
	 * validates the url.
	 */

	public boolean isValidURL(String urlstr) throws IOException {
		// Success means connect() returned without an exception; no request is sent and no
		// response code is read.
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlstr);
		   int proxyPortIn = 0;

			try{
		   if(proxyport != null){
		     // A blank or non-numeric port leaves proxyPortIn at 0.
		     proxyPortIn = Integer.parseInt(proxyport.trim());
		   }}catch(Exception e){}
			// Ten seconds for the connect only; no read timeout is set.
			int timeout = 10000;// Default connection timeout
			try {
				Proxy conproxy = null;
				if (useProxy) {
					// The proxy endpoint is built from proxyip and the parsed port.
					InetSocketAddress isa = new InetSocketAddress(proxyip, proxyPortIn);
					conproxy = new Proxy(Proxy.Type.HTTP, isa);
					conn = (HttpURLConnection) url.openConnection(conproxy);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setConnectTimeout(timeout);
				conn.connect();
				conn.disconnect();
				return true;
			} catch (UnknownHostException e) {
				System.out
						.println("------------------- Not Valid URL -------------------");
				return false;
			} catch (ConnectException ce) {
				System.out
						.println("------------------- Connection is timed out ------------------");
				return false;
			} catch (SocketTimeoutException se) {
				System.out
						.println("------------------Connection is timed out -------------------");
				return false;
			} catch (Exception e) {
				System.out
						.println("------------------Invalid Details-------------------");
				return false;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Loops until the answer is Yes, Y, No or N, in any case, and returns "true" or "false"; it
	 * creates the reader when the argument path never did.
	 */
	public String checkforValidInput() throws IOException {
		while (true) {
			if (reader == null)
				reader = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("Invalid input. Please enter only (Yes/No)");
			proxyAuth = reader.readLine();
			if (proxyAuth.equalsIgnoreCase("Yes")
					|| proxyAuth.equalsIgnoreCase("Y")) {
				return "true";
			} else if (proxyAuth.equalsIgnoreCase("No")
					|| proxyAuth.equalsIgnoreCase("N")) {
				return "false";
			}
		}
	}

	/**
	 * Function creates a empty nick name file, if it doesn't exist
	 * previously. And writes the nick name into it.
	 * 
	 * @param nickName
	 */
	private void writeStringToFile(String nickName) {
		DataOutputStream dos = null;

		try {
			dos = new DataOutputStream(new FileOutputStream(vmAgentNickFile));
			dos.writeBytes(nickName);
			dos.flush();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception exec) {
			}
		}
	}

	/**
	 * Supplies the proxy credentials when the proxy asks for them
	 */
	private void setProxyAuthenticator() {
		// Authenticator.setDefault applies to the whole JVM; the credentials are read from the
		// fields each time they are requested, so later changes to them are seen.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(proxyuser, proxypwd.toCharArray());
			}
		});
	}

	/**
	 * After calling EgVmagentSSL, and only when security is false or no, installs
	 * MyX509TrustManager and MyHostnameVerifier as the defaults for every later
	 * HttpsURLConnection, including the test in isValidURL. Exceptions are printed, not rethrown.
	 */
	public void enableSSL() {
		try {

			EgVmagentSSL.getInstance();
			EgVmagentSSL.enableSSL();
			if (security.equalsIgnoreCase("false") || security.equalsIgnoreCase("no")) {
				try {
					TrustManager[] trustAllCerts = new TrustManager[] { new MyX509TrustManager() };

					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(null, trustAllCerts, new SecureRandom());
					HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());


					HostnameVerifier v = new MyHostnameVerifier();
					HttpsURLConnection.setDefaultHostnameVerifier(v);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
