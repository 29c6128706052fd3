import com.eg.EgCrypt;
import com.eg.EgManagerObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * Installs an upgrade package for the eG VM agent: verifies the package checksums, stops the VM agent,
 * extracts the files of the (zip) package into the install directory and starts the VM agent again.
 * If the package contains a helper class named after the package, that class is loaded and drives the upgrade.
 *
 * Usage: This is a standalone java class. So invoke it from the command line as
 *
 * java EgVmAgentPackageInstaller -absolutePathOfPackage <path Of upgrade package > -eGVminstallDir <eGVmAgentInstallDir> <option> <upgradePackID>
 *
 * Should not start as a thread inside the VM agent.
 */

public class EgVmAgentPackageInstaller {

	String eGVmInstallDir = "";
	String absolutePathOfPackage = "";
	String upgradePackID = "";
    private File VMAgentPackage        = null;
    private boolean isUpgradeSuccessful         = true;
    private boolean deletePackage               = true;
    
    private String fileSeparator = System.getProperty("file.separator"); 
    private boolean useHelper = true;
    private UpgradeHelper upgradeHelper = null;
    
    private boolean isItAFullPackage = false;
    
    private HashMap mapFileCheckSum = new HashMap();
	
    /**
     * Invokes the installer with parameters
     * @param argv <br> -absolutePathOfPackage <PathOfUpgradePackage> <br> -eGVmInstallDir <egvmagentInstallDir> <br> the upgrade package ID at index 5
     */
    public static void main(String[] argv) {
    	if (argv == null || argv.length < 6) {
    		System.out.println("Usage : EgVmAgentPackageInstaller"
    			   + " -absolutePathOfPackage <path Of upgrade package > -eGVminstallDir <eGVmAgentInstallDir>");
    		return;
    	}
    	
    	String absolutePathOfPackage = argv[1];
		String eGVmInstallDir = argv[3];
		String upgradePackID = argv[5];
		

		// set the upgradethread status to true
		String strMgrFile = eGVmInstallDir + "/lib/eg_manager.ini";
		if ( !(new File(strMgrFile)).exists() )
			strMgrFile = eGVmInstallDir + "/lib/eg_managersetup.ini";
	           
		Properties mgrIniProps	= EgManagerObject.loadEgManagerIniFile(strMgrFile);
		
		// Set the UpgradeThreadStarted in lib/eg_manager.ini" to true
		mgrIniProps.put("UpgradeThreadStarted", "true");
		EgManagerObject.storeEgManagerIniFile( mgrIniProps, strMgrFile);
		mgrIniProps = null;
    	
        // Invocation parameters

        EgVmAgentPackageInstaller installer = new EgVmAgentPackageInstaller(absolutePathOfPackage, eGVmInstallDir, upgradePackID);
                
        if (! installer.installThePackage()) {
            installer.writeToVmAgentAutoUpgradeLog("INFO ", "EgVmAgentPackageInstaller : Installation failed", "");
            installer.logToErrorFile("ERROR", "EgVmAgentPackageInstaller", "Installation Failed");
        }
        
    }
    
    // Upgrade log : <installDir>/logs/VmAutoUpgradelog.log
    String egVmAgentAutoUpgradeOut = "";
    // Error log : <installDir>/logs/error_log
    String s_errorlog = "";
    
    public EgVmAgentPackageInstaller(String upgradePackageName, String installDir, String upgradePackID) {
    	this.absolutePathOfPackage = upgradePackageName;
    	this.eGVmInstallDir = installDir;
    	this.upgradePackID = upgradePackID;
    	VMAgentPackage = new File(absolutePathOfPackage);
	    if (! eGVmInstallDir.endsWith(fileSeparator))
	    		eGVmInstallDir += fileSeparator;
		egVmAgentAutoUpgradeOut = eGVmInstallDir + "logs" + fileSeparator + "VmAutoUpgradelog.log";
		s_errorlog = eGVmInstallDir + "logs" + fileSeparator + "error_log";
    }
    
    // Main function to be called by outside classes
    public boolean installThePackage(){
    	
    	writeToVmAgentAutoUpgradeLog(
   			 "","","==============================================================================");
    	writeToVmAgentAutoUpgradeLog(
    			"","", " VM Agent Auto Upgrade " + new Date());
    	writeToVmAgentAutoUpgradeLog(
     			 "","","==============================================================================");
    	
    	if (isPackageCorrupted()) {
    		updateThreadStatus();
    		return false;
    	}
    	writeToVmAgentAutoUpgradeLog("", "", "************* Installation Process started  ***************");
    	if (! stopVMAgent()) {
    		writeToVmAgentAutoUpgradeLog(
    				"ERROR","EgVmAgentPackageInstaller:installThePackage()","Could not stop the Vm agent. Can't upgrade Vm agent");
    		logToErrorFile(
    				"ERROR","EgVmAgentPackageInstaller" ,"Could not stop the Vm agent. Can't upgrade Vm agent");
    		updateThreadStatus();
    		return false;
    	}
    	
    	extractAllFiles();
    	
        if (isUpgradeSuccessful) {
			// Update the lib/eg_manager.ini
			updateManagerIni();
        }

    	startVmAgent();
    	
    	updateThreadStatus();
    	
        return isUpgradeSuccessful;
    }
    
    
    
