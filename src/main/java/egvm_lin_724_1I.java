import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Upgrade helper for the VM agent: keeps the previous egvmagent.jar as a backup and builds the new
 * one by merging the old and new jar contents. egInstallDir must end with a file separator,
 * because every path here is built by appending a relative name straight onto it.
 */
public class egvm_lin_724_1I implements UpgradeHelper {
	private String egInstallDir = null;
	private String egAgentAutoUpgradeOut = null;
	/**
	 * Only used between relative names; egInstallDir is expected to carry its own trailing
	 * separator.
	 */
	public final static String fileSeparator = System.getProperty("file.separator");
	
	public egvm_lin_724_1I(String inEgInstallDir) {
		egInstallDir = inEgInstallDir;
		// The log is opened in append mode on every write, so its logs directory has to exist
		// before the first message. Otherwise each write only prints an error to stderr.
		egAgentAutoUpgradeOut = egInstallDir + "logs" + fileSeparator + "VmAutoUpgradelog.log";
	}
	/**
	 * Nothing is needed before the install starts.
	 */
	public void preInstallProcessing() {}
	
	
	/**
	 * Runs before a file is replaced. For the agent jar, the current copy is saved and then
	 * renamed to egvmagent.jar.old. The merge in updateEgAgentJar depends on that .old file being
	 * present.
	 */
	public void filePreProcessing(String inFileName) {
		File tFile = new File(egInstallDir + inFileName);
		String tFileName = tFile.getName();
		
		// Only the base name is compared, so a file of that name in any directory triggers the
		// backup.
		if (tFileName.equals("egvmagent.jar")){
			// The byte copy has to be made before the rename below, because it reads
			// lib/egvmagent.jar at its original name.
			saveExistingAgentJarVersion();
			backupTheAgentJarFile();
		}
	}
	
	/**
	 * Copies lib/egvmagent.jar byte by byte into a fixed backup name, removing any earlier backup
	 * first. Returns false when the jar is missing or the copy fails; the caller ignores this
	 * result.
	 */
	private boolean saveExistingAgentJarVersion() {
		String currentAgentJarPath = egInstallDir + "lib"+fileSeparator+"egvmagent.jar";
		// The backup name includes this helper's name, so each helper keeps its own copy.
		String oldAgentJarPath = egInstallDir + "lib"+fileSeparator+"egvmagent_jar_egvm_lin_724_1I_backup";
		FileOutputStream out = null;
		FileInputStream fis = null;
		int ch = 0;
		try {
			// This is opened before the old backup is deleted, so a missing jar leaves any earlier
			// backup in place.
			fis = new FileInputStream(currentAgentJarPath);
			File oldBackupFile = new File(oldAgentJarPath);
			try{

				// A failed delete is not checked, because the FileOutputStream below truncates the
				// file anyway.
				if(oldBackupFile.exists()) oldBackupFile.delete();
			} catch (Exception e){
				System.out.println(e.toString());
			}
			out = new FileOutputStream(oldAgentJarPath);
			while((ch = fis.read()) != -1) {
				out.write(ch);
			}
			out.close();
			fis.close();
			return true;
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			// Closing an already closed stream here is harmless, so the normal path may close
			// twice.
			try {  if(out != null) out.close(); if(fis != null) fis.close(); } catch (Exception e) {}
		}

		return false;
	} // saveExistingAgentJarVersion()

	/**
	 * Runs after the new file is in place. The .gz name triggers the same merge, since it also
	 * reads lib/egvmagent.jar.
	 */
	public void filePostProcessing(String inFileName){
	    File tFile = new File(egInstallDir + inFileName);
		String tFileName = tFile.getName();
		if (tFileName.equals("egvmagent.jar") || tFileName.equals("egvmagent.jar.gz")) {
        			updateEgAgentJar();
        }
	} // filePostProcessing()



