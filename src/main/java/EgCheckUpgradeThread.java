/*
 * Runs one scheduled pass of a VM agent's self-upgrade and info-upload routine, keeping its
 * schedule state in an ini file under the install directory. checkUpgrade reads that file,
 * advances a counter and, when the counter reaches a randomly chosen slot, calls startUpgrade.
 * startUpgrade applies SSL and proxy settings and asks the manager servlet for a package through
 * connectAndDownloadUpgradePack. A downloaded package goes to EgVmAgentPackageInstaller. The
 * fields urlString, proxyHost, proxyPort, packageName, packageID and filePath are filled during
 * one step and read by a later one, so these calls must run in this order.
 */
import com.eg.ConnectionThread;
import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class EgCheckUpgradeThread {

	public static boolean upgradeThreadStarted = false;
	public static EgCheckUpgradeThread thread=null;
	public String installDir = "";
	public  String errorLogLoc = "";      // location of error_log file
	public  String egAgentAutoUpgradeOut = "";
	public  String strManagerIniLoc ="";
	public String urlString = "";
	public String packageName = "";
	public String packageID = "";
	public String filePath = "";
	private boolean isAuthenticationRequired = false;
	private String proxyUserName = null;
	private String proxyPassword = null;
	private String proxyHost = null;
	private String proxyPort = null;
	private String sslFlag = null;
	private boolean highSecurity=false;
	/**
	 * Length of one schedule cycle: the upgrade slot is drawn from 1 to this value, and the
	 * counter wraps to 0 once it passes it.
	 */
	private int targetCounter=288;
	/**
	 * Written back as VMAgentInfoUploaded: the result of the last upload, or true when no upload
	 * was due this run.
	 */
	private boolean vmAgentInfoUploadStatus = false;
	private boolean isCloudVM = false;
	/**
	 * 2*24*60*60*1000 = 172,800,000 ms, which still fits in int arithmetic before widening to
	 * long.
	 */
	private long vmDetailsreuploadPeriod = 2 * 24 * 60 * 60 * 1000; // once in two days


	/**
	 * Derives every log and ini path from installDir. Without eg_manager.ini, the agent falls back
	 * to eg_managersetup.ini and treats itself as a cloud VM.
	 */
	public EgCheckUpgradeThread(String installDir){
		this.installDir = installDir;
		errorLogLoc = installDir+"/logs/error_log";
		egAgentAutoUpgradeOut = installDir + "/logs/VmAutoUpgradelog.log";
		strManagerIniLoc = installDir + "/lib/eg_manager.ini";
		// without eg_manager.ini the agent runs as a cloud VM agent
		if(!(new File(strManagerIniLoc).exists())){
			strManagerIniLoc = installDir + "/lib/eg_managersetup.ini";
			isCloudVM = true;
		}
	}

	public void checkUpgrade(){
		String StartUpgradeProcessTimeTxt = "";
		String UpgradeCounterTxt = "";
		boolean uploaded = false;
		long uploadedTime = 0;
		String uploadedTimeTxt="";

		if (System.getProperty("java.version").compareTo("15") > 0)
			System.setProperty("https.protocols", "SSLv3,TLSv1,TLSv1.1,TLSv1.2,TLSv1.3");
		else
			System.setProperty("https.protocols", "SSLv3,TLSv1,TLSv1.1,TLSv1.2");

			// A missing or empty ini, or a url of null or "NULL", ends the pass before anything is
			// counted or written.
			Properties properties = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
			if(properties == null || properties.size()==0){
				return;
			}

			String managerviamgrtemp = properties.getProperty("url");
			if(managerviamgrtemp == null || managerviamgrtemp.equalsIgnoreCase("NULL")){
				return;
			}

			StartUpgradeProcessTimeTxt = properties.getProperty("StartUpgradeProcessAt");
			UpgradeCounterTxt = properties.getProperty("UpgradeCounter");
			uploadedTimeTxt = properties.getProperty("VMAgentInfoUploadedTime");


			// If StartUpgradeProcessAt is missing, a new random slot is stored, but this run still
			// compares against 1. If the text fails to parse, the comparison also uses 1, and the
			// same text is written back unchanged.
			int StartUpgradeProcessTime = 1;
			String StartUpgradeProcessTimeStrValue = "0";
			if(StartUpgradeProcessTimeTxt != null && StartUpgradeProcessTimeTxt.length()>0){
				StartUpgradeProcessTimeStrValue = StartUpgradeProcessTimeTxt;
				try{
					StartUpgradeProcessTime = Integer.parseInt(StartUpgradeProcessTimeTxt);
				}catch(Exception e){}
			}else{
				Random random = new Random();
				StartUpgradeProcessTimeStrValue = "" + (random.nextInt(targetCounter) + 1);
			}

			int counterValue = 0;
			if(UpgradeCounterTxt != null && UpgradeCounterTxt.length()>0){
				try{
					counterValue = Integer.parseInt(UpgradeCounterTxt);
				}catch(Exception e){}
			}

			// One increment per call. Example: stored counter 41 and StartUpgradeProcessAt 42 give
			// counterValue 42, which triggers the upgrade.
			counterValue++;

			// Here the flag means "an upload is due". It is set when the previous upload is
			// unrecorded or recorded as false/no; otherwise the elapsed-time check below may still
			// set it.
			String uploadedtxt = properties.getProperty("VMAgentInfoUploaded");
			if(uploadedtxt==null || uploadedtxt.equalsIgnoreCase("FALSE")|| uploadedtxt.equalsIgnoreCase("NO")){
				uploaded= true;
			}else{
				uploaded =false;
			}

			// After an upgrade attempt, a fresh slot from 1 to 288 is drawn for the next cycle. A
			// return of 1 means a package was downloaded, and that forces an info upload.
			if(StartUpgradeProcessTime==counterValue){
				int upgradereturn=startUpgrade();
				Random random = new Random();
				StartUpgradeProcessTimeStrValue = new Integer(random.nextInt(targetCounter) + 1).toString();
				// Clearing the snapshot makes the code below reload the ini. Storing the copy read
				// before startUpgrade would otherwise overwrite anything written to the file
				// during the upgrade.
				properties = null;
				if(upgradereturn==1){
					uploaded=true;
				}
			}

			// A missing or unparsable upload time leaves uploadedTime at 0, so now - 0 exceeds the
			// two-day period and an upload becomes due.
			if(!uploaded){
				long now = System.currentTimeMillis();
				try
				{
					if(uploadedTimeTxt != null && uploadedTimeTxt.length()> 0)
						uploadedTime = Long.parseLong(uploadedTimeTxt);
				} catch (Exception ex)
				{
				}
				if((now - uploadedTime) >= vmDetailsreuploadPeriod)
				{
					uploaded = true;
				}
			}

			if(uploaded){
				EgUploadVMAgentInfo uplogObj = new EgUploadVMAgentInfo(strManagerIniLoc);
				vmAgentInfoUploadStatus = uplogObj.upload();
				uploadedTime = System.currentTimeMillis();
			}else{
				vmAgentInfoUploadStatus = true;
			}


			// The counter stays between 0 and 288 when stored. Example: stored 288 becomes 289,
			// matches no slot, and is saved as 0.
			if(counterValue>targetCounter){
				counterValue=0;
			}

			if(properties == null){
				properties = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
			}

			// Cloud VM names are filled in only when blank. An empty nick file yields "", and a
			// failed host lookup stores an empty VMDisplayName.
			if(isCloudVM)
			{
				String vsHostName = properties.getProperty("VirtualServerHostname");
				if (vsHostName == null || vsHostName.length() == 0)
				{
					vsHostName = readNickNameFromFile();
					if (vsHostName != null)
						properties.setProperty("VirtualServerHostname", vsHostName);
				}
				
				String VMDisplayName = properties.getProperty("VMDisplayName");
				if (VMDisplayName == null || VMDisplayName.length() == 0)
				{
					VMDisplayName = getHostName();
					properties.setProperty("VMDisplayName", VMDisplayName);
				}
			}
			
			properties.setProperty("UpgradeCounter",counterValue+"");
			properties.setProperty("StartUpgradeProcessAt",StartUpgradeProcessTimeStrValue);
			
			properties.setProperty("VMAgentInfoUploaded", vmAgentInfoUploadStatus + "");
			// The time is written only after an upload or when it came from the ini. A run that
			// never uploaded keeps the key absent rather than writing 0.
			if (uploadedTime > 0)
			properties.setProperty("VMAgentInfoUploadedTime", uploadedTime + "");
			
			EgManagerObject.storeEgManagerIniFile(properties,strManagerIniLoc);
	}

	/**
	 * Returns 1 whenever a package was downloaded, even if installation then fails; that failure
	 * is only logged. Returns 0 when the ini is empty or nothing was downloaded. The flags and
	 * proxy fields set here are the ones getConnection and enableSSL read.
	 */
	public int startUpgrade(){

		int upgradedDone = 0;

		Properties properties = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);

		if(properties != null && properties.size()>0){
			urlString = properties.getProperty("url");
			String isAutText = properties.getProperty("IsAuthenticationRequired");
			if((isAutText != null) &&(isAutText.equalsIgnoreCase("true"))){
				isAuthenticationRequired = true;
			}else{
				isAuthenticationRequired = false;
			}

			String hsText = properties.getProperty("HighSecurity");
			if((hsText != null) &&(hsText.equalsIgnoreCase("true"))){
				this.highSecurity = true;
			}else{
				this.highSecurity = false;
			}

			sslFlag = properties.getProperty("isSSL");

			// Must run after highSecurity and sslFlag are assigned above, because enableSSL reads
			// both.
			enableSSL();

			String isProxySet = properties.getProperty("ProxySet");
			if((isProxySet != null) &&(isProxySet.equalsIgnoreCase("true"))){

				proxyHost = properties.getProperty("proxyHost");
				proxyPort = properties.getProperty("proxyPort");

				// System proxy properties are set only for a real host and port. The proxyHost
				// field itself is kept as read, and getConnection uses it.
				if((proxyHost != null && proxyPort != null) && (!proxyHost.equalsIgnoreCase("none") && (!proxyHost.equalsIgnoreCase("null"))) && (!proxyPort.equalsIgnoreCase("null") && (!proxyPort.equalsIgnoreCase("none")))){
					setProxy(proxyHost,proxyPort);
				}

				if(isAuthenticationRequired){

					proxyUserName = properties.getProperty("proxyUserName");
					proxyPassword = properties.getProperty("proxyPassword");

					if((proxyUserName != null &&(proxyPassword != null))){
						Authenticator.setDefault(new Authenticator() {
							@Override
							protected PasswordAuthentication getPasswordAuthentication() {
								return new PasswordAuthentication(proxyUserName,proxyPassword.toCharArray());
							}
						});
					}
				}

			}
			if(connectAndDownloadUpgradePack()){
				upgradedDone =1;
				EgVmAgentPackageInstaller instObj = new EgVmAgentPackageInstaller(filePath,installDir,packageID);
				if(!instObj.installThePackage()){
					instObj.writeToVmAgentAutoUpgradeLog("INFO ", "EgVmAgentPackageInstaller : Installation failed","");
					instObj.logToErrorFile("ERROR","EgVmAgentPackageInstaller","Installation Failed");
				}
			}
		}

		return upgradedDone;
	}

	/**
	 * Suspend the thread for the number of milliseconds specified.
	 */
	public void threadSleep(long milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (Exception ex) {
			// Do nothing here...
		}
	}

	/**
	 * Returns true only when the servlet answers HTTP 200 and getFile saves a package. The request
	 * payload handed to ConnectionThread is "1", the last upgraded ID (or "NONE"), the OS name and
	 * the agent version, in that order.
	 */
	public boolean connectAndDownloadUpgradePack(){

		boolean upgraded = false;
		URL newURL=null;
		String lastUpgradedID="";
        Properties properties = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);

		lastUpgradedID = properties.getProperty("LastUpgradedID");

		try
		{
			newURL = new URL(urlString + "/com.eg.VMUpgradeServlet");
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			return false;
		}catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		try
		{
			HttpURLConnection con = getConnection(newURL);

			if (con == null)
			{
				writeToVmAgentAutoUpgradeLog("EgCheckUpgradeThread : Unable to connect the eG manager...");
				return false;
			}

			ArrayList list = new ArrayList();
			list.add("1");
			if(lastUpgradedID==null || lastUpgradedID.length()==0 || lastUpgradedID.equalsIgnoreCase("null") ){
				lastUpgradedID="NONE";
			}
			list.add(lastUpgradedID);
			list.add(System.getProperty("os.name"));
			list.add(EgInstallInfo.getAgentVersion());

			ConnectionThread ct = new ConnectionThread(con, false, null, false, list, null,0);

			// The response code is taken only if the ConnectionThread finished within the timeout;
			// otherwise it stays 0 and the connection is dropped.
			boolean done = checkForTimeout(ct, true);

			int responseCode =0;
			if (done) responseCode = ct.code;

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				int status = getFile(con);
				if(status ==0){
					con.disconnect();
					upgraded=true;
				}else{
					con.disconnect();
				}
			}else{
				con.disconnect();
			}
		} catch (Exception e)
		{
			writeToErrorLog("INFO","Exception",e.toString());
			e.printStackTrace();
		}
		return upgraded;
	}

	/**
	 * Returns 0 after saving a package and 1 for no package, an error code or any exception. The
	 * stream starts with a four-byte code. RC02 means nothing to upgrade and RC01 means an error.
	 * Any other four bytes are the start of the package name.
	 */
	private int getFile(HttpURLConnection con) {
		DataInputStream dis = null;
		FileOutputStream fos = null;

		try {
			InputStream in = con.getInputStream();
			if (in == null) {
				return 1;
			}

			byte[] rc = new byte[4];
			dis = new DataInputStream(in);
			dis.read(rc);

			String RC = new String(rc);

			if (RC.equals("RC02"))
			{
				writeToVmAgentAutoUpgradeLog("No package to upgrade");
				return 1;
			}
			else if (RC.equals("RC01"))
			{
				writeToVmAgentAutoUpgradeLog("Attempt to download upgrade package has resulted in an error code of "+RC);
				return 1;
			}

			// response layout: <package name>$<package id>$<package bytes>
			StringBuffer sb = new StringBuffer();
			// The four bytes already read belong to the name. Example: "pkg.zip$17$..." reads
			// "pkg." here, then "zip", giving packageName pkg.zip and packageID 17.
			sb.append(new String(rc));
			byte temp[] = new byte [1];
			byte temppckID[] = new byte [1];

			while(true){
				dis.readFully(temp);
				if(new String(temp).equals("$")){
					break;
				}
				sb.append(new String(temp));
			}
			packageName = sb.toString();
			sb = new StringBuffer();
			while(true){
				dis.readFully(temppckID);
				if(new String(temppckID).equals("$")){
					break;
				}
				sb.append(new String(temppckID));
			}
			packageID = sb.toString();


			writeToVmAgentAutoUpgradeLog("Going to download "+packageName );
			// The package is saved directly in installDir under the name sent by the server, and
			// startUpgrade later passes filePath to the installer.
			File destinationFile = new File(installDir+System.getProperty("file.separator")+packageName);

			filePath = destinationFile.getAbsolutePath();
			fos = new FileOutputStream(destinationFile);
			int b = 0;
			// Copies the remaining bytes one at a time until end of stream, so the file holds
			// everything after the second '$'.
			while ((b = dis.read()) != -1)
			{
				fos.write(b);
			}
			fos.close();
			dis.close();

			writeToVmAgentAutoUpgradeLog("File has been downloaded and is available for install");

		} catch (Exception e) {
			System.out.println(e);
			try {
				if (fos != null) {
					fos.close();
				}
				if (dis != null) {
					dis.close();
				}
			} catch (Exception er) {
			}
			e.printStackTrace();
			return 1;
		}
		return 0;
	}
	
	/**
	 * sslFlag picks between the plain proxy* and the https.* system properties. If setting them
	 * throws, the previous values are put back and false is returned.
	 */
	public boolean setProxy(String host, String port) {
		String oldProxySet = null, oldProxyHost = null, oldProxyPort = null;
		boolean flag = true;
		if(sslFlag == null || sslFlag.equals("false")) {
			try {
				oldProxySet = (String)System.getProperties().get("proxySet");
				oldProxyHost = (String)System.getProperties().get("proxyHost");
				oldProxyPort = (String)System.getProperties().get("proxyPort");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", host);
				System.getProperties().put("proxyPort", port);

				flag = true;
			} catch (Exception ex) {
				flag = false;
				ex.printStackTrace();
				System.getProperties().put("proxySet", oldProxySet);
				System.getProperties().put("proxyHost", oldProxyHost);
				System.getProperties().put("proxyPort", oldProxyPort);
			}
		}
		else {
			try {
				oldProxyHost = (String)System.getProperties().get("https.proxyHost");
				oldProxyPort = (String)System.getProperties().get("https.proxyPort");
				oldProxySet = (String)System.getProperties().get("https.proxySet");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				System.getProperties().put("https.proxySet", "true");
				System.getProperties().put("https.proxyHost", host);
				System.getProperties().put("https.proxyPort", port);
				flag = true;
			} catch (Exception ex) {
				flag = false;
				ex.printStackTrace();
				System.getProperties().put("https.proxySet", oldProxySet);
				System.getProperties().put("https.proxyHost", oldProxyHost);
				System.getProperties().put("https.proxyPort", oldProxyPort);
			}
		}
		return flag;

	}
	/**
	 * Does nothing unless isSSL is "true" in any case. The extra socket factory and hostname
	 * verifier are installed only when HighSecurity is not true.
	 */
	private void enableSSL() {

		if(sslFlag != null && sslFlag.equalsIgnoreCase("true")){
			EgVmagentSSL.getInstance();
			EgVmagentSSL.enableSSL();
			SSLSocketFactory sslSF = (SSLSocketFactory) SSLSocketFactory.getDefault();

			if(!highSecurity){
				try{
					TrustManager obj[] = {
							new MyX509TrustManager()
					};
					KeyManager km[] = null;
					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(km, obj, new SecureRandom());
					HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
					HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
				}catch(Exception exx){
					exx.printStackTrace();
				}
			}
		}
	}
	/**
	 * Rolls the log over to error_log.1 once it reaches 1,000,000 bytes, then appends one
	 * timestamped line. Open or write failures go to stderr only.
	 */
	private synchronized void writeToErrorLog(String severityStr,String className, String errMessage) {
		PrintWriter out = null;
		String message="";

		File errorFile = new File(errorLogLoc);
		if(errorFile.exists() && errorFile.length() >= 1000000){
			EgManagerObject.fileRename(errorLogLoc,errorLogLoc+".1");
		}

		try {
			out = new PrintWriter(new FileWriter(errorLogLoc, true));
			message = new String(new Date()+" "+severityStr+" "+className+ errMessage);
			out.println(message);
		} catch (Exception e) {
			System.err.println("writeToErrorLog: Cannot open log file ");
		} finally {
			try {
				if(out != null) out.close();
			}catch(Exception ex) {}
		}
	}

	/**
	 * Applies the same 1,000,000-byte rollover to VmAutoUpgradelog.log. If the file cannot be
	 * opened, the message is dropped.
	 */
	public synchronized void writeToVmAgentAutoUpgradeLog(String message) {
        String currentTime = String.valueOf(new Date());
		File vmAgentUpgradeLogFile = new File(egAgentAutoUpgradeOut);
		PrintWriter out = null;

		// rename log file if size reaches 1MB
		if(vmAgentUpgradeLogFile.exists() && vmAgentUpgradeLogFile.length() >= 1000000){
			EgManagerObject.fileRename(egAgentAutoUpgradeOut,egAgentAutoUpgradeOut+".1");
		}


		try {
			out = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		} catch (Exception e) {
			System.err.println("writeToVmAgentAutoUpgradeLog: Cannot open log file ");
			return;
		}

		out.println(currentTime + " : " + message);
		out.close();
	}

	/**
	 * Builds an empty-bodied binary POST, routed through an HTTP proxy when proxyHost is
	 * non-empty. A proxy port that is missing or unparsable becomes 0. Any exception yields null,
	 * which the caller treats as unable to connect.
	 */
	private HttpURLConnection getConnection(URL server)
	{
		HttpURLConnection con = null;

		try
		{
			String proxyHost = this.proxyHost;
			if (proxyHost != null && proxyHost.length() > 0)
			{
				int pPort = 0;
				try
				{
					if (proxyPort != null)
						pPort = Integer.parseInt(proxyPort.trim());
				} catch (Exception e)
				{
				}

				InetSocketAddress address = new InetSocketAddress(proxyHost, pPort);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, address);

				con = (HttpURLConnection) server.openConnection(proxy);
			} else
				con = (HttpURLConnection) server.openConnection();

			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			con.setRequestProperty("Content-length", "" + 0);
		} catch (Exception e)
		{
			con = null;
			System.out.println("Exception occured while getting HTTP connection for the URL :" + server);
			String msg = "Exception occured while getting HTTP connection for the URL :" + server;
			writeToVmAgentAutoUpgradeLog(msg);
			e.printStackTrace();
		}

		return con;
	}

	/**
	 * Polls ct.done every 250 ms for up to 180,000 ms: the 60,000 ms value is raised to the
	 * three-minute floor. Returns true once the thread is done. On timeout or a backwards clock
	 * step it interrupts and stops the thread and returns false.
	 */
	public boolean checkForTimeout(ConnectionThread ct, boolean sql) {
		long timeOut = 60000l;
		long defaultTimeOut = 3l * 60000l;
		if (timeOut < defaultTimeOut)
			timeOut = defaultTimeOut;
		long  elapsedTime = 0l;
		long tmpElapsedTime;
		long tmpTimeOut = 250l;

		// poll the connection thread until it is done or the timeout expires
		while (true) {
			long t0 = System.currentTimeMillis();
			suspendForPeriod(tmpTimeOut);
			if (ct.done)
				return true;
			long t1 = System.currentTimeMillis();
			tmpElapsedTime = t1 - t0;
			elapsedTime += tmpElapsedTime;
			if (elapsedTime >= timeOut || tmpElapsedTime < 0) {
				ct.interrupt();
				Thread.yield();
				ct.stop();
				return (false);
			}
			// Shortens the last sleep to the time left. Example: with 179,900 ms elapsed, the next
			// wait is 100 ms.
			if (timeOut - elapsedTime < tmpTimeOut)
				tmpTimeOut = timeOut - elapsedTime;
			if (tmpTimeOut <= 0) {
				ct.interrupt();
				Thread.yield();
				ct.stop();
				return false;
			}
		}
	}
	
	 private void suspendForPeriod(long millis) {
	        try {
	            Thread.sleep(millis);
	        } catch (InterruptedException x) {}
	    }

	 /**
	  * Returns "" if the local host name cannot be resolved.
	  */
	 public String getHostName() {
	        String hostName = "";
	        
	        try
	        {
	            hostName = InetAddress.getLocalHost().getHostName();
	        }catch(Exception e)
	        {
	        }
	        
	        return hostName;
	    }

    /**
     * Returns the trimmed first line of egvmagent_nick.ini, or null when the file is absent. An
     * empty file makes readLine return null, and the resulting exception falls through to return
     * "".
     */
    private String readNickNameFromFile()
    {
      String nickNamePath = this.installDir+"/lib/egvmagent_nick.ini";
      File nickNameFile = new File(nickNamePath);
      String nickString = "";
      BufferedReader in = null;
      
      try
      {
          if(!nickNameFile.exists())
          {
              System.out.println("[EgCheckUpgradeThread] egvmagent_nick.ini is not exist so return");
              return null;
          }
          else
          {
              in = new BufferedReader(new FileReader(nickNameFile));
              String line = in.readLine().trim();
              
              return line;
          }
      }catch(Exception e)
      {
          e.printStackTrace();
      }finally
      {
          try
          {
              in.close();
          }catch(Exception e){}

      }
      return nickString;
    }

	/**
	 * Performs a single check pass and then logs that it started; each run of main handles exactly
	 * one counter step.
	 */
	public static void main(String args[]){
		EgCheckUpgradeThread obj = new EgCheckUpgradeThread(EgInstallInfo.getInstallDir());
		obj.checkUpgrade();
		obj.writeToErrorLog("INFO","eGVm Upgrade Thread has been started","");
	}


}