    /*
     * Unused check that always reports the package as not corrupted.
     */
    private boolean dummy() {
    	return false;
    }
    
 
    /**
     * Checks if the package is corrupted. Performed by extracting the checksum file and comparing the checksums.
     * 
     * @return corrupted
     */
    private boolean isPackageCorrupted() {
    	boolean corrupted = false;
    	writeToVmAgentAutoUpgradeLog(
    			"","" , "Checking the downloaded package");
    	
    	if (VMAgentPackage.length() == 0) {
    		writeToVmAgentAutoUpgradeLog(
    				"","" , "Package size is 0 bytes. Can't install");
    		return true;
    	}
    	
    	FileInputStream fis = null;
    	ZipInputStream zis = null;
    	try { 
            String vmPackageName = VMAgentPackage.getName();
			String fileName = vmPackageName.substring(0,vmPackageName.length() - 4);
			
            EgCrypt.setCryptMode(1);
            
            String encryptedFileName = EgCrypt.encrypt(fileName);
            
        	boolean isSuccess = extractPackageChecksum(
            		encryptedFileName);
            
        	if (isSuccess) {
                BufferedReader br = null;
        		try {
                    br = new BufferedReader(new FileReader(eGVmInstallDir + "/" + encryptedFileName));
                    for (String line = null; ((line = br.readLine()) != null);) {
                    	if (line != null && line.length() > 0) {
                            // now decrypt all the lines
                            String checksumDetails = EgCrypt.decrypt(line);
                            int checkLength = checksumDetails.indexOf("=");
                            if (checkLength > -1) {
                        		String fileNameForChecksum = checksumDetails.substring(0, checkLength);
                        		String checksumValue = checksumDetails.substring(checkLength+1);
                        		fileNameForChecksum = recreateFileName(
                        				fileNameForChecksum);
                        		mapFileCheckSum.put(fileNameForChecksum, checksumValue);
                            }
                    	}
                    }		            
        		} catch (Exception e) {
        			e.printStackTrace();	
        		} finally {
        			try {
        				if (br != null) br.close();
        				br = null;
        			} catch (Exception exin) {}
        		}
        	}

        	//////////////////////////////////////////////////////////////////////////////
        	// checksums for all the files are here, now read from the zipstream again 
        	// and compare the MD5 checksum of every file against the expected one
            //////////////////////////////////////////////////////////////////////////////
            
    		fis = new FileInputStream(VMAgentPackage);
    		zis = new ZipInputStream(fis);
    		ZipEntry ze = null;
    		
    		while ((ze = zis.getNextEntry()) != null) {
    			String zeName = ze.getName();
    			zeName = recreateFileName(zeName);
    			if (
    					zeName != null && zeName.length() > 0 && 
    					(zeName.equalsIgnoreCase(encryptedFileName) ||
    					zeName.endsWith("_Manifest.xml"))
    				) {
    				continue;
    			}
    			
    			
    			String expectedChecksum = (String) mapFileCheckSum.get(zeName);
    			String currentChecksum = "";
    			
                try {
					MessageDigest md = MessageDigest.getInstance("MD5");
	                DigestInputStream dis = new DigestInputStream(zis, md);
	                while(dis.read() != -1){ } ;
	                byte[] digest = md.digest();
					StringBuilder sb = new StringBuilder();
					for (int i=0; i<digest.length; i++) {
						sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
					}
					currentChecksum = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}

                zis.closeEntry();
                
                if (expectedChecksum == null || currentChecksum == null || ! expectedChecksum.equalsIgnoreCase(currentChecksum)) {
                	corrupted = true;
                	break;
                }
            }
                
    		zis.closeEntry();
    		zis.close();
    		fis.close();
    		
    		writeToVmAgentAutoUpgradeLog(
    				"","" , "Package is not corrupt");        
    	} catch (IOException io) {
    		writeToVmAgentAutoUpgradeLog(
    				"","" , "Package is not corrupt    " + io.toString());
    		corrupted = true;
    	} finally {
    		try {
    			if (zis != null) zis.close();
    			if (fis != null) fis.close();
    		} catch (Exception exin) {}
    	}
        return corrupted;
    }
    
