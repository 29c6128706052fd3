/*
 * Runs a fixed set of monitoring commands on a randomized schedule and pushes their parsed outputs
 * to a remote agent over a socket as serialized Java objects. Once EgCheckRemoteAgent reports an
 * address, run fills a shared static table of next-run times, then loops: it sleeps until the
 * earliest due time and starts an EgInsideViewPushThread for each due command, with at most three
 * in flight. It then collects the outputs, or empty lists for timeouts, into a per-cycle table and
 * sends that table with pushDataToRemoteAgent. sortTable refreshes lowNextRunTime, which run reads
 * to decide how long to sleep, so it must be called before that check. Commands whose output comes
 * back empty are skipped for one hour.
 */
import com.eg.EgCrypt;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class EgInsideViewPushHelper extends Thread {
	public static  boolean debug = true;
	/**
	 * Static, yet assigned by the constructor, so every instance uses the directory given to the
	 * most recently constructed one.
	 */
	private static String installDir = "";
	private String messageHeader = "eGVmAgent:";
	private String previousTsUserOutput = "";
	/**
	 * Maps each command string to its next due time in epoch milliseconds; filled once by
	 * setAndGetExecutionFiles and updated by run as commands are launched.
	 */
	private static Hashtable ht_commandsNextExectionTime = null;
	private static String[] listOfCmds = {
		"VmgWinNetworkTrafficTest", "IGELClientMetTest",
		"netstat -s -t",
		"free -m", "iostat -x -d 3 2", "df -k -P -l",
		"ps -e -o pid,rss,args", "ps -e -o pid,pcpu,args",
		"which mpstat", "netstat -n", "/usr/bin/iotop --batch -n 2",
		"cat /proc/cpuinfo | grep processor | wc -l", "top -b -n 1",
		"uname", "/sbin/ifconfig", "cat /proc/meminfo | grep Swap",
		"/usr/bin/users", "/usr/bin/uptime", "/usr/bin/nvidia-smi -q",
		"vmstat 3 2", "mpstat -P ALL 3 2", "VmgSystemTest 2 3" };
	/**
	 * Together with sync, guards the one-time filling of ht_commandsNextExectionTime across
	 * instances.
	 */
	private static boolean firstTime = true;
	private static String sync = new String("sync");
	private static int maxCmdThreads = 3;
	/**
	 * A worker still running this many milliseconds after its startTime is interrupted and
	 * reported with an empty output list.
	 */
	public static int commandTimeOut = 20 * 1000;
	private static long measurePeriod = 5 * 60 * 1000L;
	private Socket client;
	/**
	 * Applied as the socket read timeout, so it bounds the wait for the confirmation in
	 * sendOutputs; connectToRemoteAgent raises it to at least 1000 ms.
	 */
	public int timeout = 1000 * 30 * 3;//90 secs
	/**
	 * Earliest due time in the schedule, or -1 when none is known; run sleeps until it.
	 */
	private long lowNextRunTime = -1;
	private ObjectOutputStream clientToServer;
	private ObjectInputStream serverToClient;
	/**
	 * Maps a command to the epoch millisecond of its last empty or missing output.
	 */
	private Hashtable ht_FailedCommands = new Hashtable();
	// a failed command is not retried before this period has passed
	private long failedCmdsRecheckTime = 1000 * 60 * 60;//one hour

	public EgInsideViewPushHelper(String installerDir) {
		this.installDir = installerDir;
	}

	/**
	 * Uses double-checked locking so only the first caller builds the schedule; each non-null
	 * command is first due 84000 to 118800 ms from now (0.7 to 0.99 of two minutes).
	 */
	private void setAndGetExecutionFiles() {
		if (firstTime) {
			synchronized (sync) {
				if (firstTime) {
					ht_commandsNextExectionTime = new Hashtable();
					for (int i = 0; i < listOfCmds.length; i++) {
						if (listOfCmds[i] != null) {
							long nextRunTime = getNextRunTime(1000 * 60 * 2);
							// The minimum is taken before the IGEL check, so a skipped users
							// command can still set the first wake-up time.
							if (lowNextRunTime < 0) {
								lowNextRunTime = nextRunTime;
							} else if (lowNextRunTime > nextRunTime) {
								lowNextRunTime = nextRunTime;
							}
							//do not put users command in hashtable if machine is IGEL
							if (listOfCmds[i].indexOf("/usr/bin/users") > -1 && EgInsideViewServer.isIGEL){
								System.out.println("[EgInsideViewPushHelper] it is igel . So user command not executed");
								continue;				
							}
							ht_commandsNextExectionTime.put(listOfCmds[i], new Long(nextRunTime));
						}
					}
					firstTime = false;
				}
			}
		}
	}

	public void run() {
		// Polls every 5 s until an address is known; the schedule is built only after that.
		while (EgCheckRemoteAgent.remoteAgentIpAddr == null){
			System.err.println("[EgInsideViewPushHelper] not found remote agent. so going to sleep for few secs");
			suspendForPeriod(5000);
		}
		setAndGetExecutionFiles();
		while (true) {
			if (EgCheckRemoteAgent.remoteAgentIpAddr == null || EgCheckRemoteAgent.remoteAgentIpAddr.length() == 0){
				System.err.println("[EgInsideViewPushHelper] not found remote agent. so going to sleep for few secs");
				suspendForPeriod(5000);
				continue;
			}
			ArrayList cmdsToBeExecute = null;
			// A fresh table each cycle means each push carries only results gathered in this
			// cycle.
			Hashtable ht_cmdOutputs = new Hashtable();
			if (ht_commandsNextExectionTime != null && ht_commandsNextExectionTime.size() > 0) {
				// Besides ordering by due time, this sets lowNextRunTime from the current table,
				// so the sleep below targets the earliest command.
				Map sorted_commands = sortTable(ht_commandsNextExectionTime);
				long currTime = System.currentTimeMillis();
				if (lowNextRunTime > currTime) {
					long sleepTime = lowNextRunTime - currTime;
					if (debug){
						System.out.println(new Date() + " [EgInsideViewPushHelper]  going to sleep for " + sleepTime + " millisecs ");
					}
					suspendForPeriod(sleepTime);
				}
				if (debug){
					System.out.println("******************************* [EgInsideViewPushHelper] waking up at " + new Date());
				}
				ArrayList threads = new ArrayList();
				if (sorted_commands != null) {
					Iterator iter = sorted_commands.keySet().iterator();
					while (iter.hasNext()) {
						long currTime1 = System.currentTimeMillis();
						String cmdFile = (String) iter.next();
						if (cmdFile == null || cmdFile.length() == 0){
							continue;
						}
						// Iteration runs over the sorted copy, so updating the original table
						// inside this loop is allowed; a command missing from the table counts as
						// due.
						Long nextRunTime = (Long) ht_commandsNextExectionTime.get(cmdFile);
						if (nextRunTime != null) {
							if (nextRunTime > currTime1) {
								continue;
							}
						}
						// Rescheduled before the failure check and the launch, so a skipped or
						// failing command still moves 168000 to 237600 ms ahead.
						nextRunTime = getNextRunTime((1000 * 60 * 4));
						if (debug){
							System.out.println(new Date() + " [EgInsideViewPushHelper] 111 inside thread  command =" + cmdFile + " curent time =" + new Date() + " next execution time =" + new Date(nextRunTime));
						}
						ht_commandsNextExectionTime.put(cmdFile, new Long(nextRunTime));
						// Example: a failure recorded 1,800,000 ms ago is below the 3,600,000 ms
						// period and the command is skipped; after 3,600,000 ms it is removed and
						// runs. A null failure time counts as 0 and so expires at once.
						if (ht_FailedCommands.containsKey(cmdFile)) {
							Long timeofFailure = (Long)ht_FailedCommands.get(cmdFile);
							long timeofFail = 0;
							long timeofCheck =  System.currentTimeMillis();
							if (timeofFailure != null){
								timeofFail = timeofFailure.longValue();
							}
							if ((timeofCheck - timeofFail) < failedCmdsRecheckTime){
								System.out.println("[EgInsideViewPushHelper] command " + cmdFile + " is in failed list. dont execute this command");
								continue;
							}else{
								//removing the failed command after the recheck period
								ht_FailedCommands.remove(cmdFile);
							}
						}
						// wait until a command thread slot becomes free
						while (threads.size() >= maxCmdThreads) {
							// Scans the running workers, harvesting finished ones and dropping
							// timed-out ones, then sleeps 20 ms until fewer than maxCmdThreads
							// remain.
							for (int i = 0; i < threads.size(); i++) {
								EgInsideViewPushThread egst = (EgInsideViewPushThread) threads.get(i);
								if (egst.isDone()) {
									String cmd = egst.getCommand();
									ArrayList opParsedOutput = egst.getOutput();
									long timeOfFailure = System.currentTimeMillis();
									// Output counts as valid only with at least two elements and a
									// non-empty first element; a single-element output is neither
									// stored nor marked failed.
									if (cmd != null && opParsedOutput != null && opParsedOutput.size() >= 2) {
										ArrayList opArray = (ArrayList) opParsedOutput.get(0);
										if (opArray != null && opArray.size() != 0) {
											ht_cmdOutputs.put(cmd, opParsedOutput);
										}else{
											ht_FailedCommands.put(cmd, new Long(timeOfFailure));
										}
									} else if (opParsedOutput ==null || opParsedOutput.size() ==0){
										ht_FailedCommands.put(cmd, new Long(timeOfFailure));
									}
									// Decrementing i after removal keeps the element that shifts
									// into slot i from being skipped.
									threads.remove(i);
									i--;
								} else {
									long now = System.currentTimeMillis();
									long diff = now - egst.startTime;
									// A timed-out command is stored with an empty list rather than
									// entered in the failed table, so it is not held back an hour.
									if (diff >  commandTimeOut){
										String cmd = egst.getCommand();
										try {
											egst.interrupt();
										} catch (Exception e) {
										}
										if (cmd != null) {
											ht_cmdOutputs.put(cmd, new ArrayList());
										}
										threads.remove(i);
										i--;

									}
								}

							}

							try {
								Thread.sleep(20);
							} catch (Exception e) {
							}

						}
						// The new worker is only added to the list here; its result is read later
						// through isDone and getOutput.
						EgInsideViewPushThread egst = new EgInsideViewPushThread(installDir, cmdFile);
						threads.add(egst);
					}
				}

				if (threads != null && threads.size() > 0) {
					// Busy-waits, with no sleep between passes, until every remaining worker has
					// finished or timed out.
					while (true) {
						for (int i = 0; i < threads.size(); i++) {
							EgInsideViewPushThread est = (EgInsideViewPushThread) threads.get(i);
							if (est.isDone()) {
								String cmd = est.getCommand();
								ArrayList opParsedOutput = est.getOutput();
								long timeOfFailure = System.currentTimeMillis();
								if (cmd != null && opParsedOutput != null && opParsedOutput.size() >= 2) {
									ArrayList opArray = (ArrayList) opParsedOutput.get(0);
									if (opArray != null && opArray.size() != 0) {
										ht_cmdOutputs.put(cmd, opParsedOutput);
									}else{
										ht_FailedCommands.put(cmd, new Long(timeOfFailure));
									}
								}else if (opParsedOutput == null || opParsedOutput.size() == 0){
									ht_FailedCommands.put(cmd, new Long(timeOfFailure));
								}
								threads.remove(i);
								i--;
							} else {
								long now = System.currentTimeMillis();
								long diff = now - est.startTime;
								if (diff > commandTimeOut) {
									String cmd = est.getCommand();
									// Any command containing "w32tm" is reported under this one
									// fixed key.
									if (cmd.indexOf("w32tm") > -1){
										cmd = "w32tm /monitor /computers";
									}
									try {
										est.interrupt();
									} catch (Exception e) {
									}
									threads.remove(i);
									i--;
									if (cmd != null) {
										ht_cmdOutputs.put(cmd, new ArrayList());
									}
								}
							}

						}
						if (threads == null || threads.size() == 0){
							break;
						}
					}
				}
			}
			//sending data to remote agent
			pushDataToRemoteAgent(ht_cmdOutputs);
			if (debug){
				System.out.println("=============================================================================================");
			}
		}
	}

	/**
	 * Makes up to two attempts; a failed connection or stream stops at once, and only a connected
	 * send without a valid confirmation is retried. The final error line prints only when sending
	 * failed without such a connect or stream error, including when the address, VM or component
	 * name is null.
	 */
	public void pushDataToRemoteAgent(Hashtable ht_cmdOutputs) {
		int errorOccurred = 0;
		boolean sendingStatus = false;
		int retryCount = 0;
		String remoteAgentIp = EgCheckRemoteAgent.remoteAgentIpAddr;
		String componentName = EgCheckRemoteAgent.componentName;
		String  vmName = EgCheckRemoteAgent.vmName;
		int remoteAgentPort = EgCheckRemoteAgent.remoteAgentPort;
		boolean isConnected = false;
		boolean streamOpened = false;
		if (debug){
			System.out.println(" [EgInsideViewPushHelper] agentIp =" + remoteAgentIp + "\tvmName =" + vmName + "\tcompName =" + componentName + "\tagentPort =" + remoteAgentPort);		
		}
		if (remoteAgentIp != null && vmName != null && componentName != null){
			for (int i = 0; i < 2; i++) {
				retryCount = 0;
				errorOccurred = 0;
				streamOpened = false;
				isConnected = connectToRemoteAgent(remoteAgentIp, remoteAgentPort);
				if (debug){
					System.out.println(" [EgInsideViewPushHelper] isConnected : " + isConnected + " agentIp : " + remoteAgentIp);
				}
				if (isConnected) {
					streamOpened = openStream();
					if (streamOpened) {
						sendingStatus = sendOutputs(vmName, componentName, ht_cmdOutputs);
						closeStream();
					}else{
						System.out.println(" [EgInsideViewPushHelper] cant able to open stream for remote agent" + remoteAgentIp + " port " + remoteAgentPort);		
						errorOccurred = 1;
					}
					
					closeSocketConnection();
					if (sendingStatus){
						break;
					}
				} else {
					System.out.println(" [EgInsideViewPushHelper] remote agent = " + remoteAgentIp + "\tnot listening in port " + remoteAgentPort);
					errorOccurred = 1;
				}
				if (errorOccurred != 0){
					break;
				}
			}
		}
		
		if (!sendingStatus && errorOccurred == 0) {
			System.err.println(new Date() + " [EgInsideViewPushHelper] failed to send metrics to remote agent = " + remoteAgentIp + " on port " + remoteAgentPort);
		}
	}


	/**
	 * The Socket constructor has no connect timeout of its own; the timeout set after connecting
	 * applies only to reads.
	 */
	private boolean connectToRemoteAgent(String ip, int port) {
		boolean isConnected = false;
		try {
			if (timeout < 1000) {
				timeout = 1000;
			}
			client = new Socket(ip, port);
			client.setSoTimeout(timeout);
			isConnected = true;
		} catch (Exception e) {
			System.err.println(" [EgInsideViewPushHelper] Error connecting to " + ip + " at " + new Date() + " " + e.toString());
			e.printStackTrace();
			isConnected = false;
			// Closes any streams left from an earlier exchange when the new connection cannot be
			// made.
			closeStream();
		}
		return isConnected;
	}
	/**
	 * ObjectOutputStream writes its stream header on construction; being buffered, it reaches the
	 * socket only on flush.
	 */
	private boolean openStream() {
		try {
			clientToServer = new ObjectOutputStream(new BufferedOutputStream(client.getOutputStream()));
			return true;
		} catch (Exception e) {
			System.out.println("[EgInsideViewPushHelper]  Error openStreams   errorMsg =" + e.toString() + "\tat " + new Date());
			return false;
		}
	}

	private void closeStream() {
		try {
			if (clientToServer != null) {
				clientToServer.close();
			}
			if (serverToClient != null) {
				serverToClient.close();
			}
		} catch (Exception e) {
			System.out.println("[EgInsideViewPushHelper]  Error closeStream   errorMsg =" + e.toString() + "\tat " + new Date());
		}
	}

	private void closeSocketConnection() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
			System.out.println("[EgInsideViewPushHelper]  Error closeSocketConnection   errorMsg =" + e.toString() + "\tat " + new Date());
		}
	}

	/**
	 * Sends three objects in order: the encrypted first header (messageHeader, component, "^#~",
	 * VM name), a plain header with "~!~"-separated machine fields, and the outputs table, then
	 * flushes. It returns true only when a non-null String comes back.
	 */
	private boolean sendOutputs(String vmName, String componentName, Hashtable ht_cmdOutputs) {
		try {
			String first_header = messageHeader + componentName + "^#~" + vmName;
			String vmIp = EgCheckRemoteAgent.vmIpAddress;
			String vmOS = EgCheckRemoteAgent.vmOS;
			String org_header = "Machine Name:" + vmName + "~!~IP Address:" + vmIp + "~!~OS:" + vmOS + "~!~State:VM_EXECUTION_STATE_ON~!~DNSname:";
			first_header = EgCrypt.oldencrypt(first_header);
			this.clientToServer.writeObject(first_header);
			this.clientToServer.writeObject(org_header);
			this.clientToServer.writeObject(ht_cmdOutputs);
			this.clientToServer.flush();
			//getting confirmation
			try {
				// Any reply that needs a class descriptor throws here, so only objects serialized
				// without one, such as a String, can be read; the exception is swallowed and false
				// is returned.
				serverToClient = new ObjectInputStream(this.client.getInputStream()) {
					// the confirmation is a plain string, which needs no class resolution
					protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						throw new InvalidClassException(desc.getName(), "unexpected class in confirmation");
					}

					protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy", "unexpected class in confirmation");
					}
				};
				// Blocks for at most the socket read timeout; a timeout throws and leads to false.
				Object dataFromServer = serverToClient.readObject();
				if (debug){
					System.out.println(new Date() + " [EgInsideViewPushHelper] dataFromServer =" + dataFromServer);
				}
				if (dataFromServer == null || !(dataFromServer instanceof String)) {
					return false;
				}
				return true;
			} catch (Exception e) {
			}
		} catch (Exception e) {
			System.out.println("[EgInsideViewPushHelper]  Error sendOutputs   errorMsg =" + e.toString() + "\tat " + new Date());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * An interrupt ends the sleep early and the caller continues as if the full period had passed.
	 */
	private static void suspendForPeriod(long period) {
		try {
			Thread.sleep(period);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Example: with pastPeriod 240000 the factor is in [0.7, 0.99), giving now plus 168000 up to
	 * just under 237600 ms.
	 */
	public long getNextRunTime(long pastPeriod) {
	    Random rndm = new Random();
		long nextRunTime = (long) (getRandom(0.7, 0.99, rndm) * pastPeriod);
		nextRunTime += System.currentTimeMillis();
		return nextRunTime;
	}

	/**
	 * Maps nextDouble's [0, 1) range linearly onto [lowerLimit, upperLimit).
	 */
	public double getRandom(double lowerLimit, double upperLimit, Random r) {
		return (upperLimit - lowerLimit) * r.nextDouble() + lowerLimit;
	}

	/**
	 * Orders entries by ascending due time into a LinkedHashMap, which keeps that order for
	 * iteration. As a side effect it sets the instance field lowNextRunTime to the smallest time,
	 * or -1 for an empty table.
	 */
	public Map sortTable(Hashtable originalHashtable) {
		Map sorted_Map = new LinkedHashMap();
		ArrayList arrayList = new ArrayList(originalHashtable.entrySet());
		Collections.sort(arrayList, new Comparator() {
			public int compare(Object o1, Object o2) {
				Map.Entry e1 = (Map.Entry) o1;
				Map.Entry e2 = (Map.Entry) o2;
				return ((Long) e1.getValue()).compareTo((Long) e2.getValue());
			}
		});
		long lowNextRunTime = -1;

		for (Iterator i1 = arrayList.iterator(); i1.hasNext();) {
			Map.Entry e = (Map.Entry) i1.next();
			Long nextExecutionTime = (Long) e.getValue();
			long nextExecutionTimes = nextExecutionTime.longValue();
			if (lowNextRunTime < 0) {
				lowNextRunTime = nextExecutionTimes;
			} else if (lowNextRunTime > nextExecutionTimes) {
				lowNextRunTime = nextExecutionTimes;
			}
			sorted_Map.put(e.getKey(), nextExecutionTime);
		}
		this.lowNextRunTime = lowNextRunTime;

		return sorted_Map;
	}

	/**
	 * This method splits the given string and returns the ArrayList of splitted string to the caller.
	 *
	 * @param strInputForToken		Input string to be tokenized
	 * @param strDelim			Delimiter string
	 * @return				ArrayList of elements splitted from the InputString
	 */
	public ArrayList myTokenizer(String strInputForToken, String strDelim) {
		if (strInputForToken == null || strInputForToken.length() == 0) {
			return new ArrayList();
		}
		ArrayList arl = new ArrayList();
		String strToken = null;
		int iCurrPos = 0;
		int iNewPos = -1;
		try {
			iNewPos = strInputForToken.indexOf(strDelim);

			// Each piece between delimiters is trimmed and empty pieces are kept. Example: "a,
			// b,,c" with "," gives "a", "b", "", "c"; a trailing delimiter adds a final "".
			while (iNewPos >= 0) {
				strToken = strInputForToken.substring(iCurrPos, iNewPos).trim();
				arl.add(strToken);

				iCurrPos = iNewPos + strDelim.length();
				iNewPos = strInputForToken.indexOf(strDelim, iCurrPos);
			}
			arl.add(strInputForToken.substring(iCurrPos).trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arl;
	}

	public static void main(String args[]) {
		// The thread polls for a remote agent address before doing any work.
		EgInsideViewPushHelper helper = new EgInsideViewPushHelper("/opt/egvmagent");
		helper.start();
	}
}
