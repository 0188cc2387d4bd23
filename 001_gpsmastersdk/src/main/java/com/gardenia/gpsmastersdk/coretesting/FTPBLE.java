/*
 * Downloads one file from the FTP server into ./ble.ti using Apache Commons Net and reports
 * success as a boolean. The BLE page passes the remote path, then flashes from ./ble.ti only when
 * this returns true. Connection failures also write a short status message into the shared
 * GPSdata.transferText.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.data.GPSdata;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;

public class FTPBLE {
    private File tempFirmwareFile;

    private Component parent;

    public FTPBLE(Component dialog) {
        this.parent = dialog;
        
    }

    /**
     * Connects to the FTP server and downloads the BLE firmware file
     * to ./ble.ti.
     *
     * @param index The remote path of the BLE firmware file on the FTP server
     * @throws IOException
     * @return Boolean result
     */
    public boolean connectFTP(String index) 
            throws IOException {
        // Only a caught exception clears this flag; a refused retrieve returns false early
        // instead.
        boolean success = true;

        FTPClient client = new FTPClient();

        try {
            // The connect timeout comes from the shared GPSdata.ftpfwtime; the 5000 ms data
            // timeout bounds each blocking read during the transfer.
            client.setConnectTimeout(GPSdata.ftpfwtime);
            client.setDataTimeout(5000);
            new FTPCredentials();
           
            GPSdata.ftpConnect(client, "ftp.devicevendor.example");
            client.login("FTP_USERNAME", "FTP_PASSWORD");
            // Binary type keeps the firmware bytes unchanged, where ASCII mode could rewrite line
            // endings.
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            client.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            File tifile;
            try {
                
                    // The relative path resolves against the working directory, and an existing
                    // ble.ti is overwritten.
                    tifile=new File("./ble.ti");
                    FileOutputStream fos=new FileOutputStream(tifile);
                    // The stream is closed before the early return, and the finally block still
                    // disconnects.
                    if (!client.retrieveFile(index, fos)) {
                    //File download failed
                            fos.close();
                            return false;
                        }
                    fos.close();
                    
                }catch (Exception e) {
                    success = false;
                    System.err.println("Error: " + e.getMessage());
                }
            }catch (Exception ex) {
                success = false;
                Logger.getLogger(FTPBLE.class.getName()).log(Level.SEVERE, null, ex);
                // SocketException and UnknownHostException are both IOException subclasses, so
                // they must be tested before the IOException branch, or they would show "FTP
                // connection error".
                if (ex instanceof SocketException) {   
                        GPSdata.transferText.setText("No Internet connection");
                    } else if (ex instanceof UnknownHostException) {
                        GPSdata.transferText.setText("No Internet connection");
                    } else if (ex instanceof IOException) {
                        GPSdata.transferText.setText("FTP connection error");
                    }

            }finally {
                client.disconnect();
            }

            return success;
       
    }

    public File getFirmwareFile() {
        return tempFirmwareFile;
    }
}