    /**
     * Reads in all files from the zip package and installs them on top of the existing files
     *
     */
    private boolean extractAllFiles() {
    	
    	FileInputStream fis = null;
    	ZipInputStream zis = null;
    	
    	writeToVmAgentAutoUpgradeLog(
    			"", "" , "Installing the package " + VMAgentPackage);
 

        ////////////////////////////////////////////////////////////////////////////
        // Instantiate the Helper class.
        // The helper class is looked up in the root of the package and carries the
        // same name as the package (without its extension). It is extracted to
        // <eGVmInstallDir>/<name>.class and instantiated with the install dir.
        // preInstallProcessing / postInstallProcessing are invoked around the
        // installation, filePreProcessing / filePostProcessing around each file.
        // Without a helper, the built-in preProcessing / postProcessing are used.
        ////////////////////////////////////////////////////////////////////////////
    	
        String vmPackageName = VMAgentPackage.getName();
		String helper = vmPackageName.substring(0,vmPackageName.length() - 4); 
		// the package name without its 4-character extension
    	boolean useHelper = extractHelperClass(helper);
    	
    	
 //   	 Invocation of EgClassLoader and loading of the Helper class starts here
        
        String encryptedFileName = EgCrypt.encrypt(helper);
            
        if (useHelper) {
			try {
				EgClassLoader loader= new EgClassLoader(eGVmInstallDir);
	            Class class1 = loader.loadClass(helper);
	            
	            Class arguments[] = new Class[1];
	            arguments[0] = Class.forName("java.lang.String");	            
	            Constructor constructor = class1.getConstructor(arguments);

	            Object obj = constructor.newInstance(new Object[]{eGVmInstallDir});
	            
	            upgradeHelper = (UpgradeHelper)obj;
	            
	            System.out.println("EgClassLoader has successfully loaded " +helper+".class");
			} catch (ClassNotFoundException cfne) {
				logToErrorFile(
						"ERROR","EgVmAgentPackageInstaller:extractAllFiles()",
	    				cfne.toString());
				useHelper = false;
			} catch (InstantiationException ie) {
				logToErrorFile(
						"ERROR","EgVmAgentPackageInstaller:extractAllFiles()",
	    				ie.toString());
				useHelper = false;
			} catch (ClassCastException cce) {
				logToErrorFile(
						"ERROR","EgVmAgentPackageInstaller:extractAllFiles()",
	    				cce.toString());
				useHelper = false;
			} catch (Exception e) {
				logToErrorFile(
						"ERROR","EgVmAgentPackageInstaller:extractAllFiles()",
	    				e.toString());
				useHelper =  false;
			}
        }
        
//        Invocation of EgClassLoader and loading of the Helper class ends here

        try { 
    		fis = new FileInputStream(VMAgentPackage);
    		zis = new ZipInputStream(fis);
    		ZipEntry ze = null;
    		
    		if (useHelper) {
    			upgradeHelper.preInstallProcessing();
    		}
    		
    		while ((ze = zis.getNextEntry()) != null) {
    			writeToVmAgentAutoUpgradeLog(
    					"", "" , "--------------------");
    			
    			String entityName = ze.getName();
    			
    			entityName = recreateFileName(entityName);
    			
    			String fileNameWithPath = eGVmInstallDir + entityName; 
    			writeToVmAgentAutoUpgradeLog(
    					"" ,"" , fileNameWithPath); 
    			
    			if (entityName.equalsIgnoreCase("eGVmAgent_manifest.xml")) {
    				continue;
    			}
    			
    			if (! isWithinInstallDir(fileNameWithPath)) {
    				writeToVmAgentAutoUpgradeLog(
    						"ERROR","EgVmAgentPackageInstaller:extractAllFiles()",
    						"Skipping entry outside the install directory: " + entityName);
    				continue;
    			}
    			
                if (useHelper) {
                	System.out.println(
                			"Going to call filePreProcessing on " + upgradeHelper.getClass().getName());
                	System.out.println("Calling the upgradeHelper for the file : " + entityName);
                	upgradeHelper.filePreProcessing(entityName);
                } else {
                	preProcessing(entityName);
                }
               
    			BufferedOutputStream bos = null;
    			try {
    			 createDirIfNeeded(fileNameWithPath);
    			 
    			 File fileToWrite = new File(fileNameWithPath);
	    			 if (!fileToWrite.exists()) {
	    				 fileToWrite.createNewFile();
	    			 }

    				
    				bos = new BufferedOutputStream(
    						new FileOutputStream(fileToWrite));
    				
    				byte[] b = new byte[1024];
    				int count = 0;
    				while((count = zis.read( b, 0, b.length )) != -1) {
                        bos.write( b, 0, count );
    				}
    				zis.closeEntry();
    				bos.flush();
    				bos.close();

    				writeToVmAgentAutoUpgradeLog(
    						"","" , fileNameWithPath + " has been copied");
    				
    			} catch (FileNotFoundException fnfe) {
    				deletePackage = false;
    				isUpgradeSuccessful = false;
    				writeToVmAgentAutoUpgradeLog(
    						"ERROR","EgVmAgentPackageInstaller:extractAllFiles()",
    						fnfe.toString());
    			} catch (IOException fnfe) {
    				deletePackage = false;
    				isUpgradeSuccessful = false;
    				writeToVmAgentAutoUpgradeLog(
    						"ERROR","EgVmAgentPackageInstaller:extractAllFiles()",
    						fnfe.toString());
    			} finally {
    				try {
    					if (bos != null) bos.close();
    				} catch (Exception exin) {}
    			}
    				
                if (useHelper) {
                	upgradeHelper.filePostProcessing(entityName);
                } else {
                	postProcessing(entityName);
                }
    		} // for each entry in the package
    		
    		fis.close();
    		zis.close();
    		
            if (useHelper) {
            	upgradeHelper.postInstallProcessing();
        		
        		if (deletePackage && VMAgentPackage.exists()) {
        			writeToVmAgentAutoUpgradeLog(
        					"","" , "Deleted the downloaded Package " + VMAgentPackage.delete());
        		}
            } else {
        		if (deletePackage && VMAgentPackage.exists()) {
        			writeToVmAgentAutoUpgradeLog(
        					"","" , "Deleted the downloaded Package " + VMAgentPackage.delete());
        		}
            }
            
          //delete the encrypted checksum
			File encryptData = new File(eGVmInstallDir + "/"+encryptedFileName);
			if (encryptData!=null && encryptData.exists())
				encryptData.delete();
            
    		writeToVmAgentAutoUpgradeLog(
    				"","" , "Installed the package");

    			       
    	} catch (FileNotFoundException fnfe) {
    		isUpgradeSuccessful = false;
    		writeToVmAgentAutoUpgradeLog(
    				"ERROR","EgVmAgentPackageInstaller:extractAllFiles()",
    				fnfe.toString());
    	} catch (IOException e) {
    		isUpgradeSuccessful = false;
    		writeToVmAgentAutoUpgradeLog(
    				"ERROR","EgVmAgentPackageInstaller:extractAllFiles()",
    				e.toString());
    	} finally {
    		try {
    			if (zis != null) zis.close();
    			if (fis != null) fis.close();
    		} catch (Exception exin) {}
    	}
    	
    	return isUpgradeSuccessful;
    }
    
