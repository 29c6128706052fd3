/*
 * Starts a VM agent process. It reads -HomeDir and -ServerPort arguments, writes host identity and
 * settings to a properties file, then scans the process list for desktop and Citrix markers. If a
 * manager setup file exists, it starts a remote-agent checker and a push helper thread (PUSH
 * mode). Otherwise it binds a server socket and gives each accepted connection to a bounded pool
 * of worker threads (PULL mode). It then fills a shared table with local and ISP hop addresses
 * from traceroute or tracepath, plus a gateway address on IGEL devices. All state passes through
 * static fields, so setPsOutput must run before setDesktopFeatures.
 */
import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class EgInsideViewServer {

	/**
	 * Maximum size of threads; once reached, createServerSocket waits for a finished or dead
	 * worker and reuses its slot instead of adding one.
	 */
	static int workers = 5;
	/**
	 * Pool of EgInsideViewWorker instances, read and changed only by the accept loop in
	 * createServerSocket.
	 */
	static ArrayList threads = new ArrayList();
	static int timeout = 0;
	/**
	 * Guards the IGEL check and hop-address discovery in main; main clears it once they have run.
	 */
	private static boolean isFirstTime = true;
	/**
	 * True only when lib/eg_managersetup.ini exists under the install directory and the
	 * remote-agent checker started without throwing; it selects PUSH over PULL.
	 */
	private static boolean isToPushData = false;
	/**
	 * Lines of ps -aef output captured by setPsOutput and scanned by setDesktopFeatures; it is an
	 * empty list when the capture returned too little.
	 */
	private static ArrayList psInfoList = new ArrayList();
	public static boolean isDesktopExperienceEnabled = false;
	public static String brokeredBy = "Unknown";
	public static boolean desktopExperienceCheck = false;
	public static long desktopExperienceLastCheckTime = System.currentTimeMillis();
	public static boolean isServerSocketOpen = false;
	private static String InstallDir = "";
	/**
	 * Default port, also restored when the -ServerPort value is not an integer, e.g. "-ServerPort
	 * abc" leaves 60001.
	 */
	private static int serverPort = 60001;
	/**
	 * Holds "Local" and "ISP" hop addresses, plus "UMS" on IGEL devices. Hashtable rejects null
	 * values, so the parsers store a single space when no address was found.
	 */
	public static Hashtable ipAddressListForClientMet = new Hashtable();
	public static ArrayList connectDevices = new ArrayList();
	public static boolean isIGEL = false;
	/**
	 * Set to InstallDir/logs/error_log only when -HomeDir is given.
	 */
	private static String errorLogLoc = "";


	public static void main(String[] args) throws Exception {
		String dt = new Date().toString();
		String InstallDirProp;
		// Arguments are read as key/value pairs, stepping by two; pairs with other keys are
		// skipped along with their value.
		for( int i = 0; i < args.length; i += 2 ) {
			String key = args[i]; 
			if ( key.equalsIgnoreCase( "-HomeDir" ) ) {  
				InstallDir = args[i+1];
				EgInstallInfo.setInstallDir(InstallDir);
				errorLogLoc = InstallDir + "/logs/error_log";
			} else if ( key.equalsIgnoreCase( "-ServerPort" ) ) {
				String port = args[i+1];
				try {
					serverPort = Integer.parseInt(port);
				} catch (Exception e) {
					serverPort = 60001;
				}
			}
		}
		InetAddress localHost = null;
		String hostnameLocal = "";
		String fqdnLocal = "";
		String ipAddressesLocal = "";
		try {
			localHost = InetAddress.getLocalHost();
			hostnameLocal = localHost.getHostName(); 
			// Falls back to the COMPUTERNAME and then the HOSTNAME environment variable when the
			// resolver gives no host name.
			if ( (hostnameLocal == null) || (hostnameLocal.trim().length() == 0) ){
				hostnameLocal = System.getenv("COMPUTERNAME");
				if ( (hostnameLocal == null) || (hostnameLocal.trim().length() == 0) ){
					hostnameLocal = System.getenv("HOSTNAME");
				}
			}
			fqdnLocal = localHost.getCanonicalHostName(); 
			ipAddressesLocal = "";
			if ( hostnameLocal != null ){
				// Resolves every address of the host name, skips loopback and wildcard addresses,
				// and joins the rest with commas; two usable addresses A and B give "A,B".
				InetAddress[] allLocalHost = InetAddress.getAllByName(hostnameLocal);
				if ( allLocalHost != null ){
					for ( InetAddress anAllLocalHost : allLocalHost ){
						if ( (anAllLocalHost == null) || 
							 (anAllLocalHost.isLoopbackAddress()) || 
							 anAllLocalHost.isAnyLocalAddress() ){
							continue;
						}
						String thisAddress = anAllLocalHost.getHostAddress();
						if ( (thisAddress == null) || (thisAddress.trim().length() == 0) ){
							continue;
						}
						if ( ipAddressesLocal.trim().length() == 0 ){
							ipAddressesLocal = thisAddress;
						} else {
							ipAddressesLocal = ipAddressesLocal + "," + thisAddress;
						}
					}
				}
			}
			// Empty values become "-" so the properties file and banner never show a blank field.
			if ( (hostnameLocal == null) || (hostnameLocal.trim().length() == 0) ){
				hostnameLocal = "-";
			}
			if ( (fqdnLocal == null) || (fqdnLocal.trim().length() == 0) ){
				fqdnLocal = "-";
			}
			if ( (ipAddressesLocal == null) || (ipAddressesLocal.trim().length() == 0) ){
				ipAddressesLocal = "-";
			}
			// The settings file is rewritten on each start. An IOException earlier in this block,
			// such as a failed local host lookup, skips the write and leaves later values at their
			// defaults.
			Properties InstallDirProps = new Properties();
			InstallDirProps.setProperty("InstallDirectory",InstallDir);
			InstallDirProps.setProperty( "ServerPort", serverPort + "" );
			InstallDirProps.setProperty( "eGVmAgentVersion", EgInstallInfo.version);
			InstallDirProps.setProperty( "JREVersion", System.getProperty("java.version"));
			InstallDirProps.setProperty( "Hostname", hostnameLocal );
			InstallDirProps.setProperty( "FQDN", fqdnLocal );
			InstallDirProps.setProperty( "IPAddresses", ipAddressesLocal );
			InstallDirProp=InstallDir+"/lib/egvmagent_settings.properties";
			File InstallDirPropsFile = new File(InstallDirProp);
			FileOutputStream InstallDirPropsStream = new FileOutputStream(InstallDirPropsFile);
			String InstallDirPropsTitle = "eGVmAgent Settings";
			// The finally block closes the stream even when store fails; the outer catch then only
			// prints the trace.
			try {
				InstallDirProps.store(InstallDirPropsStream, InstallDirPropsTitle);
			} finally {
				InstallDirPropsStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// psInfoList must be filled before setDesktopFeatures reads it; otherwise the scan sees an
		// empty list and leaves brokeredBy as "Unknown".
		setPsOutput();
		setDesktopFeatures();
		// The presence of eg_managersetup.ini selects PUSH mode. If starting the checker throws,
		// isToPushData keeps its false initial value and the agent runs in PULL mode.
		String localPath = InstallDir + "/lib/eg_managersetup.ini";
		try {
			if(new File(localPath).exists()){
				startToGetRemoteAgentInfo(InstallDir);	
				isToPushData = true;
			}else{
				isToPushData = false;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		String mode = "PULL";
		if ( isToPushData ){
			mode = "PUSH";
		}
		System.out.println("**************************** VMAGENT BASIC INFORMATION ************************************");
		System.out.println("eGVmAgent Started at     : " + dt);
		System.out.println("Home Directory           : " + InstallDir);
		System.out.println("Server Port              : " + serverPort);
		System.out.println("Version                  : " + EgInstallInfo.version);
		System.out.println("JREVersion               : " + System.getProperty("java.version"));
		System.out.println("Hostname                 : " + hostnameLocal);
		System.out.println("FQDN                     : " + fqdnLocal);
		System.out.println("IPAddresses              : " + ipAddressesLocal);
		System.out.println("DesktopExperienceEnabled : " + isDesktopExperienceEnabled);
		System.out.println("Brokered By              : " + brokeredBy);
		System.out.println("Model                    : " + mode);
		// In PUSH mode the closing banner line is held back until the IGEL and client-metric lines
		// are appended at the end of main.
		if ( isToPushData == false ){
			System.out.println("*******************************************************************************************");
		}
		writeToErrorLog("","","**************************** VMAGENT BASIC INFORMATION **********************************");
		writeToErrorLog("","","eGVmAgent Started at     : " + dt);
		writeToErrorLog("","","Home Directory           : " + InstallDir);
		writeToErrorLog("","","Server Port              : " + serverPort);
		writeToErrorLog("","","Version                  : " + EgInstallInfo.version);
		writeToErrorLog("","","JREVersion               : " + System.getProperty("java.version"));
		writeToErrorLog("","","Hostname                 : " + hostnameLocal);
		writeToErrorLog("","","FQDN                     : " + fqdnLocal);
		writeToErrorLog("","","IPAddresses              : " + ipAddressesLocal);
		writeToErrorLog("","","DesktopExperienceEnabled : " + isDesktopExperienceEnabled);
		writeToErrorLog("","","Brokered By              : " + brokeredBy);
		writeToErrorLog("","","Model                    : " + mode);
		if ( isToPushData == false ){
			writeToErrorLog("","","*****************************************************************************************");
		}
		startEgInsideView( InstallDir );
		// createServerSocket loops on accept forever and returns only on an exception. In PULL
		// mode the steps below therefore run only after binding or accepting fails.
		if ( (isToPushData == false) && (isServerSocketOpen == false) ){
			createServerSocket();
		}
		if ( isFirstTime == true ) {
			checkIGEL();
			if( isIGEL ) {
				// On IGEL devices the trimmed gateway address is stored under "UMS"; an empty
				// result adds no entry.
				String gatewayip = getGateWayIpFromCmd();
				if ( gatewayip != null && gatewayip.trim().length() > 0 ) {
					gatewayip = gatewayip.trim();
					String type = "UMS";
					ipAddressListForClientMet.put(type, gatewayip);
				}
			}
			callForVmgClientMetTest();
			isFirstTime = false;
		}
		if ( isToPushData ){
			System.out.println("isIGEL                   : " + isIGEL);
			System.out.println("IPAddress Client Metrics : " + ipAddressListForClientMet);
			System.out.println("*******************************************************************************************");
			writeToErrorLog("","","isIGEL                   : " + isIGEL);
			writeToErrorLog("","","IPAddress Client Metrics : " + ipAddressListForClientMet);
			writeToErrorLog("","","*****************************************************************************************");
		}
	}	

	/**
	 * Sets isIGEL and stops at the first ps -aef line that contains either IGEL daemon path,
	 * matched case-insensitively. Exceptions are printed and leave isIGEL unchanged.
	 */
	private static void checkIGEL() {
		try{
			String cmdVal="ps -aef";
			ArrayList igel_outList  = getOutput(cmdVal);
			System.err.println("[EgInsideViewServer] checkIGEL cmnd=>"+cmdVal+" and the igel_outList =>"+igel_outList);
			if (igel_outList != null  ) { 
				int igelSiz=igel_outList.size();
				for (int i=0;i<igelSiz; i++) {
					String igelOut=(String)igel_outList.get(i);
					if (igelOut!=null) {
						String igelOutLower=igelOut.toLowerCase();
						if ( igelOutLower.indexOf("/bin/igel_drm_daemon")>0 || igelOutLower.indexOf("/sbin/igelrm_agent")>0 ) {
							isIGEL=true;
							break;
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Uses traceroute when /usr/bin/traceroute exists, otherwise tracepath. Both run numerically
	 * with at most 5 hops toward the InternetIP system property or its built-in default. Non-empty
	 * output is parsed into the "Local" and "ISP" entries.
	 */
	private static void callForVmgClientMetTest() {
		String traceRouteCmd="";
		try{
			ArrayList traceRouteOut=new ArrayList();
			boolean isTraceRoute=setTraceRouteFlag();
			System.err.println("[EgInsideViewServer] callForVmgClientMetTest traceroute =>"+isTraceRoute);
			if ( isTraceRoute ) {
				traceRouteCmd="/usr/bin/traceroute -m 5 -n " + System.getProperty("InternetIP", "8.8.8.8");
				traceRouteOut=getOutput(traceRouteCmd);
				System.err.println("[EgInsideViewServer] callForVmgClientMetTest cmd 111=>"+traceRouteCmd+" and the output =>"+traceRouteOut);
				if (traceRouteOut!=null && traceRouteOut.size()!=0) {
					getIpFromTracerouteCmd(traceRouteOut);
				}
			}  else {
				traceRouteCmd="/usr/bin/tracepath -m 5 -n " + System.getProperty("InternetIP", "8.8.8.8");
				traceRouteOut=getOutput(traceRouteCmd);
				System.err.println("[EgInsideViewServer] callForVmgClientMetTest cmd =>"+traceRouteCmd+" and the output =>"+traceRouteOut);
				if (traceRouteOut!=null && traceRouteOut.size()!=0) {
					getIpFromTracepathCmd(traceRouteOut);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void getIpFromTracerouteCmd(ArrayList traceroute_outList) {
		try{
			String localIp=" ";
			String ispIp=" ";
			int siz1=traceroute_outList.size();
			StringTokenizer st = null;
			for (int j=0;j<siz1; j++) {
				String traceOut=(String)traceroute_outList.get(j);
				if (traceOut!=null && traceOut.trim().length()!= 0 ) {
					traceOut=traceOut.trim();
					if ( traceOut.indexOf("traceroute")<0 ) {
						st = new StringTokenizer(traceOut);
						if (st.countTokens()>=8) {
							st.nextToken();
							String ip=st.nextToken();
							st.nextToken();
							st.nextToken();
							st.nextToken();
							st.nextToken();
							st.nextToken();
							st.nextToken();
							// first hop is the local gateway, the first public hop is the ISP
							if (traceOut.startsWith("1")) {
								localIp=ip.trim();
							} else {
								// A token that is not a literal address makes getByName resolve or
								// throw. The throw jumps to the catch before both puts, leaving
								// the table unchanged.
								InetAddress inetAdd=InetAddress.getByName(ip.trim());
								boolean flag = inetAdd.isSiteLocalAddress();
								if ( !flag ){
									ispIp=ip.trim();
									break;
								}
							}
						}
					}
				}
			}
			if (localIp==null || localIp.trim().length()==0)
				localIp=" ";
			if (ispIp==null || ispIp.trim().length()==0)
				ispIp=" ";
			ipAddressListForClientMet.put("Local",localIp);
			ipAddressListForClientMet.put("ISP",ispIp);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void getIpFromTracepathCmd(ArrayList tracepath_outList) {
		try{
			String localIp=" ";
			String ispIp=" ";
			int siz1=tracepath_outList.size();
			StringTokenizer st = null;
			for (int j=0;j<siz1; j++) {
				String traceOut=(String)tracepath_outList.get(j);
				if (traceOut!=null && traceOut.trim().length()!= 0 ) {
					traceOut=traceOut.trim();
					if ( traceOut.indexOf("LOCALHOST")<0 && traceOut.indexOf("pmtu")<0
							&& traceOut.indexOf("no reply")<0 ) {
						st = new StringTokenizer(traceOut);
						if (st.countTokens()>=3) {
							st.nextToken();
							String ip=st.nextToken();
							if (traceOut.startsWith("1")) {
								localIp=ip.trim();
							} else {
								InetAddress inetAdd=InetAddress.getByName(ip.trim());
								boolean flag = inetAdd.isSiteLocalAddress();
								if ( !flag ){
									ispIp=ip.trim();
									break;
								}
							}
						}
					}
				}
			}
			if (localIp==null || localIp.trim().length()==0)
				localIp=" ";
			if (ispIp==null || ispIp.trim().length()==0)
				ispIp=" ";
			ipAddressListForClientMet.put("Local",localIp);
			ipAddressListForClientMet.put("ISP",ispIp);
		}catch(Exception e){}
	}


	/**
	 * Returns the value from the first get_icg_info line that contains ICG_SERVER_ADDRESS and has
	 * '=' after its first character. It returns "" when no line matches or an exception occurs.
	 */
	public static String getGateWayIpFromCmd() { 
		String gateWayip="";
		try{
			String cmdVal="get_icg_info";
			ArrayList igel_outList  = getOutput(cmdVal);
			System.err.println("[EgInsideViewServer] igel cloud gatway cmd ->"+cmdVal+" and the output =>"+igel_outList);
			if (igel_outList != null && igel_outList.size() != 0) { 
				int igelSiz=igel_outList.size();
				for (int i=0;i<igelSiz; i++) {
					String igelOut=(String)igel_outList.get(i);
					if (igelOut!=null && igelOut.trim().length()!= 0 ) {
						igelOut=igelOut.trim();
						if ( igelOut.indexOf("ICG_SERVER_ADDRESS")>=0 ) {
							// For ICG_SERVER_ADDRESS="abc" x, '=' is at 18, so the value starts at
							// 20 and ends before index 23, the quote before the space, giving abc.
							int equal=igelOut.indexOf("=");
							if (equal>0) {
								// value sits between the quote after '=' and the quote before the first space
								igelOut=igelOut.substring((equal+2),(igelOut.indexOf(" ")-1));
								gateWayip=igelOut;
								break;
							}
						}
					}
				}	
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return gateWayip;
	}

	/**
	 * Treats element 0 of the getExecOutputLines result as the list of output lines. It returns an
	 * empty list when that call yields nothing or throws before the assignment.
	 */
	public static ArrayList getOutput(String cmd) { 
		ArrayList result=new ArrayList();
		try{ 
			EgUtilities egUtil=EgUtilities.createInstance();
			ArrayList outputArr = egUtil.getExecOutputLines(cmd);
			if ( (outputArr == null || outputArr.size() == 0)){
				return result;
			}
			result=(ArrayList)outputArr.get(0);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks only that the file exists; tracepath is assumed present when it does not.
	 */
	private static boolean setTraceRouteFlag() {
		boolean isTraceRouteExist=false;
		try{
			File deviceFile=new File("/usr/bin/traceroute");
			if ( deviceFile.exists() )
				isTraceRouteExist=true;
		}catch(Exception e){ 
			e.printStackTrace();
		}
		System.err.println("[EgInsideViewServer] isTraceRouteExist ==>"+isTraceRouteExist);
		return isTraceRouteExist;
	}

	/**
	 * Unlike getOutput, the result must have at least two elements before element 0 is taken as
	 * the ps lines. Anything shorter leaves an empty list. Exceptions here are not caught and
	 * propagate to main.
	 */
	public static void setPsOutput() {
		String psCmd = "ps -aef";
		EgUtilities egUtil=EgUtilities.createInstance();
		ArrayList psOutput=egUtil.getExecOutputLines(psCmd);
		if (psOutput !=null && psOutput.size() >= 2 ) {
			psInfoList=(ArrayList)psOutput.get(0);
		} else {
			psInfoList=new ArrayList();
		}
	}

	/**
	 * Resets brokeredBy and isDesktopExperienceEnabled, then checks each lower-cased line. A line
	 * containing "gnome-" anywhere enables desktop experience. Only lines without that match are
	 * checked for the Citrix VDA path. desktopExperienceCheck is set here but never cleared.
	 */
	public static void setDesktopFeatures() {
		try {
			brokeredBy = "Unknown";
			isDesktopExperienceEnabled = false;
			String tempLine;
			int countLine = psInfoList.size();
			for ( int k = 0; k < countLine; k++ ){
				tempLine = (String)psInfoList.get(k);
				if ( (tempLine == null) || (tempLine.trim().length() == 0) ){
					continue;
				}
				tempLine = tempLine.trim().toLowerCase();
				if ( tempLine.indexOf("/usr/bin/gnome-shell") >= 0 || tempLine.indexOf("gnome-") >= 0 ) {
					isDesktopExperienceEnabled = true;
					desktopExperienceCheck = true;
				} else if ( tempLine.indexOf("/opt/citrix/vda/sbin/ctxvda") >= 0 || tempLine.indexOf("/citrix/vda/sbin/ctxvda") >= 0 ) {
					brokeredBy = "Citrix";
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the push helper only in PUSH mode; in PULL mode this does nothing.
	 */
	public static void startEgInsideView( String InstallDir) {
		if (isToPushData){
			EgInsideViewPushHelper egInsideViewPushHelper = new EgInsideViewPushHelper(InstallDir);
			egInsideViewPushHelper.start();
		}
	}

	/**
	 * Starts the remote-agent checker thread; main sets isToPushData only after this returns.
	 */
	public static void startToGetRemoteAgentInfo( String InstallDir){
		EgCheckRemoteAgent egCheckRemoteAgent = new EgCheckRemoteAgent(InstallDir);
		egCheckRemoteAgent.start();
	}

	/**
	 * Binds serverPort and sets isServerSocketOpen only after the bind succeeds. Each accepted
	 * socket goes to a new worker, appended while the pool has fewer than workers entries. Any
	 * exception from binding or accepting ends the loop and returns.
	 */
	public static void createServerSocket() {
		ServerSocket serverSocket=null;
		try {
			serverSocket = new ServerSocket(serverPort);
			isServerSocketOpen = true;
			while(true) {
				boolean foundThread=false;
				Socket socket = serverSocket.accept();
				EgInsideViewWorker ws = null;
				System.out.println("Thread Size "+threads.size());
				int t_size = threads.size();
				if (t_size < workers) {
					foundThread = true;
					ws = new EgInsideViewWorker(InstallDir,socket); 
					threads.add(ws);
				} 
				// pool is full: wait for a finished worker slot to reuse, then prune finished workers
				while (!foundThread) {
					System.out.println("Thread Size "+threads.size());
					// Reuses the first slot whose worker is done or no longer alive; if none is
					// free, the outer loop sleeps 250 ms and checks again.
					for (int i=0; i<t_size; i++) {
						ws = (EgInsideViewWorker)threads.get(i);
						System.out.println("WS done is "+ws.done+" for "+i);
						if (!ws.done) {
							System.out.println("Command is "+ws.cmd);
						}
						if(ws==null || ws.done || !ws.isAlive()){
							ws = new EgInsideViewWorker(InstallDir,socket);
							threads.set(i,ws);
							foundThread=true;
							break;
						}
					}
					// After a slot is reused, every done or dead worker is removed, so the pool
					// can shrink and later connections append fresh workers.
					if (foundThread) {
						t_size = threads.size();
						for (int i=0; i<t_size; i++) {
							ws = (EgInsideViewWorker)threads.get(i);
							System.out.println("WS done is "+ws.done+" for "+i);
							if (!ws.done) {
								System.out.println("WS still working on command  "+ws.cmd);
							}
							if(ws==null || ws.done || !ws.isAlive()){
								// Removing an entry shifts the later ones down, so i and t_size
								// are reduced to recheck the same index and stay within bounds.
								threads.remove(i);
								i--;
								t_size--;
							}
						}
						break;
					}
					try {
						Thread.sleep(250);
					} catch (Exception ignore) {}
				}
			}
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Synchronized so that concurrent callers neither interleave lines nor race the size check and
	 * rename. A log file of 1,000,000 bytes or more is passed to fileRename with a ".1" suffix
	 * before the append. Each line is the date, a space, threadId, a space, then reqAddressStr and
	 * msg with no separator, so main's calls with empty ids give the date, two spaces and the
	 * message. If the file cannot be opened, only stderr is told.
	 */
	public static synchronized void writeToErrorLog( String threadId, String reqAddressStr, String msg ){       
		PrintWriter pw = null;
		String toAddressStr = "";
		
		File errFile = new File(errorLogLoc);
		if ( errFile.exists() == true ){
			if ( errFile.length() >= 1000000L  ){
				EgManagerObject.fileRename( errorLogLoc, errorLogLoc+".1" );
			}
		}
		try {
			pw = new PrintWriter(new FileWriter( errorLogLoc, true));
			pw.println(new String( (new Date()) + " " + threadId + " " + reqAddressStr + msg ));
			
		} catch (Exception e) {
			System.err.println( "writeToErrorLog: Cannot open log file " );
		} finally {
			try {
				if ( pw != null ){
					pw.close();
				}
			}catch (Exception ee){}
		}
	} 
}
