/*
 * Runs one command on a worker thread that the constructor starts, and keeps the result for
 * callers to poll with isDone and getOutput. run picks a branch by substrings of the command: a
 * sampled system-measures collector, a ping test, a network-traffic collector, or a plain exec of
 * the command line. The ping test runs fping against the local, ISP, internet and UMS addresses
 * taken from a shared static table, parses loss and average latency with getValues, and adds a
 * wireless-signal summary read from /proc/net/wireless and iwconfig. Most results take the shape
 * [data, empty list], like the exec output this code reads, whose first element holds the output
 * lines.
 */
import com.eg.EgInstallInfo;
import com.egurkha.util.EgUtilities;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.commons.net.util.SubnetUtils;

public class EgInsideViewPushThread extends Thread {

	/**
	 * The full command line; its substrings choose the branch in run, and for VmgSystemTest its
	 * whitespace tokens carry the sample count and interval.
	 */
	private String cmd = "";
	private String installHome = "";
	/**
	 * Stays null until run assigns it, and stays null if the chosen branch throws, even though
	 * _isDone is still set afterwards.
	 */
	private volatile ArrayList outList = null;
    /**
     * Written last in run, and volatile, so a thread that reads true here also sees the outList
     * value written before it.
     */
    private volatile boolean _isDone = false;
    private boolean _isThreadStarted = false;
    /**
     * Set at construction and set again when run begins, so it marks when the work actually
     * started.
     */
    public long 	startTime = System.currentTimeMillis();

    private static final String baseURL = "http://api.macvendors.com/";
    
    public static long lastRunTime = 0;
    private static ArrayList connectedDevices = new ArrayList();
	
    public EgInsideViewPushThread( String installHome , String cmd ) {
    	this.installHome = installHome;
    	this.cmd = cmd;
    	// The thread starts inside the constructor, so both fields must be assigned before this
    	// call for run to see them.
    	start();
	}
	
	@Override
	public void run() {
		

		_isThreadStarted = true;
		
		startTime = System.currentTimeMillis();

		try {
			// These are substring tests checked in order, so a command containing several markers
			// takes the first branch that matches, e.g. "VmgSystemTest 5 10" always reaches the
			// sampler.
			if ( cmd.indexOf("VmgSystemTest") > -1 ) {
			
				outList = getVmgSystemTestData( cmd );
				
			} else if ( cmd.indexOf("IGELClientMetTest") > -1 ) {
				
				outList = callPingTestThread();
				
			} else if ( cmd.indexOf("VmgWinNetworkTrafficTest") > -1 ) {
				
				outList = new NetworkTraffic().getNetworkTrafficInfo();
				
			} else {
				
				outList = EgUtilities.createInstance().getExecOutputLines( cmd );
			}
		} catch ( Exception e ) {
			// The exception is only printed; outList keeps its earlier value and the thread still
			// reports done.
			e.printStackTrace();
		}
		
		_isDone = true;
	}