    /**
     * Extracts the Helper class which helps in upgrading the VM agent (or any other product)
     * 
     * @param helper Name of the Helper class
     * 
     * @return True if the helper class was found and extracted, false otherwise
     */
    private boolean extractHelperClass(String helper) {
    	String helperClass = helper + ".class";
    	FileInputStream fis = null;
    	ZipInputStream zis = null;
    	try { 
    		fis = new FileInputStream(VMAgentPackage);
    		zis = new ZipInputStream(fis);
    		ZipEntry ze = null;
    		
    		while ((ze = zis.getNextEntry()) != null) {
    			String entityName = ze.getName();
    			if (entityName.equals(helperClass)) {
        			String fileNameWithPath = eGVmInstallDir + helperClass; 
        			File fileToWrite = new File(fileNameWithPath);
               
    				BufferedOutputStream bos = null;
    				bos = new BufferedOutputStream(
    						new FileOutputStream(fileToWrite));
    				
    				byte[] b = new byte[1024];
    				int count = 0;
    				while((count = zis.read( b, 0, b.length )) != -1) {
                        bos.write( b, 0, count );
    				}
    				zis.closeEntry();
    				bos.flush();
    				bos.close();

    				writeToVmAgentAutoUpgradeLog(
    						"", "" , "HelperClass, " + fileNameWithPath + ", has been extracted");
    				return true;
    			}
    		}
    		
    	} catch (FileNotFoundException fnfe) {
    		writeToVmAgentAutoUpgradeLog(
    				"ERROR","EgVmAgentPackageInstaller:extractHelperClass",
    				fnfe.toString());
    	} catch (IOException e) {
    		writeToVmAgentAutoUpgradeLog(
    				"ERROR","EgVmAgentPackageInstaller:extractHelperClass",
    				e.toString());
    		
    	} finally {
    		try {
				fis.close();
				zis.close();
			} catch (Exception exin) {
				
			}
    	}
    	return false;
    }
    
    /*
     * Prepares any data for later processing, used if the Helper class is not present
     * Ex backing up the existing egvmagent.jar
     */
    private void preProcessing(String file){
        // get the File handler for the file passed
        File existingFile = new File(eGVmInstallDir + file);
        
        if (existingFile.getName().equals("egvmagent.jar")) {
            //store away the egvmagent.jar and a backup copy of it
            saveExistingAgentJar();
            saveExistingAgentJarVersion();    		
        }
    }
        
    /*
     * Does all the post processing of the unzipped file, used if the Helper class is not present
     * Ex merging the entries of the previous egvmagent.jar into the new one
     */
    private void postProcessing(String file) {
        // get the File handler for the file passed
        File existingFile = new File(eGVmInstallDir + file);
        
        if (existingFile.getName().equals("egvmagent.jar")) {
        	updateEgAgentJar();
        }
    }
    