	/**
	 * Renames lib/egvmagent.jar to egvmagent.jar.old. Any earlier .old is deleted first, because
	 * renameTo will not overwrite an existing target on every platform. If the rename fails, the
	 * reason is only logged.
	 */
	private void backupTheAgentJarFile (){
		String inFileName = "lib" + fileSeparator + "egvmagent.jar";
		File tFileOld = new File(egInstallDir + inFileName +".old");
		File tFileToBeRenamed = new File(egInstallDir + inFileName );
		File tFileAfterRenaming = new File(egInstallDir + inFileName + ".old" );
		if ( tFileOld.exists() )tFileOld.delete();
		if (tFileToBeRenamed.renameTo(tFileAfterRenaming ))
			this.writeToAgentAutoUpgradeLog("","","Has been renamed to " + tFileAfterRenaming.toString());
		else {
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:backupTheFile()","Could not rename existing " + tFileToBeRenamed);
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:backupTheFile()","Please manually update the file " + tFileToBeRenamed);
		}
	} // backupTheAgentJarFile()



	/**
	 * This does the same rename to .old as backupTheAgentJarFile, for any name relative to
	 * egInstallDir.
	 */
	private void backupTheFile (String inFileName){
		File tFileOld = new File(egInstallDir + inFileName +".old");
		File tFileToBeRenamed = new File(egInstallDir + inFileName );
		File tFileAfterRenaming = new File(egInstallDir + inFileName + ".old" );
		if ( tFileOld.exists() )tFileOld.delete();
		if (tFileToBeRenamed.renameTo(tFileAfterRenaming ))
			this.writeToAgentAutoUpgradeLog("","","Has been renamed to " + tFileAfterRenaming.toString());
		else {
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:backupTheFile()","Could not rename existing " + tFileToBeRenamed);
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:backupTheFile()","Please manually update the file " + tFileToBeRenamed);
		}
	} // backupTheFile()