	/**
	 * Reads the optional sample count and interval from tokens two and three, e.g. "VmgSystemTest
	 * 5 10" gives 5 samples 10 apart; with fewer than three tokens the defaults 2 and 3 stay. If
	 * the count parses but the interval does not, the new count is kept with interval 3.
	 */
	private ArrayList getVmgSystemTestData( String cmd ) {
		
		ArrayList outList = new ArrayList();
		
		try {
			
			int samples = 2;
			int interval = 3;

			StringTokenizer st = new StringTokenizer( cmd );
			
			if ( st.countTokens() >= 3) {

				st.nextToken();					// Sub Command
				
				try {
				
					samples = Integer.parseInt(st.nextToken());
					
					interval = Integer.parseInt(st.nextToken());
					
				} catch ( Exception e ) {}
				
			}
	
			ArrayList outData = new VmgSystemTestData().getMeasuresData( samples,interval );
			
			// A null or empty result becomes an empty list rather than [data, []], so callers see
			// no rows at all.
			if ( outData != null && outData.size() > 0 ) {
				
				outList = new ArrayList();
				
				outList.add( outData );
				
				outList.add ( new ArrayList() );
				
			} else {
				
				outList = new ArrayList();
				
			}

		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return outList;
	}
	
	/**
	 * Pings each known address three times and packs loss and latency into one '#'-separated
	 * string with twelve fields; -5 marks a value that was not measured or could not be parsed.
	 */
	private ArrayList callPingTestThread() {

		ArrayList outputData = new ArrayList();

		try {
			
			// Shared static table filled elsewhere; only the keys Local, ISP and UMS are read from
			// it.
			Hashtable ipAddressList = EgInsideViewServer.ipAddressListForClientMet;
			
			System.out.println("[EgInsideViewPushThread] ipAddressList for IGELClientMetTest : " + ipAddressList);
			
			// With no addresses at all the result is [[], []], so no ping or wireless command
			// runs.
			if ( (ipAddressList == null) || (ipAddressList.size() == 0) ) {
				
				ArrayList header = new ArrayList();
				ArrayList dataVector = new ArrayList();
			    outputData.add(header);
			    outputData.add(dataVector);
			    return outputData;
			    
			}
		
			String localIPAdd = "";
			String ispIPAdd = "";
			String umsIPAdd = "";
			
			if ( ipAddressList.containsKey("Local") ) {
				localIPAdd = (String) ipAddressList.get("Local");
			}
			
			if ( ipAddressList.containsKey("ISP") ) {
				ispIPAdd = (String) ipAddressList.get("ISP");
			}
			
			if ( ipAddressList.containsKey("UMS") ) {
				umsIPAdd = (String) ipAddressList.get("UMS");
			}
			
			System.out.println("[EgInsideViewPushThread] localIpAdd =>" + localIPAdd + " ispIpAdd =>" + ispIPAdd + " umsIp =>" + umsIPAdd);
			
			double localIPLossPcnt = -5;
			double localIPAvgLat = -5;
			
			double ispLossPcnt = -5;
			double ispAvgLat = -5;
			
			double interLossPcnt = -5;
			double interAvgLat = -5;
			
			double umsLossPcnt = -5;
			double umsAvgLat = -5;
			
			String internetIPAdd = System.getProperty("InternetIP", "8.8.8.8");
							
			String installHome = EgInstallInfo.getInstallDir();
			
			// Stays empty here; it is still placed in the result so the row keeps three elements.
			ArrayList connDevs = new ArrayList();
			
			String wirelessIP = "";
			
			if ( (localIPAdd != null) && (localIPAdd.trim().length() > 0) ) {
				
				// fping with -c 3 -4 sends three IPv4 probes; getValues parses its summary lines.
				String localCmd = installHome + "/bin/fping -c 3 -4 " + localIPAdd;
				
				ArrayList localIPList = getValues(localCmd);
				
		    	System.out.println("[EgInsideViewPushThread]  localIPCmd =>" + localCmd + " and the output localIPList =>" + localIPList);
		
				// getValues returns either an empty list or [loss, average]; anything shorter
				// leaves the -5 sentinels in place.
				if ( (localIPList != null) && (localIPList.size() >= 2) ) {
						
				 	localIPLossPcnt = ((Double) localIPList.get(0)).doubleValue();
				 	localIPAvgLat = ((Double) localIPList.get(1)).doubleValue();
				}
			
			} else {
				// A blank address is written as "-" in the output string.
				localIPAdd = "-";
			}
			
			if ( (ispIPAdd != null) && (ispIPAdd.trim().length() > 0) ) {
				
				String ispCmd = installHome + "/bin/fping -c 3 -4 " + ispIPAdd;
		
				ArrayList ispList = getValues(ispCmd);
				
		    	System.out.println("[EgInsideViewPushThread]  ispCmd =>" + ispCmd + " and the output ispList =>" + ispList);
		
				if ( (ispList != null) && (ispList.size() >= 2) ) {
						
				 	ispLossPcnt = ((Double) ispList.get(0)).doubleValue();
				 	ispAvgLat = ((Double) ispList.get(1)).doubleValue();
				}
				
			} else {
				ispIPAdd = "-";
			}
			
			
			if ( (internetIPAdd != null) && (internetIPAdd.trim().length() > 0) ) {
				
				String internetCmd = installHome + "/bin/fping -c 3 -4 " + internetIPAdd;
			
				ArrayList internetList = getValues(internetCmd);
				
		    	System.out.println("[EgInsideViewPushThread]  internetCmd =>" + internetCmd + " and the output internetList =>" + internetList);
		
				if ( (internetList != null) && (internetList.size() >= 2) ) {
						
		 			interLossPcnt = ((Double) internetList.get(0)).doubleValue();
				 	interAvgLat = ((Double) internetList.get(1)).doubleValue();
				}
			
			} else {
				internetIPAdd = "-";
			}
			
			// ISP latency is capped at the internet latency when the latter was measured, e.g. ISP
			// 40 and internet 25 gives 25; a -5 ISP value is never raised because -5 is not
			// greater than a measured latency.
			if ( interAvgLat != -5 && ispAvgLat > interAvgLat ) {
				ispAvgLat = interAvgLat;
			}
			
			if ( (umsIPAdd != null) && (umsIPAdd.trim().length() > 0) ) {
				
				String umsCmd = installHome + "/bin/fping -c 3 -4 " + umsIPAdd;
		
				ArrayList umsList = getValues(umsCmd);
				
		    	System.out.println("[EgInsideViewPushThread]  UMSCmd =>" + umsCmd + " and the output UMSList =>" + umsList);
		
				if ( (umsList != null) && (umsList.size() >= 2) ) {
						
		 			umsLossPcnt = ((Double) umsList.get(0)).doubleValue();
				 	umsAvgLat = ((Double) umsList.get(1)).doubleValue();
				}
			
			} else {
				umsIPAdd = "-";
			}
			
			String connectionState = GetSignalStreangth();
			
			String outDev = localIPAdd + "#" + localIPLossPcnt + "#" + localIPAvgLat + "#" + ispIPAdd + "#" +
	  				ispLossPcnt + "#" + ispAvgLat + "#" + internetIPAdd + "#" + interLossPcnt + "#" + interAvgLat + 
	  				"#" + umsIPAdd + "#" + umsLossPcnt + "#" + umsAvgLat;
		
			// Row order is fixed: address string, device list, then the wireless summary (empty
			// when no wireless interface is found).
			ArrayList dDataV = new ArrayList();
			
			dDataV.add( outDev );

			dDataV.add( connDevs);
			
			dDataV.add( connectionState);
			
			System.out.println("[EgInsideViewPushThread] dataList ==>" + dDataV);
			
		    outputData.add(dDataV);
		    
		    outputData.add( new ArrayList() );
			
			return outputData;
			
		} catch ( Exception e ) {
			e.printStackTrace();
			return outputData;
		}
		
	}

	/**
	 * Runs a ping command and scans its output lines for a loss figure and an average latency,
	 * returning [loss, avg] as Doubles; either may be -5 if its line is missing, and the list is
	 * empty when there is no output or an exception occurs.
	 */
	public ArrayList getValues( String cmd ) {
		
		ArrayList outList = new ArrayList();
		
		try {
			
			ArrayList tmpList = EgUtilities.createInstance().getExecOutputLines( cmd );
			 
			if ( (tmpList == null) || ( tmpList.size() == 0 ) ) {
				return outList;
			}
			
			// Element 0 of the exec result holds the command's output lines.
			ArrayList out = (ArrayList) tmpList.get(0);
			
			if ( (out == null) || (out.size() == 0) ) {
				return outList;
			}
			
			double avg_Latency = -5;
			double lossPer = -5;
			
			int size = out.size();
			
			// Every line is checked, so a later matching line overwrites an earlier value.
			for ( int i = 0 ; i < size ; i++ ) {
				
				String val = (String) out.get(i);
				if ( (val == null) || (val.trim().length() == 0) ) {
					continue;
				}
				
				val = val.trim();
				
				int p = val.indexOf("packet loss");
				
				if ( p > 0 ) {
					
					// Example: "3 packets transmitted, 3 received, 0% packet loss, time 2003ms"
					// splits on commas; the third piece "0% packet loss" is cut at '%' to give
					// 0.0.
					StringTokenizer st = new StringTokenizer( val , "," );
					if ( st.countTokens() >= 3 ) {
						
						st.nextToken();	//2 packets transmitted
						
						st.nextToken(); //2 received
						
						String loss = st.nextToken().trim();
						
						int posi = loss.indexOf("%");
						
						if ( posi > 0 ) {
							
							loss = loss.substring( 0 , posi );
							
							lossPer = getDoubleValue( loss);
						}
						
					}
				} else {
					
					// Example: "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms" keeps the text after
					// '=' and takes its second '/' field, giving 2.2.
					p = val.indexOf("min/avg/max/mdev");
					
					if ( p > 0 ) {
						
						int posi = val.indexOf("=");
						// If no '=' is present, posi is -1 and the whole line is split instead.
						String avg = val.substring( posi + 1 );
						
						StringTokenizer st = new StringTokenizer( avg , "/" );
						if ( st.countTokens() >= 2 ) {
								
							st.nextToken();	// min
							
							avg = st.nextToken();
							
							avg_Latency = getDoubleValue(avg);
							
						}
					}
				}
			}
			
			outList.add ( new Double( lossPer ));
			
			outList.add( new Double( avg_Latency ));
			
		} catch ( Exception e ){
			e.printStackTrace();
		}
		
		return outList;
	}

	/**
	 * Returns -5 for null, blank or unparsable text, so callers can use the same sentinel as an
	 * unmeasured value.
	 */
	private double getDoubleValue( String val ) {
	
		double outVal = -5;
		
		if ( (val == null) || (val.trim().length() == 0) ) {
			return outVal;
		}
		
		try {
			outVal = Double.parseDouble(val.trim());
		} catch ( Exception e ) {
			outVal = -5;
		}
		
		return outVal;
	}
	
	/**
	 * Returns a value in [minValue, maxValue) because nextDouble lies in [0, 1); a new Random is
	 * built on every call.
	 */
	public double getRandom( double minValue, double maxValue ) {
		  Random rand = new Random();
		  return minValue + ( (maxValue - minValue) * rand.nextDouble());
		}

	/**
	 * Reads the last data row of /proc/net/wireless for the interface name and signal level, rates
	 * the level, then parses iwconfig for that interface into
	 * "strength:quality#iface~!~protocol~!~ssid~!~frequency~!~accessPoint"; it returns "" when no
	 * interface is found or any step throws.
	 */
	private String GetSignalStreangth() {

	    String connectionStatus = "";
	
	    try {
	    	
	      String cmd1 = "cat /proc/net/wireless";
	
	      EgUtilities util = EgUtilities.createInstance();
	      ArrayList tmpList = util.getExecOutputLines(cmd1);
	      // The exec result must hold at least two lists; otherwise the status stays empty.
	      if ((tmpList == null) || (tmpList.size() < 2)) {
	        return connectionStatus;
	      }
	
	      ArrayList out = (ArrayList)tmpList.get(0);
	      if ((out == null) || (out.size() == 0)) {
	        return connectionStatus;
	      }
	
	      String ifName = "";
	
	      double siq = 0.0D;
	
	      String strength = "";
	
	      int cnt = 1;
	
	      int size = out.size();
	      for (int i = 0; i < size; i++) {
	        String next = (String)out.get(i);
	        if ((next == null) || (next.trim().length() == 0)) {
	          continue;
	        }
	        next = next.trim();
	
	        // Header rows are skipped: those containing "Inter", or "noise" or "level" past the
	        // first character.
	        if (next.startsWith("Inter")) {
	          continue;
	        }
	
	        int posi = next.indexOf("Inter");
	
	        if (posi >= 0) {
	          continue;
	        }
	
	        posi = next.indexOf("noise");
	        if (posi > 0) {
	          continue;
	        }
	
	        posi = next.indexOf("level");
	        if (posi > 0) {
	          continue;
	        }
	
	        // The column counter restarts for each row, and ifName and siq are overwritten row by
	        // row, so only the last data row counts.
	        cnt = 1;
	
	        StringTokenizer st = new StringTokenizer(next, " ");
	        while (st.hasMoreTokens()) {
	          String token = st.nextToken();
	          if (cnt == 1) {
	            ifName = token;
	            if (ifName.indexOf(":") > -1) {
	              // Drops the trailing colon, e.g. "wlan0:" becomes "wlan0".
	              ifName = ifName.substring(0, ifName.indexOf(":"));
	            }
	          }
	
	          // the fourth column holds the signal level
	          if (cnt == 4) {
	            if ((token != null) && (token.trim().length() > 0)) {
	              // A token that does not parse throws to the outer catch, which returns an empty
	              // status.
	              siq = Double.parseDouble(token);
	            }
	          }
	          cnt++;
	        }
	      }
	      if (ifName.length() == 0) {
	        return connectionStatus;
	      }
	      // Bands are checked top down: -85 is Poor, -75 Week, -65 Fair, -50 Good (the equal case
	      // falls in the Good test first), -45 Excellent; if no fourth column was read, siq stays
	      // 0.0 and rates Excellent.
	      if (siq <= -80.0D)
	        strength = "Poor";
	      else if ((siq <= -70.0D) && (siq > -80.0D)) {
	        strength = "Week";
	      }
	      else if ((siq <= -60.0D) && (siq > -70.0D)) {
	        strength = "Fair";
	      }
	      else if ((siq <= -50.0D) && (siq > -60.0D)) {
	        strength = "Good";
	      }
	      else if (siq >= -50.0D) {
	        strength = "Excellent";
	      }
	
	      String protocol = "";
	      String ssid = "";
	      String frq = "";
	      String accessPoint = "";
	      String linkQual = "";
	
	      ArrayList list = util.getExecOutputLines("iwconfig " + ifName);
	
	      if ((list != null) && (list.size() >= 2)) {

	    	  ArrayList list1 = (ArrayList)list.get(0);
	
	    	  if ((list1 != null) && (list1.size() > 0)) {

	          int size1 = list1.size();
	          for (int i = 0; i < size1; i++) {
	            String next = (String)list1.get(i);
	
	            if ((next == null) || (next.trim().length() == 0)) {
	              continue;
	            }
	
	            next = next.trim();
	
	            // ESSID must appear after the first character; the protocol is the text between
	            // the first space and "ESSID:", e.g. 'wlan0 IEEE 802.11 ESSID:"home"' gives "IEEE
	            // 802.11" and "home".
	            int posi = next.indexOf("ESSID:");
	            if (posi > 0) {
	              posi = next.indexOf(" ");

	              int essidPos = next.indexOf("ESSID:");

	              protocol = next.substring(posi, essidPos).trim();

	              // skip "ESSID:" with the opening quote and drop the closing quote
	              ssid = next.substring(essidPos + 7, next.length() - 1).trim();
	            } else if ((next.indexOf("Frequency:") > 0) || (next.indexOf("Access point:") > 0)) {
	              // Splits on double spaces; the second piece gives the frequency and the third
	              // the access point, each taken after its first colon, so colons inside the
	              // address itself are kept.
	              ArrayList children = myTokenizer(next, "  ");
	              if ((children != null) && (children.size() >= 3)) {
	                String freqPart = (String)children.get(1);
	                if ((freqPart != null) && (freqPart.length() > 0) && (freqPart.indexOf(":") > 0)) {
	                  frq = freqPart.substring(freqPart.indexOf(":") + 1).trim();
	                }

	                String apPart = (String)children.get(2);
	                if ((apPart != null) && (apPart.length() > 0) && (apPart.indexOf(":") > 0)) {
	                  accessPoint = apPart.substring(apPart.indexOf(":") + 1).trim();
	                }
	              }
	            } else {
	              posi = next.indexOf("Link Quality");

	              // Example: "Link Quality=60/70  Signal level=-50 dBm" split on single spaces
	              // gives "Quality=60/70" as the second piece, and the text after '=' yields
	              // "60/70".
	              if ((posi >= 0) && (next.indexOf("Signal level") > 0)) {
	                ArrayList children1 = myTokenizer(next, " ");
	                if ((children1 != null) && (children1.size() >= 2)) {
	                  String qualityTok = (String)children1.get(1);
	                  if ((qualityTok != null) && (qualityTok.length() > 0) && (qualityTok.indexOf("=") > 0)) {
	                    linkQual = qualityTok.trim();
	                    linkQual = linkQual.substring(linkQual.indexOf("=") + 1);
	                  }
	                }
	              }
	            }
	          }
	        }
	      }
	      connectionStatus = strength + ":" + linkQual + "#" + ifName + "~!~" + protocol + "~!~" + ssid + "~!~" + frq + "~!~" + accessPoint;
	    } catch (Exception e) {
	      return connectionStatus;
	    }
	    return connectionStatus;
	  }
	
	  /**
	   * Splits on the exact delimiter string and trims each piece, keeping empty pieces, e.g. "a
	   * b" on " " gives ["a", "", "b"]; null or empty input gives an empty list, while any other
	   * input gives at least one element.
	   */
	  public ArrayList myTokenizer(String input, String delimiter) {
	    if ((input == null) || (input.length() == 0)) {
	      return new ArrayList();
	    }
	
	    ArrayList aList = new ArrayList();
	
	    int index = -1;
	    int last = 0;
	
	    try
	    {
	      index = input.indexOf(delimiter);
	      while (index >= 0) {
	        aList.add(input.substring(last, index).trim());
	        last = index + delimiter.length();
	        index = input.indexOf(delimiter, last);
	      }
	      aList.add(input.substring(last).trim());
	    } catch (Exception e) {
	    }
	    return aList;
	  }

	
	
	private ArrayList GetConnectedDevices()
	  {
	    ArrayList finalList = new ArrayList();

	    NetworkInterface link = null;
	    try {
	      // This value is replaced by the first interface of the loop before it is read.
	      link = NetworkInterface.getByInetAddress(Inet4Address.getLocalHost());

	      for (Enumeration enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
	        link = (NetworkInterface)enumeration.nextElement();
	        if (link.isUp())
	        {
	          if (link.getDisplayName().toLowerCase().indexOf("vpn") < 0) {
	            List list = link.getInterfaceAddresses();
	            ArrayList tmpList = new ArrayList();

	            for (int i = 0; i < list.size(); i++) {
	              InterfaceAddress netAdds = (InterfaceAddress)list.get(i);
	              // Repeated addresses on the same interface are processed once.
	              if (tmpList.indexOf(netAdds) >= 0)
	              {
	                continue;
	              }

	              tmpList.add(netAdds);

	              String hostAdd = netAdds.getAddress().toString();

	              // Addresses containing ':' are IPv6 and are skipped; InetAddress.toString may
	              // start with '/', which is removed.
	              if (hostAdd.indexOf(":") < 0)
	              {
	                if (hostAdd.startsWith("/")) {
	                  hostAdd = hostAdd.substring(1);
	                }

	                if (!hostAdd.equals("127.0.0.1")) {
	                  String netMsg = "" + netAdds.getNetworkPrefixLength();
	                  
	                  SubnetUtils subNet = new SubnetUtils(hostAdd + "/" + netMsg);
	                  subNet.setInclusiveHostCount(true);
	                  SubnetUtils.SubnetInfo subInfo = subNet.getInfo();
	                  String[] allAddresses;
	                  if ((allAddresses = subInfo.getAllAddresses()) != null) {
	                    if (allAddresses.length > 0) {
	                      String strAddsFirst = allAddresses[0];
	                      String strAddsLast = allAddresses[(allAddresses.length - 1)];
	
	                      String cmd = EgInstallInfo.getInstallDir() + "/bin/nfping -p10 -g " + strAddsFirst + "/" + strAddsLast + " -w 500 -n 1 -i -l 2";
	
	                      
	                      EgUtilities util = EgUtilities.createInstance();
	                      // The sweep's output is not read; only the arp listing that follows is
	                      // parsed.
	                      util.getExecOutputLines(cmd);
	
	                      cmd = "arp";
	
	                      ArrayList tmpList1 = util.getExecOutputLines(cmd);
	                      
	                      System.out.println(" [EgInsideViewPushThread]  arp command output =>" + tmpList1);
	
	                      if ((tmpList1 != null) && (tmpList1.size() >= 2)) {
	                        ArrayList tmpList2 = (ArrayList)tmpList1.get(0);

	                        String iFace = "Interface: ";

	                        for (int j = 0 ; j < tmpList2.size(); j++) 
	                        {
	                          String next = (String)tmpList2.get(j);

	                          System.out.println(" [EgInsideViewPushThread]   next ==>" + next);

	                          // Header rows, "Interface: " rows, rows with the host's own address
	                          // and static entries are skipped; since "Address" alone matches, any
	                          // row containing that word is dropped.
	                          if ((next.indexOf("Physical Address") >= 0) || (next.indexOf("Address") >= 0) || 
	                            (next.startsWith(iFace)) || (next.indexOf(hostAdd) >= 0) || 
	                            (next.indexOf("static") >= 0))
	                          {
	                            continue;
	                          }
	
	                          StringTokenizer st = new StringTokenizer(next);
	                          if (st.countTokens() >= 3) {
	                            // The first three whitespace tokens are taken as address, hardware
	                            // type and MAC; only the address and MAC reach the list.
	                            String ip1 = st.nextToken();
	
	                            String hwType = st.nextToken();

	                            String mac = st.nextToken();

	                            System.out.println("[EgInsideViewPushThread]   myIp =>" + ip1 + " two =>" + hwType + " mac =>" + mac);
	
	                            if ((ip1 != null) && (ip1.trim().length() != 0)) {
	                              finalList.add(ip1 + "#" + mac);
	                            }
	                          }
	                        }
	                      }
	                    }
	                  }
	                }
	              }
	            }
	          }
	        }
	      }
	    }
	    catch (Exception e) {
	      return finalList;
	    }
	    System.out.println("[EgInsideViewPushThread]  connected devices =>" + finalList);
	    return finalList;
	  }
	 
	  
	public boolean isDone() {
		return _isDone;
	}
	
	public boolean isThreadStarted() {
		return _isThreadStarted;
	}
	
	public String getCommand() {
		// Returns a lowercased copy, so comparisons with it must use lowercase text.
		return cmd.toLowerCase();
	}
	
	public ArrayList getOutput() {
		// Null before run assigns it or when the chosen branch threw; check isDone first.
		return outList;
	}
	
	public static void main( String args[] ) {
		// args[0] is the install home and args[1] the command; the constructor starts the worker,
		// and the output is not printed.
		new EgInsideViewPushThread( args[0] , args[1] );
		
	}
}