    private boolean saveExistingAgentJarVersion()
    {
        String existingAgentJar = eGVmInstallDir+"lib" + fileSeparator + "egvmagent.jar";
        String existingEgAgentJarVersion = eGVmInstallDir+"lib" + fileSeparator + "egvmagent_jar_eGVmAgent_backup";
        
		// Copy the existing egvmagent.jar to <eGVmInstallDir>/lib/egvmagent_jar_eGVmAgent_backup
        int pos = 1;

        FileInputStream egvmagentJarIn    = null;
        FileOutputStream fileOut = null;
        
        try {
            egvmagentJarIn    = new FileInputStream(existingAgentJar);

            File f = new File(existingEgAgentJarVersion);
            try {
                 if (f.exists()){
                 	f.delete();
                 }
            }catch(Exception e){
                System.out.println(e.toString());
            }
            
            fileOut = new FileOutputStream(existingEgAgentJarVersion);

            while((pos=egvmagentJarIn.read())!=-1)
                fileOut.write(pos);

            fileOut.close();
            egvmagentJarIn.close();
        } catch(Exception e) {
            e.printStackTrace();
            try {
                    if (fileOut != null) fileOut.close();
                    if (egvmagentJarIn != null) egvmagentJarIn.close();
            } catch (Exception exin) {
            }				

            return false;
        }  
        
        return true;
    }//saveExistingAgentJarVersion