	/**
	 * Synchronized so that lines from concurrent callers do not interleave. The file is reopened
	 * and closed on each call, so every line is on disk before the method returns. The source is
	 * joined to the message with no separator.
	 */
	private synchronized void writeToAgentAutoUpgradeLog (String inErrorLevel, String inErrorSource, String inMessage) {
		PrintWriter tPW = null;
		try {
			// FileWriter opens in append mode, so earlier log lines are kept across calls and
			// runs.
			tPW = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		} catch (Exception e){ System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file "); return; }
		// Example: level "ERROR", source "src:" and message "m" give "ERROR src:m"; with empty
		// level and source the line is " m".
		tPW.println(new String(inErrorLevel + " " + inErrorSource + inMessage));
		tPW.close();
	}
	/**
	 * Builds egvmagent_tmp.jar from two passes. The first pass takes entries from the old jar, but
	 * only those the new jar lacks, plus every entry ending in _ex.class. The second pass copies
	 * every entry of the new jar that the first pass did not take. The temp file then replaces
	 * egvmagent.jar and the .old backup is deleted. Example: the old jar holds A.class and
	 * B_ex.class and the new one holds A.class, B_ex.class and C.class. The result holds B_ex.class
	 * from the old jar, then A.class and C.class from the new one.
	 */
	private void updateEgAgentJar() {
		JarInputStream impl = null, implOld = null, implCurrent = null;
		JarOutputStream out = null;
	    try{

		    //create a new temp agent jar which will be renamed to egvmagent.jar at the end
	        File tmpJarFile = new File(egInstallDir + "lib"+fileSeparator+"egvmagent_tmp.jar");
			// A leftover temp jar from an earlier run is kept here, but it is truncated when the
			// output stream opens.
			if ( !tmpJarFile.exists()) {
					tmpJarFile.createNewFile();
			}

	        //first copy the agent entries from old
    	    File oldAgentJar = new File(egInstallDir + "lib"+fileSeparator+"egvmagent.jar.old" );
			// Without the backup there is nothing to merge, so the new jar is left untouched.
			if ( !oldAgentJar.exists()) {
                	this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:addICTestsToAgentJar()","  egvmagent.jar.old does not exist");
                	return;
            }


    	    Manifest tManifestOld = null;
    	    JarFile tmpJarInputFile = null;
    	    try {
	    			// The old manifest is read first so that it can be passed to the
	    			// JarOutputStream, which then writes it as the first entry.
	    			tmpJarInputFile = new JarFile ( new File(egInstallDir + "lib"+fileSeparator+"egvmagent.jar.old" ));
	    			// getManifest returns null when the old jar has no manifest, and the output is
	    			// then opened without one.
	    			tManifestOld = tmpJarInputFile.getManifest();
	    	} catch ( Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		try {  if ( tmpJarInputFile != null )  { tmpJarInputFile.close(); tmpJarInputFile = null; }  } catch ( Exception e ) {}
	    	}
		    // This first pass reads only the entry names of the new jar, not its contents.
		    impl = new JarInputStream(new FileInputStream(egInstallDir + "lib"+fileSeparator+"egvmagent.jar" ));
		    // Holds only the entry names of the new jar; it is used to decide which old entries to
		    // skip.
		    Hashtable currentFileList = new Hashtable();
		    JarEntry tJarEntryV = null;
		    while ( ( tJarEntryV = impl.getNextJarEntry()) != null ) {
		    	String tName = tJarEntryV.getName();
			    currentFileList.put(tName,tName);
			    // closeEntry skips the entry's data, so the pass costs only the decompression.
			    impl.closeEntry();
			}
			impl.close();
			impl = null;

			implOld = new JarInputStream(new FileInputStream(egInstallDir + "lib"+fileSeparator+"egvmagent.jar.old" ));
			// the entries taken from the old jar, which the second pass must not add again
			Hashtable takenFromOld = new Hashtable();
			if ( tManifestOld  != null ) {
				out = new JarOutputStream( new FileOutputStream(egInstallDir + "lib"+fileSeparator+"egvmagent_tmp.jar"), tManifestOld);
			} else {
				out = new JarOutputStream( new FileOutputStream(egInstallDir + "lib"+fileSeparator+"egvmagent_tmp.jar"));
			}
			JarEntry tJarEntry = null;

			 while ((tJarEntry = implOld.getNextJarEntry()) != null) {
				String strFileName = tJarEntry.getName();
				// entries present in the new jar are taken from there, except the _ex classes
				if (!strFileName.endsWith("_ex.class") && currentFileList.get(strFileName) != null) continue;
				// A fresh entry is built from the name alone. Copying the old entry would carry
				// its compressed size, which would not match the recompressed data. Each copied
				// entry also gets the current time.
				JarEntry newJarEntry = new JarEntry(strFileName);
				// When the old manifest was passed to the constructor it has already been written,
				// so a second copy would duplicate the entry.
				if (( tManifestOld != null ) && newJarEntry.getName().equals("META-INF/MANIFEST.MF")) continue;
				out.putNextEntry(newJarEntry);
				takenFromOld.put(strFileName, strFileName);
				// The 1024-byte buffer only sets the chunk size; entries of any length are copied
				// whole.
				byte[] temp = new byte[1024];
				int len =0;
				while ((len=implOld.read(temp, 0, temp.length))!=-1){
					out.write(temp,0, len);
				}
				implOld.closeEntry();
				out.closeEntry();
			 }
		     implOld.close();
		     implOld = null;

		     implCurrent = new JarInputStream (new FileInputStream (egInstallDir + "lib"+fileSeparator+"egvmagent.jar" ));

		     // The new jar is read a second time because a JarInputStream cannot be rewound.
		     while ((tJarEntry = implCurrent.getNextJarEntry()) != null) {
				String strFileName = tJarEntry.getName();
				JarEntry newJarEntry = new JarEntry(strFileName);
				// The new jar's own manifest is dropped whenever an old manifest exists, so the
				// old manifest wins.
				if (( tManifestOld != null ) && newJarEntry.getName().equals("META-INF/MANIFEST.MF")) continue;
				// an _ex class the old jar had is kept from there
				if (takenFromOld.get(strFileName) != null) continue;
				out.putNextEntry(newJarEntry);
				byte[] temp = new byte[1024];
				int len =0;
				while ((len=implCurrent.read(temp, 0, temp.length))!=-1){
					out.write(temp,0, len);
				}
				implCurrent.closeEntry();
				out.closeEntry();
		    }
			implCurrent.close();
			implCurrent = null;

			// The output must be closed before the rename so that the zip central directory is
			// complete.
			out.close();
			out = null;

			File existingAgentJarfile = new File(egInstallDir + "lib"+fileSeparator+"egvmagent.jar");

			// Each delete result is appended to the log as true or false.
			this.writeToAgentAutoUpgradeLog ("" , "" , "deleting egvmagent.jar file....."+existingAgentJarfile.delete());
			this.writeToAgentAutoUpgradeLog ("" , "" , "deleting egvmagent_old.jar file....."+oldAgentJar.delete());

			// The rename only happens after egvmagent.jar has been deleted. If it fails, the
			// merged jar stays under egvmagent_tmp.jar and nothing is logged for that case.
			if (tmpJarFile.renameTo(existingAgentJarfile)){
					this.writeToAgentAutoUpgradeLog ("" , "" , "Newly created egvmagent_tmp.jar has been renamed to egvmagent.jar");
			}




        } catch (InterruptedIOException e) {
            e.printStackTrace();
	    	this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:While adding the IC Tests to AgentJar...",e.toString());
	    } catch (FileNotFoundException fne){
        	fne.printStackTrace();
		    this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:While adding the IC Tests to AgentJar...",fne.toString());
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
            this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:While adding the IC Tests to AgentJar...",ioe.toString());
    	} finally {
    		// These close whatever an early throw left open; the normal path has already set them
    		// to null.
    		try { if (impl != null) impl.close(); } catch (Exception e) {}
    		try { if (implOld != null) implOld.close(); } catch (Exception e) {}
    		try { if (implCurrent != null) implCurrent.close(); } catch (Exception e) {}
    		try { if (out != null) out.close(); } catch (Exception e) {}
    	}
	} // updateEgAgentJar()



	private void changePermission(String path) {
		try {
			if (!new File(path).exists())
				return;
			// Start and stop scripts get owner-only 700; everything else gets 755.
			String changePermCommand = "chmod 755 " + path;
			if (path != null && (path.endsWith("stop_vmagent") || path.endsWith("start_vmagent"))) {
				changePermCommand = "chmod 700 " + path;
			}
			// exec splits this string at whitespace, so the path must not contain spaces.
			Process p = Runtime.getRuntime().exec(changePermCommand);
			p.waitFor();
			// A non-zero chmod exit is only logged and does not stop the install.
			if (p.exitValue() != 0) {
				this.writeToAgentAutoUpgradeLog("", "", "Unable to change file permissions..for :" + path);
			}
		}
		catch (IOException ioe) {
			this.writeToAgentAutoUpgradeLog("ERROR", "egvm_lin_724_1I:changePermission()", ioe.toString());
		}
		catch (InterruptedException ie) {
			this.writeToAgentAutoUpgradeLog("ERROR", "egvm_lin_724_1I:changePermission()", ie.toString());
		}
	} // changePermission()

	private void changePermissionForFolder(String path){
		try{ 
			if (!new File(path).exists())
				return;
			// Folders are changed recursively. A path ending in a start or stop script name still
			// gets a non-recursive 700.
			String changePermCommand = "chmod -R 755 " + path;
			if(path != null && (path.endsWith("stop_vmagent") || path.endsWith("start_vmagent"))){
				changePermCommand = "chmod 700 " + path;
			}
			// exec splits this string at whitespace, so the path must not contain spaces.
			Process p = Runtime.getRuntime().exec(changePermCommand);
			p.waitFor();
			if (p.exitValue() != 0){
				this.writeToAgentAutoUpgradeLog("","","Unable to change file permissions..for :" + path);
			}
		} 
		catch (IOException ioe) {
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:changePermission()",ioe.toString());
		}
		catch (InterruptedException ie) {
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:changePermission()",ie.toString());
		}    
	} // changePermissionForFolder()
	
	/**
	 * Returns true when the directory already exists or was created. It also returns true if the
	 * path exists as a plain file.
	 */
	public boolean createDirIfNeeded (String inDirName){
		boolean retValue = false;
		File tDir = new File(inDirName);
		// mkdirs also creates any missing parent directories, and it returns false if any of them
		// cannot be made.
		if (!tDir.exists()) retValue = tDir.mkdirs();
		else retValue = true;
		return retValue;
	}
	
	/**
	 * Recursively copies the tree under srcDir into destDir and overwrites files of the same name.
	 * A missing, unreadable or empty srcDir counts as success. A failure on one file is logged and
	 * the copy carries on, so a true result does not mean every file was copied.
	 */
	public boolean copyFiles (String srcDir, String destDir){
	
		try {
			File tFileObj = null;
			File[] tFileList = new File(srcDir).listFiles();
			if(tFileList == null || tFileList.length <= 0) return true;
			for (int i=0; i < tFileList.length; i++){
									
				this.writeToAgentAutoUpgradeLog("","","--------------------");
				
				if(tFileList[i].isDirectory()){
						// The results of the directory creation and the nested copy are ignored,
						// so failures below only show in the log.
						this.createDirIfNeeded(destDir + fileSeparator +tFileList[i].getName());
						this.copyFiles(srcDir + fileSeparator + tFileList[i].getName(), destDir + fileSeparator +tFileList[i].getName());
				} else {	
				
				
					try{
						// The destination keeps the source file's name.
						tFileObj = new File( destDir + fileSeparator + tFileList[i].getName());
						this.writeToAgentAutoUpgradeLog("","",destDir + fileSeparator + tFileList[i].getName());
						if(!tFileObj.exists()) tFileObj.createNewFile();				

						// Opening the stream truncates an existing destination, which is how files
						// of the same name are overwritten.
						BufferedOutputStream tOut = new BufferedOutputStream(new FileOutputStream (tFileObj));
						BufferedInputStream tIn = new BufferedInputStream (new FileInputStream (srcDir + fileSeparator + tFileList[i].getName()));
		
						byte[] temp = new byte[1024];
						int len =0;
						while ((len=tIn.read(temp, 0, temp.length))!=-1){
							tOut.write(temp,0, len);
						}
						tOut.flush();
						tOut.close();
						tOut = null;			
						tIn.close();
						tIn = null;
						this.writeToAgentAutoUpgradeLog("","",destDir + fileSeparator + tFileList[i].getName() + " has been copied");
						
					}catch (Exception e){
					this.writeToAgentAutoUpgradeLog("Error","",e.getMessage());			
					}

				}

			} 

		} catch (Exception e) {
			 this.writeToAgentAutoUpgradeLog("Error","",e.getMessage());
			return false;
		}
			
		return true;
	}
	
	/**
	 * Deletes depth first, since a directory can only be removed once it is empty. Stops and
	 * returns false at the first child that cannot be deleted.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
		   String[] children = dir.list();
		   // Children are deleted before the directory itself, since only an empty directory can
		   // be removed.
		   for (int i=0; i<children.length; i++) {
		       boolean success = deleteDir(new File(dir, children[i]));
		       if (!success)return false;
		   }
		}

		// The directory is now empty so delete it
		return dir.delete();
	}
	/**
	 * The helper deletes its own class file once it is done. The success message is logged even
	 * when no file was found.
	 */
	public void postInstallProcessing() {
		// Change the permission of the following files
		changePermission(egInstallDir + "/bin/configure_igel.sh");
		// egInstallDir already ends with a separator, so these paths hold a doubled slash, which
		// the file system treats as one.
		changePermission(egInstallDir + "/bin/egvmagent.service");
		changePermission(egInstallDir + "/bin/fping");
		changePermission(egInstallDir + "/bin/iVMAgent_linux");
		changePermission(egInstallDir + "/bin/iVMAgent_linux_x64");
		changePermission(egInstallDir + "/bin/silent_install_vmagent");
		try {
			// The helper's class file sits at the install root under the helper's own name.
			File helperObjFile = new File(egInstallDir+ "egvm_lin_724_1I.class");
			if(helperObjFile != null && helperObjFile.exists()) helperObjFile.delete();
			writeToAgentAutoUpgradeLog("","","Deleted helper class egvm_lin_724_1I.class");
		} catch (Exception e){}
	}
	private void executeCommand (String command){
		try {
			Runtime.getRuntime().exec(command);
			int exitVal = 0;
			this.writeToAgentAutoUpgradeLog("INFO","exit value ",String.valueOf(exitVal));
			if(exitVal != 0){
				this.writeToAgentAutoUpgradeLog("","","Unable to execute the command " + command);
			}
		} catch (IOException ioe) {
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:executeCommand()",ioe.toString());
		}catch (Exception ie) {
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:executeCommand()",ie.toString());
		}
	} // executeCommand()

	/*  ******************* HELPER FUNCTIONS *********************** */
	
	
	public boolean store(String sFilePath, ArrayList propertyLines) {
        try {
			// A null or empty list writes nothing and returns false, leaving any existing file
			// untouched.
			if (propertyLines==null || propertyLines.size()==0) return false;
			// The file is written as UTF-8, with each line followed by the platform line
			// separator.
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(sFilePath), "UTF-8");
			BufferedWriter out= new BufferedWriter(w); 
			for ( int i=0; i<propertyLines.size(); i++) {
				String fileLine = (String) propertyLines.get(i);
				out.write(fileLine, 0, fileLine.length());
				out.newLine();
			}
			if ( out != null ) out.close();
			return true;
		} catch (  Exception e ) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns null when the file does not exist and an empty list on a read error, so callers can
	 * tell the two cases apart. Blank lines are dropped.
	 */
	public ArrayList readFile(String fileName) {
		ArrayList fileList = new ArrayList(); 
		try {
		    if ( !( new File(fileName).exists() )) return null;
			// The file is read with the platform default charset, unlike store, which writes
			// UTF-8.
			InputStreamReader reader = new InputStreamReader(new FileInputStream(fileName));
			BufferedReader bReader = new BufferedReader(reader);
			String line = bReader.readLine();
			while(line != null) {
				// Only empty lines are dropped; a line of spaces is kept.
				if (!line.equals("") && line.length()>0 ) {
					fileList.add(line);
				}
				line = bReader.readLine();
			} 
			if (bReader != null) bReader.close();
			if (reader != null) reader.close();

		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList();
		}
		return fileList;
	}


	private void killOtherExecProcesses(String inProcName) {
		String processName = inProcName;
		// Runs through getCommandOutputLine, which uses sh -c so that the pipe works. /usr/ucb/ps
		// is preferred where it exists.
		String command = "ps -axww | grep "+processName;
		if (new File("/usr/ucb/ps").exists()) {
			command = "/usr/ucb/ps -axww | grep "+processName;
		}
	
		this.writeToAgentAutoUpgradeLog ("" , "" , inProcName +"<- procname :executed command to kill process " + command );
		// The grep process's own command line also contains the name, so it can appear in this
		// list.
		ArrayList  processList = this.getCommandOutputLine(command);
		this.writeToAgentAutoUpgradeLog ("" ,"" ,command + " Command Output "+processList);
		if (processList == null || processList.size() <=0  ) return ;
		for (int i=0;i<processList.size(); i++) {
			String aLine = (String) processList.get(i);
			aLine = aLine.trim();
			String pID = "";
			String procName = "";
			// Each line is trimmed and split at its first space. Example: "1234 java -jar x" gives
			// pid "1234" and name "java -jar x". A line with no space leaves the pid empty.
			if ( aLine != null && aLine.indexOf(" ") > 0 )pID = aLine.substring(0,aLine.indexOf(" "));
				procName = aLine.substring(aLine.indexOf(" ")+1 );
				this.writeToAgentAutoUpgradeLog ("","",pID+" pid <--> processName "+procName);
				// This is a substring match, so any process whose command line contains the name
				// is killed.
				if (procName.indexOf(processName) >= 0  ) {
					// The kill goes through the same shell runner, and its output is only logged.
					getCommandOutputLine("kill -9 "+pID);
					this.writeToAgentAutoUpgradeLog ("",""," pid <--> killed pid  "+pID);
				}
		}
	}
	/**
	 * Returns the stdout lines of the command run under the shell; stderr is only logged. An empty
	 * list is returned on any exception.
	 */
	public  ArrayList getCommandOutputLine(String strCommand)
	{
		this.writeToAgentAutoUpgradeLog ("","","Inside getCommandOutputLine strCommand is  "+strCommand);
		Runtime r = null; 
		Process proc = null;
		BufferedReader errorReader = null;
		BufferedReader outputReader = null;
		ArrayList alList = new ArrayList();
		// The shell path is looked up again on every call, by running another process.
		String sh = getShell();
		String[] commander = new String[] { sh, "-c", strCommand };
		try
		{
			r = Runtime.getRuntime();
			proc = r.exec(commander);
			// The exit status is not checked; output is collected whether the command succeeded or
			// not.
			proc.waitFor();
			errorReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			outputReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String strLine = null;
			ArrayList aListReturn = new ArrayList(); 
			// All of stdout is read before stderr.
			while((strLine=outputReader.readLine()) != null ) {aListReturn.add(strLine);}
			ArrayList aListError = new ArrayList();		
			while((strLine=errorReader.readLine()) != null ) aListError.add(strLine);
			this.writeToAgentAutoUpgradeLog ("","","Inside getCommandOutputLine aListReturn is  "+aListReturn);
			this.writeToAgentAutoUpgradeLog ("","","Inside getCommandOutputLine aListError is  "+aListError);				 
			// Only a fully read stdout replaces the empty list, so an exception returns an empty
			// list.
			alList = 	aListReturn;			
						
		}catch(Exception e){
			e.printStackTrace();
			this.writeToAgentAutoUpgradeLog ("","","Inside getCommandOutputLine error is  "+e.getMessage());
		}finally{
			try{
				if (outputReader != null) outputReader.close();
				if (errorReader != null) errorReader.close();
			}catch(Exception e){}

		} 
		return alList;
	}
	
	
	
	/**
	 * Returns the first line printed by "which sh". It returns a single space when nothing was
	 * printed, and that space would then be used as the shell path.
	 */
	public String  getShell(){
		Runtime r = null; 
		Process proc = null;
		BufferedReader errorReader = null;
		BufferedReader outputReader = null;
		ArrayList alList = new ArrayList();
		try
		{
			r = Runtime.getRuntime();
			// This runs with no shell, so the absolute path to which is needed.
			proc = r.exec("/usr/bin/which sh");
			
			proc.waitFor();
			errorReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			outputReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String strLine = null;
			ArrayList aListReturn = new ArrayList(); 
			while((strLine=outputReader.readLine()) != null ) {aListReturn.add(strLine);}
			ArrayList aListError = new ArrayList();		
			while((strLine=errorReader.readLine()) != null ) aListError.add(strLine);
			this.writeToAgentAutoUpgradeLog ("" , "" ,"Inside getShell aListReturn is  "+aListReturn);
			this.writeToAgentAutoUpgradeLog ("" , "" ,"Inside getShell aListError is  "+aListError);				 
			alList = 	aListReturn;			
						
		}catch(Exception e){
			e.printStackTrace();
			this.writeToAgentAutoUpgradeLog ("" , "" ,"Inside getShell error is  "+e.getMessage());
		}finally{
			try{
				if (outputReader != null) outputReader.close();
				if (errorReader != null) errorReader.close();
			}catch(Exception e){}

		} 
		if ( alList == null || alList.size() == 0 ) return " ";
		return (String)alList.get(0);
	}




	
	private void executeCommand1 (String command){
		try {
			// exec splits the command at whitespace, with no shell, so pipes and quoting are not
			// interpreted.
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			if(p.exitValue() != 0){
				this.writeToAgentAutoUpgradeLog("","","Unable to execute the command " + command);
			}
		} catch (IOException ioe) {
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:executeCommand()",ioe.toString());
		} catch (InterruptedException ie) {
			this.writeToAgentAutoUpgradeLog("ERROR","egvm_lin_724_1I:executeCommand()",ie.toString());
		}catch (Exception e) {
			this.writeToAgentAutoUpgradeLog("ERROR","ega_win2012_621_1I:executeCommand()",e.toString());
		}
	} 


	/**
	 * Creates an empty eg_counter.ini when it is missing, so the load always has a file to read.
	 * On an IO error it returns whatever properties were loaded before the failure, possibly none.
	 */
	public Properties loadEgCounterIniFile () {
		Properties aProps = new Properties();
		FileInputStream fis = null;
		try {
			// The doubled separator before config resolves as a single one, giving
			// agent/config/eg_counter.ini under the install directory.
			File iniFileObj = new File (egInstallDir+"agent"+fileSeparator+"/config/eg_counter.ini" );
			// createNewFile throws when the config directory is missing, and that path ends with
			// the empty result.
			if ( ! iniFileObj.exists() ) iniFileObj.createNewFile();
			fis = new FileInputStream(iniFileObj);
			aProps.load(fis);
			fis.close(); fis = null;
			return aProps;
		} catch (IOException ioe) {
			if ( fis != null ) {
				try { fis.close(); } catch ( Exception e ) {}
				fis = null;
			}
		} 
		return aProps;
	}  // loadEgCounterIniFile

}
