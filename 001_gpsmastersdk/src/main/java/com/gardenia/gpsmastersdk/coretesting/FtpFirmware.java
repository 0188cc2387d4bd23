/*
 * Checks an index file on the FTP server against the watch's current version number and, when a
 * newer release exists and the user confirms, downloads the firmware and database files. The index
 * is fetched into a temp file. Its first line must contain "[Method1]", and its second line holds
 * the release file name, whose digits are compared. The outcome is reported three ways: through
 * the boolean result, through Global.update, which is cleared when there is no newer version or a
 * transfer fails, and through GPSdata.transferText messages. FirmwarePage's verset reads the
 * result and the flag.
 */
package com.gardenia.gpsmastersdk.coretesting;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.net.ftp.FTPClient;

public class FtpFirmware {

    private File tempFirmwareFile;

    private Component parent;

    public FtpFirmware(Component dialog) {
        this.parent = dialog;
    }

    /**
     * Connects to the FTP server, retrieves the index file and, if it lists
     * a newer firmware and the user confirms, downloads the firmware and
     * database files to ./FW.bin and ./Database.bin.
     *
     * @param index The index file you expect to download from the FTP server
     * @param watchVersion The version string of the watch
     * @param minor The current firmware version number of the watch
     * @throws IOException
     * @return Boolean result
     */
    
    public boolean connectFTP(String index, String watchVersion, int minor) 
            throws IOException {
        boolean success = true;
        FTPClient client = new FTPClient();
        System.out.println("@");
        try {
            client.setConnectTimeout(GPSdata.ftpfwtime);
            client.setDataTimeout(5000);
            new FTPCredentials();
           
            GPSdata.ftpConnect(client, "ftp.devicevendor.example");
            client.login("FTP_USERNAME", "FTP_PASSWORD");
            // Passive mode lets the client open the data connections itself, which helps when
            // inbound connections are blocked.
            client.enterLocalPassiveMode();
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            client.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            
            // The index file is marked for deletion on JVM exit. A failed fetch leaves it empty,
            // so the first readLine returns null and the "Firmware not exit" branch runs.
            File indexFile = File.createTempFile("INDEX", ".txt");
            FileOutputStream fos = new FileOutputStream(indexFile);
            
            client.retrieveFile(index, fos);
            fos.close();
            indexFile.deleteOnExit();
            
            try {
                FileInputStream fstream = new FileInputStream(indexFile);
                
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                    
                System.out.println(index);
                strLine = br.readLine();
                System.out.println(strLine);
                    if (strLine != null){
                        
                        
                        // Any other first line prints "Get wrong file" and returns false, leaving
                        // Global.update untouched.
                        if(strLine.contains("[Method1]")){
                            strLine = br.readLine();
                            tempFirmwareFile = File.createTempFile("FIRMWARE", ".bin");
                            // The files land in the working directory as ./FW.bin and
                            // ./Database.bin, the paths FirmwarePage then passes to setFWexpath
                            // and setDBexpath.
                            tempFirmwareFile = new File("./FW.bin");
                            File database =new File("./Database.bin");
                            // Characters 2 to 8 are the dotted version. For example,
                            // "xx1.02.03..." gives "1.02.03", then "10203", which is compared with
                            // minor. Non-digits throw NumberFormatException, which the inner catch
                            // turns into false.
                            String s = strLine.substring(2, 9).replace(".", "");
                            
                            int serverVersion = Integer.valueOf(s).intValue();
                            if(serverVersion > minor){
                            
                            //newer version compared to watch version
                            //show message dialog to confirm an update
                               String[] splitLine = strLine.split("_");
                               int response = JOptionPane.showConfirmDialog(parent,
                                    "A new firmware release: v." +strLine.substring(2, 9),null,JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                             
                               if (response == JOptionPane.YES_OPTION) {
                                    fos = new FileOutputStream(tempFirmwareFile);
                                    FileOutputStream fos2 = new FileOutputStream(database);
                                    // The release file name is characters 2 to 21 of the line,
                                    // appended to the index's directory, for example
                                    // "/Watch_FW/RIPC3/". The line must have at least 22
                                    // characters, or the inner catch returns false.
                                    if (!client.retrieveFile(index.substring(0, index.lastIndexOf("/") + 1) + strLine.substring(2,22), fos)) {
                                        Global.update = false;
                                        success = false;
                                    }
                                    
                                    // Both downloads are attempted even if the first fails. The
                                    // database name uses characters 16 and 17, for example
                                    // Database_AB.bin.
                                    if (!client.retrieveFile(index.substring(0, index.lastIndexOf("/") + 1) + "Database_"
                                        + strLine.substring(16,18) + ".bin", fos2)) {
                                        Global.update = false;
                                        success = false;
                                    }
                                    fos2.close();
                                    tempFirmwareFile.deleteOnExit();
                               } else {
                            //update declined by the user
                                    success = false;
                               }
                            } else {
                                // An equal or older server version clears Global.update, so verset
                                // shows no further dialog.
                                JOptionPane.showMessageDialog(parent, "Most Update Firmware");
                                Global.update = false;
                                success = false;
                            }
                            
                        } else {
                            success = false;
                            System.out.println("Get wrong file");
                        }
                    } else {
                        
                        // An empty index returns right away, but the finally block still
                        // disconnects.
                        success = false;
                        GPSdata.transferText.setText("Firmware not exit");
                        br.close();
                        return false;
                    }
                    //Close the input stream
                    in.close();
                    br.close();
                    fstream.close();
                    // fos points to the firmware stream after a download, or else to the index
                    // stream closed earlier; closing a FileOutputStream twice has no effect.
                    fos.close();
            } catch (Exception e) {
                success = false;
                    System.err.println("Error: " + e.getMessage());
            }
            
            
        } catch(SocketException ex) {
            success = false;
            Logger.getLogger(FtpFirmware.class.getName()).log(Level.SEVERE, null, ex);
            GPSdata.transferText.setText("No Internet connection");
        } catch(IOException ex) {
            success = false;
            Logger.getLogger(FtpFirmware.class.getName()).log(Level.SEVERE, null, ex);
              GPSdata.transferText.setText("Time out error");
                
        } finally {
            client.disconnect();
        }
        
        return success;
    }

    /**
     * Returns ./FW.bin once a "[Method1]" index has been read, and null otherwise.
     */
    public File getFirmwareFile() {
        return tempFirmwareFile;
    }

}