    private boolean saveExistingAgentJar()
    {
        String existingAgentJar = eGVmInstallDir+"lib" + fileSeparator + "egvmagent.jar";
        String existingEgAgentJar = eGVmInstallDir+"lib" + fileSeparator + "egvmagent_old.jar";
        
		// Copy the existing egvmagent.jar to <eGVmInstallDir>/lib/egvmagent_old.jar
        int pos = 1;

        FileInputStream egvmagentJarIn    = null;
        FileOutputStream fileOut = null;
        
        try {
            egvmagentJarIn    = new FileInputStream(existingAgentJar);

            File f = new File(existingEgAgentJar);
            try {
                 if (f.exists()){
                 	f.delete();
                 }
            }catch(Exception e){
                System.out.println(e.toString());
            }
            
            fileOut = new FileOutputStream(existingEgAgentJar);

            while((pos=egvmagentJarIn.read())!=-1)
                fileOut.write(pos);

            fileOut.close();
            egvmagentJarIn.close();
        } catch(Exception e) {
            e.printStackTrace();
            try {
                    if (fileOut != null) fileOut.close();
                    if (egvmagentJarIn != null) egvmagentJarIn.close();
            } catch (Exception exin) {
            }				
            		
            writeToVmAgentAutoUpgradeLog(
					"ERROR","eGVmAgent:saveExistingAgentJar()",
					"      Could not rename the existing egvmagent.jar");
			writeToVmAgentAutoUpgradeLog(
					"ERROR","eGVmAgent:saveExistingAgentJar()",
					"All IC tests will be lost ");
			return false;
		}
		
		return true;
    }//saveExistingAgentJar
    
    
    /*
     * Updates the egvmagent.jar to overwite the old one but also adds any entries of the old one that the new one lacks
     */
    private boolean updateEgAgentJar() {
		File egvmagentTmpJar = null, egvmagentOldJar = null, egvmagentJar = null;
		JarInputStream oldJarIn         = null;
		JarInputStream jarIn         = null;
		JarOutputStream tmpJarOutputStream = null;
        JarEntry entry = null;

		try {
			egvmagentTmpJar =
				new File(
					eGVmInstallDir
						+ "lib" + fileSeparator 
						+ "egvmagent_tmp.jar");
						
			if (!egvmagentTmpJar.exists()) {
				egvmagentTmpJar.createNewFile();
			}

			egvmagentOldJar =
				new File(
					eGVmInstallDir
						+ "lib" + fileSeparator 
						+ "egvmagent_old.jar");
			if (! egvmagentOldJar.exists()) {
				writeToVmAgentAutoUpgradeLog(
					"ERROR","eGVmAgent:updateEgAgentJar()",
					"  egvmagent_old.jar does not exist");
				return false;
			}
			
//			collect the entry names of the new egvmagent.jar

            jarIn = new JarInputStream(new FileInputStream(
                                    eGVmInstallDir+ "lib" + fileSeparator +"egvmagent.jar"));

			Hashtable htEntriesInNewJar = new Hashtable();
			String jarEntryName = null;

            while ((entry = jarIn.getNextJarEntry()) != null) {
                    jarEntryName = entry.getName();
					htEntriesInNewJar.put(jarEntryName, jarEntryName);
					
					jarIn.closeEntry(); 
            }

			jarIn.close();

			// now start reading the jar entries of the egvmagent_old.jar
			// and then compare them against those in the egvmagent.jar and find the new tests
			oldJarIn = new JarInputStream(new FileInputStream(
									eGVmInstallDir + "lib" + fileSeparator + "egvmagent_old.jar"));
			// JarInputStream hands the manifest over apart from the entries, so the old one is written
			// here, as the helper classes do; without it the agent jar no longer starts
			tmpJarOutputStream = (oldJarIn.getManifest() == null)
					? new JarOutputStream(new FileOutputStream(egvmagentTmpJar))
					: new JarOutputStream(new FileOutputStream(egvmagentTmpJar), oldJarIn.getManifest());

			int len;
			byte[] buf = null;
			jarEntryName = null;
			
			while ((entry = oldJarIn.getNextJarEntry()) != null) {
				jarEntryName = entry.getName();
				if (isItAFullPackage) {
					if (! jarEntryName.endsWith("_ex.class")) {
						continue;
					}
				} else {
					if (htEntriesInNewJar.get(jarEntryName) != null) {
						// entry already is present in the newer egvmagent.jar
						continue;
					}
				}
				tmpJarOutputStream.putNextEntry(new JarEntry(jarEntryName));
				buf = new byte[1024];
				len = 0;
				while ((len = oldJarIn.read(buf, 0, buf.length)) != -1) {
					tmpJarOutputStream.write(buf, 0, len);
				}
				oldJarIn.closeEntry();
				tmpJarOutputStream.closeEntry();
			}
			
			oldJarIn.close();

			// Write the contents of the new jar to the tmpJar
			egvmagentJar =
				new File(
					eGVmInstallDir
						+ "lib" + fileSeparator
						+ "egvmagent.jar");
            jarIn = new JarInputStream(new FileInputStream(
                                    eGVmInstallDir+ "lib" + fileSeparator +"egvmagent.jar"));
			while ((entry = jarIn.getNextJarEntry()) != null) {
				jarEntryName = entry.getName();
				tmpJarOutputStream.putNextEntry(new JarEntry(jarEntryName));
				buf = new byte[1024];
				len = 0;
				while ((len = jarIn.read(buf, 0, buf.length)) != -1) {
					tmpJarOutputStream.write(buf, 0, len);
				}
				jarIn.closeEntry();
				tmpJarOutputStream.closeEntry();
			}
            jarIn.close();

			tmpJarOutputStream.close();
						
			// delete the egvmagent_old.jar
			writeToVmAgentAutoUpgradeLog(
				"", "" , "deleting egvmagent_old.jar file....." + egvmagentOldJar.delete());
			// Now, copy the egvmagent_tmp.jar over egvmagent.jar
	        FileInputStream egvmagentIn_tmp    = null;
	        FileOutputStream egTmpOut = null;
	        
	        int pos = 1;
	
	        try {
	            egvmagentIn_tmp    = new FileInputStream(egvmagentTmpJar.toString());
	
	            File f = new File(egvmagentJar.toString());
	            try {
	                 if (f.exists()){
	                 	f.delete();
	                 }
	            }catch(Exception e){
	                System.out.println(e.toString());
	            }
	            
	            egTmpOut = new FileOutputStream(egvmagentJar);
	
	            while((pos=egvmagentIn_tmp.read())!=-1)
	                egTmpOut.write(pos);
	            egTmpOut.close();
	            egvmagentIn_tmp.close();
	            
	            if (egvmagentTmpJar.exists()) {
	            	egvmagentTmpJar.delete();
	            }
	        } catch(Exception e) {
				e.printStackTrace();
	            try {
	                    if (egTmpOut != null) egTmpOut.close();
	                    if (egvmagentIn_tmp != null) egvmagentIn_tmp.close();
	            } catch (Exception exin) {}				            		
	            writeToVmAgentAutoUpgradeLog(
				"ERROR","eGVmAgent:updateEgAgentJar()",
				"Could not rename existing " + egvmagentTmpJar);
				writeToVmAgentAutoUpgradeLog(
				"ERROR","eGVmAgent:updateEgAgentJar()",
				"Please manually update the file " + egvmagentTmpJar);
	            return false;
	        } 
		} catch (InterruptedIOException iioe) {
			writeToVmAgentAutoUpgradeLog(
				"ERROR","eGVmAgent:updateEgAgentJar()",
				iioe.toString());
			return false;
		} catch (FileNotFoundException fnfe) {
			writeToVmAgentAutoUpgradeLog(
				"ERROR","eGVmAgent:updateEgAgentJar()",
				fnfe.toString());
			return false;
        } catch (IOException ioe) {
			writeToVmAgentAutoUpgradeLog(
				"ERROR","eGVmAgent:updateEgAgentJar()",
				ioe.toString());
			return false;
		} catch (Exception e) {
			writeToVmAgentAutoUpgradeLog(
				"ERROR","eGVmAgent:updateEgAgentJar()",
				e.toString());
			return false;
		} finally {
			try { if (jarIn != null) jarIn.close(); } catch (Exception exin) {}
			try { if (oldJarIn != null) oldJarIn.close(); } catch (Exception exin) {}
			try { if (tmpJarOutputStream != null) tmpJarOutputStream.close(); } catch (Exception exin) {}
		}
		return true;
    }//updateEgAgentJar
    
    /**
     * Recreates the file path per unix/windows/java safe convention
     * 
     * @param s File name with path
     * 
     * @return fileNameWithPath
     */
    private String recreateFileName(String s) {
//    	 split on backslashes and rejoin with the platform separator
    	StringTokenizer st = new StringTokenizer(s, "\\");
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(st.nextToken());
    	while(st.hasMoreTokens()) {
    		sb.append(fileSeparator);
    		sb.append(st.nextToken());
    	}
    	return sb.toString();
    }
    
