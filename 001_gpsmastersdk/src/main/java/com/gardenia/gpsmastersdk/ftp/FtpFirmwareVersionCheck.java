/*
 * Checks for and fetches watch firmware from the FTP host named by GPSdata. setVersionString
 * rewrites the static index, checksum and database file names, so it must run before check or
 * download if a version other than "00" is wanted. check reads the index file and compares the
 * version on the line after [Method1] with the caller's number. download reads the expected CRCs
 * from the checksum file, downloads the firmware and database into the temp directory, and
 * compares their CRC32 values. Both methods report progress through GPSdata.transferText and
 * return false on any failure instead of throwing.
 */
package com.gardenia.gpsmastersdk.ftp;

import com.gardenia.gpsmastersdk.WatchCommunication.WatchConnectionSwingWorker;
import com.gardenia.gpsmastersdk.coretesting.FTPCredentials;
import com.gardenia.gpsmastersdk.data.GPSdata;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpFirmwareVersionCheck {

	private File tempFirmwareFile;
	private Component parent;

	private static final String WATCH_FIRMWARE_PATH = "/Watch_FW/RIPC3/";
	private static final String INDEX_FILE_PREFIX = "09059_DLES0";
	private static final String CHECKSUM_FILE_PREFIX = "checksum";
	private static final String FILE_EXTENSION = ".txt";
	
	/**
	 * Shared by check and download; the "00" default gives index and checksum names without a
	 * version suffix and the plain "Database.bin" database name.
	 */
	private static String versionString = "00";
	private static java.lang.String indexFileName = WATCH_FIRMWARE_PATH + INDEX_FILE_PREFIX + "_" + versionString + FILE_EXTENSION;
	private static java.lang.String checksumFileName = WATCH_FIRMWARE_PATH + CHECKSUM_FILE_PREFIX + FILE_EXTENSION;
	private static String databasePath = "Database.bin";
	
	    /**
	     * For example, "05" gives indexFileName "/Watch_FW/RIPC3/09059_DLES0_05.txt",
	     * checksumFileName "/Watch_FW/RIPC3/checksum_05.txt" and databasePath "Database_05.bin";
	     * "00" restores the unsuffixed checksum and database names.
	     */
	    public static void setVersionString(String pWatchVersionNumber)
    {
				System.out.println("FtpFirmwareVersionCheck, setVersionString: " + pWatchVersionNumber);
        versionString = pWatchVersionNumber;
        indexFileName = WATCH_FIRMWARE_PATH + INDEX_FILE_PREFIX + "_" + pWatchVersionNumber + FILE_EXTENSION;
        
        if("00".equals(versionString))
        {
                checksumFileName = WATCH_FIRMWARE_PATH + CHECKSUM_FILE_PREFIX + FILE_EXTENSION;
                databasePath = "Database.bin";
        }else
        {
                checksumFileName = WATCH_FIRMWARE_PATH + CHECKSUM_FILE_PREFIX + "_" + pWatchVersionNumber + FILE_EXTENSION;
                databasePath = "Database" + "_" + pWatchVersionNumber + ".bin";
        }
        
                        // Passes the same version on to the watch connection worker so both sides
                        // use one version.
                        WatchConnectionSwingWorker.setWatchVersion(pWatchVersionNumber);
        }
	
	/**
	 * Returns true only when the index file's first line contains [Method1] and the next line's
	 * version is greater than minorVersionNumber; a missing line, a bad format or any exception
	 * gives false.
	 */
	public static boolean check(int minorVersionNumber)throws java.io.IOException {
		boolean success = true;
		FTPClient client = new FTPClient();
		try {
			// The connect timeout comes from GPSdata; the data timeout is 5000 ms, so a stalled
			// transfer fails instead of hanging.
			client.setConnectTimeout(GPSdata.ftpfwtime);
			client.setDataTimeout(5000);
			
			//FTP credentials
			FTPCredentials cred = new FTPCredentials();
System.out.println("GPSdata.FTP_LATITUDE_HOST: " + GPSdata.FTP_LATITUDE_HOST);	
System.out.println("User: " +  cred.getUserName());	
			GPSdata.ftpConnect(client, GPSdata.FTP_LATITUDE_HOST);
			client.login(cred.getUserName(), cred.getPassword());
			client.enterLocalPassiveMode();
			// Binary type is set before any retrieve so the downloaded bytes match the server file
			// exactly, which the CRC checks in download depend on.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			
			//create index file in temp
			File indexFile = java.io.File.createTempFile("INDEX", ".txt");
			FileOutputStream fos = new java.io.FileOutputStream(indexFile);
			
			// The boolean result is ignored; a file that is not found leaves the temp file empty,
			// so readLine returns null and the "Error checking FTP" branch runs.
			client.retrieveFile(indexFileName, fos);//retrieve index file from server
			fos.close();
			indexFile.deleteOnExit();
			
			try{
		    	  FileInputStream fstream = new FileInputStream(indexFile);
		    	  DataInputStream in = new DataInputStream(fstream);
		          BufferedReader br = new BufferedReader(new InputStreamReader(in));
		          String strLine;
		          
	        	  if((strLine = br.readLine()) != null)  
	        	  {
			          if(strLine.contains("[Method1]"))	//check for [Method1] string
			          {
			              strLine = br.readLine();
			              // Takes characters 2 to 8 of the line, drops the dots and parses the
			              // rest; for example "1.02.03" becomes 10203. A line shorter than 9
			              // characters or a null line throws, and the inner catch returns false.
			              if(Integer.valueOf(strLine.substring(2, 9).replace(".", "")).intValue() > minorVersionNumber){	//input version number > watch version number
			            	  GPSdata.transferText.setText("Firmware update required");
			              }
			              else{	//input version number <= watch version number
			            	  GPSdata.transferText.setText("No update required");
				    		  success = false;
			              }
			          }
			          else
			          {
			              // A first line without [Method1] fails without changing the status text.
			              success = false;
			          }
	        		  
		              in.close();
		              br.close();
		              fstream.close();
		              fos.close();
	        	  }
	        	  else
	        	  {
	        		  success = false;
		    		  GPSdata.transferText.setText("Error checking FTP");
	        	  }
		      }catch (Exception e)
			{//Catch exception if any
				success = false;
	              // Parse and read errors are only printed; transferText keeps its previous text.
	              System.err.println("Error: " + e.getMessage());
			}
		} catch (Exception ex)
		{
            success = false;

            Logger.getLogger(FtpFirmwareHandler.class.getName()).log(Level.SEVERE, null, ex);
            // SocketException and UnknownHostException are both IOExceptions, so they are tested
            // before the general IOException branch to get the more specific message.
            if (ex instanceof java.net.SocketException)
			{
	    		  GPSdata.transferText.setText("No internet connection");
			}
            else if (ex instanceof UnknownHostException)
			{
	    		  GPSdata.transferText.setText("No internet connection");
			}
            else if (ex instanceof IOException){
	    		  GPSdata.transferText.setText("FTP connection error");
			}
        } finally
		{
            // An IOException from disconnect is not caught here and leaves the method through its
            // throws clause.
            client.disconnect();
        }
		return success;



    }
	
	/**
	 * Returns true only if both retrieves succeed and both CRC32 values equal the ones in the
	 * checksum file; a failed step sets success to false but the later steps still run.
	 */
	public static boolean download(){
		boolean success = true;
		FTPClient client = new FTPClient();
		FileOutputStream fos;
		try {
			client.setConnectTimeout(GPSdata.ftpfwtime);
			client.setDataTimeout(5000);
			//FTP credentials
			FTPCredentials cred = new FTPCredentials();
			GPSdata.ftpConnect(client, GPSdata.FTP_LATITUDE_HOST);
			client.login(cred.getUserName(), cred.getPassword());
			client.enterLocalPassiveMode();
			client.setFileType(FTP.BINARY_FILE_TYPE);
			client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			
			File CheckFile = java.io.File.createTempFile("Checksum", ".txt");
			fos = new java.io.FileOutputStream(CheckFile);
			// The checksum file is read line by line: a line containing [Firmware] is followed by
			// the firmware CRC, then a line containing [Database] is followed by the database CRC.
			// A missing marker leaves that checksum as "", so its comparison later fails.
			client.retrieveFile(checksumFileName, fos);
			fos.close();
			CheckFile.deleteOnExit();
			String Firmware_checksum="";
			String Database_checksum="";
			try{
		    	  FileInputStream fstream = new FileInputStream(CheckFile);
		    	  DataInputStream in = new DataInputStream(fstream);
		          BufferedReader br = new BufferedReader(new InputStreamReader(in));
		          String strLine;
		          if((strLine = br.readLine()) != null)  {
					    if(strLine.contains("[Firmware]")){
					    	strLine = br.readLine();
					    	Firmware_checksum = strLine;						    	
					    	
					    }
					    // If the file ends here, strLine is null, contains throws, and the catch
					    // below returns false with "Error checking FTP".
					    strLine = br.readLine();

					    if(strLine.contains("[Database]")){
					    	strLine = br.readLine();
					    	Database_checksum = strLine;						    					    	
					    }						    	
					    br.close();
		          }
		          else 
		          {
		        	  success = false;
		    		  GPSdata.transferText.setText("Error checking FTP");
		        	  br.close();
		        	  return success;
		          }
			}
	          catch (Exception e)
				{//Catch exception if any
					GPSdata.transferText.setText("Error checking FTP");
					success = false;
					return success;
				}

	        //create index file in temp
	        File indexFile = java.io.File.createTempFile("INDEX", ".txt");
	        fos = new java.io.FileOutputStream(indexFile);
	        client.retrieveFile(indexFileName, fos);//retrieve index file from server
	        fos.close();
	        indexFile.deleteOnExit();
			try{
		    	  FileInputStream fstream = new FileInputStream(indexFile);
		    	  DataInputStream in = new DataInputStream(fstream);
		          BufferedReader br = new BufferedReader(new InputStreamReader(in));
		          String strLine;
		          if((strLine = br.readLine()) != null)  //check if the line is null
		          {
				    if(strLine.contains("[Method1]"))//check for [Method1] string
				    {
					    strLine = br.readLine();//get the 1st file name for [Method1]
					    String tempDirectory = System.getProperty("java.io.tmpdir");
					    // Fixed names in java.io.tmpdir, overwritten on each call; the File
					    // objects are kept in GPSdata for the later transfer to the watch.
					    GPSdata.firmwareFile = new java.io.File(tempDirectory + "/FW.bin");
					    GPSdata.databaseFile = new java.io.File(tempDirectory + "/Database.bin");
					    
					    GPSdata.firmwareFile.deleteOnExit();
					    GPSdata.databaseFile.deleteOnExit();
					    String[] versions = strLine.split("_");//split to get version number for firmware and database - no need now
					    
					    fos = new java.io.FileOutputStream(GPSdata.firmwareFile);
					    FileOutputStream fos2 = new java.io.FileOutputStream(GPSdata.databaseFile);
					    // The remote firmware name is the 20 characters at positions 2 to 21 of
					    // the line after [Method1], placed under WATCH_FIRMWARE_PATH.
					    if(!client.retrieveFile(WATCH_FIRMWARE_PATH + strLine.substring(2, 22), fos))//download firmware file based on filename in INDEX.TXT
					    	success = false;
					    
					    // The remote name follows databasePath from setVersionString, but the
					    // local copy is always saved as Database.bin.
					    if(!client.retrieveFile(WATCH_FIRMWARE_PATH+databasePath,fos2))//download database file
					    	success = false;
					    fos2.close();
					    
					    String FWFile_CheckSum = "";
					    	
					    try{//compare firmware checksum
						    // Reading the whole file through CheckedInputStream feeds every byte
						    // into the CRC32; the buffer contents are discarded.
						    CheckedInputStream cis_fw = new CheckedInputStream( new FileInputStream(GPSdata.firmwareFile), new CRC32());
						    
						    byte[] buf = new byte[128];
						    while (cis_fw.read(buf) >= 0) {
						    }
						    cis_fw.close();
		
						    // Long.toHexString drops leading zeros, so a CRC of 0x0A1B2C3D becomes
						    // "A1B2C3D"; the checksum file must hold the value in that form, in
						    // upper case.
						    FWFile_CheckSum = Long.toHexString(cis_fw.getChecksum().getValue());
						    FWFile_CheckSum = FWFile_CheckSum.toUpperCase();
		
						    if(!FWFile_CheckSum.equals(Firmware_checksum)){
						    	success = false;
					    		GPSdata.transferText.setText("FTP connection error");
						    }
					    }catch(Exception e){
							success = false;
				    		GPSdata.transferText.setText("FTP connection error");
					    }
					    
					    String DBFile_CheckSum = "";
				    
					    try{//compare database checksum
						    CheckedInputStream cis_db = new CheckedInputStream( new FileInputStream(GPSdata.databaseFile), new CRC32());
						    
						    byte[] buf = new byte[128];
						    while (cis_db.read(buf) >= 0) {
						    }
						    cis_db.close();
						    

						    DBFile_CheckSum = Long.toHexString(cis_db.getChecksum().getValue());
						    DBFile_CheckSum = DBFile_CheckSum.toUpperCase();
						    				    
						    if(!DBFile_CheckSum.equals(Database_checksum)){
						    	success = false;
					    		GPSdata.transferText.setText("FTP connection error");
						    }
					    }catch(Exception e){
					    	success = false;
				    		GPSdata.transferText.setText("FTP connection error");
					    }
				    }
				    else
				    {
					    success = false;
				    	System.out.println("Get wrong file");
				    }
				    
				    in.close();
				    br.close();
				    fstream.close();
	                fos.close();
		          }
		          else
		          {
		        	  success = false;
		    		  GPSdata.transferText.setText("Error checking FTP");
		        	  return success;
		          }
			}catch (Exception ex)
			{
				// Exceptions during the index download and file handling get the same message
				// mapping as the outer connection errors.
				success = false;

                Logger.getLogger(FtpFirmwareHandler.class.getName()).log(Level.SEVERE, null, ex);
                if (ex instanceof SocketException)
				{
		    		  GPSdata.transferText.setText("No internet connection");
				}
                else if (ex instanceof UnknownHostException)
				{
		    		  GPSdata.transferText.setText("No internet connection");
				}
                else if (ex instanceof IOException){
		    		  GPSdata.transferText.setText("FTP connection error");
				}
			}
		} catch (Exception ex)
		{
            success = false;
            Logger.getLogger(FtpFirmwareHandler.class.getName()).log(Level.SEVERE, null, ex);
            if (ex instanceof SocketException)
			{
	    		  GPSdata.transferText.setText("No internet connection");
			}
            else if (ex instanceof UnknownHostException)
			{
	    		  GPSdata.transferText.setText("No internet connection");
			}
            else if (ex instanceof IOException){
	    		  GPSdata.transferText.setText("FTP connection error");
			}
        } finally
		{
            // Unlike check, download ignores disconnect errors so it never throws.
            try { client.disconnect(); } catch (IOException e) { }
        }
		// Runs on every path that reaches the end and clears any status text set above; the early
		// returns skip it and keep "Error checking FTP" visible.
		GPSdata.transferText.setText("");
		return success;
	}
}