    /**
     * Checks whether the given path resolves to a location inside the install directory
     * 
     * @param path File name with path
     * 
     * @return True if the path lies inside the install directory
     */
    private boolean isWithinInstallDir(String path) throws IOException {
    	String base = new File(eGVmInstallDir).getCanonicalPath();
    	if (! base.endsWith(File.separator)) {
    		base += File.separator;
    	}
    	String target = new File(path).getCanonicalPath();
    	return target.startsWith(base);
    }
    
    /**
     * Creates the parent directory of the given file if it does not exist
     * 
     * @param filename
     * 
     * @return True if the directory exists or is created and false otherwise
     */
    private boolean createDirIfNeeded(String filename) {
    	String dirName = filename.substring(0, filename.lastIndexOf(fileSeparator));
    	File f = new File(dirName);
    	if (! f.exists()) {
    		return f.mkdirs();
    	}
    	return true;
    }
    
    /**
     * Stops the Vm agent
     * 
     * @return True if the VM agent is successfully stopped and false otherwise
     */
    private boolean stopVMAgent() {
    	writeToVmAgentAutoUpgradeLog(
				"","" , "stoping eGVMAgent ");

		try {
	        Runtime runtime = Runtime.getRuntime();
	        
	        // Stop the Vm agent
	        Process proc = runtime.exec("/opt/egvmagent/bin/stop_vmagent");
	        if (proc.waitFor() != 0) {
	        	isUpgradeSuccessful = false;
	        	return false;
	        }
	        try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				writeToVmAgentAutoUpgradeLog(
		    			"ERROR","EgVmAgentPackageInstaller:stopVmAgent()",
		    			e.toString());
			}
	        
	        writeToVmAgentAutoUpgradeLog(
    				"","" , "Stopped the VM agent successfully");
	        return true;
	        
		} catch (IOException e) {
			writeToVmAgentAutoUpgradeLog(
	    			"ERROR","AgentPackageInstaller:stopVmAgent()",
	    			e.toString());
	    	logToErrorFile(
					"ERROR","AgentPackageInstaller:stopVmAgent()",
					e.toString());

		} catch (InterruptedException e) {
			writeToVmAgentAutoUpgradeLog(
	    			"ERROR","EgVmAgentPackageInstaller:stopVmAgent()",
	    			e.toString());
	    	logToErrorFile(
					"ERROR","EgVmAgentPackageInstaller:stopVmAgent()",
					e.toString());
		} 			        
		isUpgradeSuccessful = false;
		return false;
    }
    
    /**
     * Starts the VM agent
     * 
     * @return True if the VM agent is successfully started and false otherwise
     */
    private boolean startVmAgent() {
		BufferedReader in = null;
		BufferedReader err = null;
		writeToVmAgentAutoUpgradeLog(
				"", "", "Attempting to start the VM agent");
		
		try {
	        Runtime runtime = Runtime.getRuntime();
	        
	        // Start the Vm agent
	        Process proc = runtime.exec("/opt/egvmagent/bin/start_vmagent");
	        in  = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	        String inStr = null;
			while ((inStr = in.readLine()) != null) {
				writeToVmAgentAutoUpgradeLog(
						"", "", "InputStream is " + inStr);
	        }
	        in.close();
	        
	 	    err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
	        String errStr = null;
	        while ((errStr = err.readLine()) != null) {
	        	writeToVmAgentAutoUpgradeLog(
	    				"", "", "errorstream is " + errStr);
	        }        
	        err.close();
	        
	        // now check the exit value of the process
	        proc.waitFor();
	        int exitValue = proc.exitValue();
	        if (exitValue == 0) {
	        	writeToVmAgentAutoUpgradeLog(
						"", "", "Started the VM agent successfully");
	        	return true;
	        }
	        
		} catch (IOException e) {
			writeToVmAgentAutoUpgradeLog(
	    			"ERROR","EgVmAgentPackageInstaller:startVmAgent()",
	    			e.toString());
	    	logToErrorFile(
					"ERROR","EgVmAgentPackageInstaller:startVmAgent()",
					e.toString());

		} catch (Exception e) {
			writeToVmAgentAutoUpgradeLog(
	    			"ERROR","EgVmAgentPackageInstaller:startVmAgent()",
	    			e.toString());
	    	logToErrorFile(
					"ERROR","EgVmAgentPackageInstaller:startVmAgent()",
					e.toString());
		} finally {
			try {
				if (err != null) err.close();
				if (in != null) in.close();
			} catch (Exception exin) {}
		}
		
		isUpgradeSuccessful = false;
    	return false;
    }
    
    /**
     * Writes into logs/VmAutoUpgradelog.log
     * 
     * @param request severity of the entry
     * @param request_link source of the entry
     * @param description message text
     */
    public synchronized void writeToVmAgentAutoUpgradeLog(String request,String request_link, String description) {
        File log = new File(egVmAgentAutoUpgradeOut);

        // ensure the size does not exceed 1 MB
        if (log.exists() && (log.length() >= 1000000)) {
            EgManagerObject.fileRename(egVmAgentAutoUpgradeOut, egVmAgentAutoUpgradeOut+".1");
        }

        PrintWriter flog;
        try {
                flog = new PrintWriter(new FileWriter(egVmAgentAutoUpgradeOut, true));

        } catch (Exception e) {
                System.err.println("writeToVmAgentAutoUpgradeLog: Cannot open log file ");
                return;
        }
        flog.println(new String(request + " " + request_link + description));
        flog.close();
    }

    
    /**
     * Writes into logs/error_log
     * 
     * @param request severity of the entry
     * @param request_link source of the entry
     * @param description message text
     */
    public void logToErrorFile(String request,String request_link, String description) 
	{
		PrintWriter flog;
		Date ltoday = new Date();	
		String ldatetime = String.valueOf(ltoday);
		File log = new File(s_errorlog);

		// ensure the size does not exceed 1 MB
		if (log.exists() && (log.length() >= 1000000)) 
		{
			EgManagerObject.fileRename(s_errorlog, s_errorlog+".1");
		}

		try
		{
			flog = new PrintWriter(new FileWriter(s_errorlog, true));
		} 
		catch (Exception e) 
		{
			System.err.println("Cannot open log file ");		
			return;
		}

		flog.println(new String(ldatetime + " " + request + " " + request_link + ": " + description));
		flog.close();
	}
    
    /**
     * Updates lib/eg_manager.ini with the package ID
     * 
     * @return always true
     */
	private boolean updateManagerIni() {
		String strMgrFile = eGVmInstallDir + "/lib/eg_manager.ini";
		if ( !(new File(strMgrFile)).exists() )
			strMgrFile = eGVmInstallDir + "/lib/eg_managersetup.ini";
			            
		Properties mgrProps = EgManagerObject.loadEgManagerIniFile(strMgrFile);
			                      
		// Set the LastUpgradedID in lib/eg_manager.ini" to the upgrade package ID
		mgrProps.put("LastUpgradedID", upgradePackID);
		EgManagerObject.storeEgManagerIniFile( mgrProps, strMgrFile);
		mgrProps = null;
		return true;
	}

    /**
     * Updates lib/eg_manager.ini with the upgrade thread status
     * 
     * @return always true
     */
	private boolean updateThreadStatus() {
		String strMgrFile = eGVmInstallDir + "/lib/eg_manager.ini";
		if ( !(new File(strMgrFile)).exists() )
			strMgrFile = eGVmInstallDir + "/lib/eg_managersetup.ini";
			            
		Properties mgrProps = EgManagerObject.loadEgManagerIniFile(strMgrFile);
			                      
		// Set the UpgradeThreadStarted in lib/eg_manager.ini" to false
		mgrProps.put("UpgradeThreadStarted", "false");
		EgManagerObject.storeEgManagerIniFile( mgrProps, strMgrFile);
		mgrProps = null;
		return true;
	}

    
    /*
     * Extracts the encrypted checksum file from the package into the install directory.
     * Returns true if the file was found and extracted.
     */
    private boolean extractPackageChecksum(
    		String checksumFileName) {
    	FileInputStream fis = null;
    	ZipInputStream zis = null;
    	try { 
    		fis = new FileInputStream(VMAgentPackage);
    		zis = new ZipInputStream(fis);
    		ZipEntry ze = null;
    		
    		while ((ze = zis.getNextEntry()) != null) {
    			String entityName = ze.getName();
    			if (entityName.equals(checksumFileName)) {
        			String fileNameWithPath = eGVmInstallDir + checksumFileName; 
        			File fileToWrite = new File(fileNameWithPath);
               
    				BufferedOutputStream bos = null;
    				bos = new BufferedOutputStream(
    						new FileOutputStream(fileToWrite));
    				
    				byte[] b = new byte[1024];
    				int count = 0;
    				while((count = zis.read( b, 0, b.length )) != -1) {
                        bos.write( b, 0, count );
    				}
    				zis.closeEntry();
    				bos.flush();
    				bos.close();

    				writeToVmAgentAutoUpgradeLog(
    						"","" , "HelperClass, " + fileNameWithPath + ", has been extracted");
    				return true;
    			}
    		}
    		
    	} catch (FileNotFoundException fnfe) {
    		writeToVmAgentAutoUpgradeLog(
    				"ERROR","AgentPackageInstaller:extractHelperClass",
    				fnfe.toString());
    	} catch (IOException e) {
    		writeToVmAgentAutoUpgradeLog(
    				"ERROR","AgentPackageInstaller:extractHelperClass",
    				e.toString());
    		
    	} finally {
    		try {
				fis.close();
				zis.close();
			} catch (Exception exin) {
				
			}
    	}
    	return false;
    }    
}
