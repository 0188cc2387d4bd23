/*
 * Checks an FTP index file for newer firmware and, after the user confirms in a dialog, downloads
 * the firmware to a temp file. connectFTP takes the index path and a number to compare the listed
 * version against. getFirmwareFile then returns the temp file it created. Status messages go to
 * GPSdata.transferText.
 */
package com.gardenia.gpsmastersdk.ftp;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.net.ftp.FTPClient;

public class FtpFirmwareHandler {

    private File tempFirmwareFile;
    private Component parent;

    public FtpFirmwareHandler(Component dialog) {
        this.parent = dialog;
    }

    /**
     * Returns true only when several conditions all hold: the index's first line contains
     * [Method1], the version on the next line exceeds minor, the user answers Yes, and the
     * download succeeds.
     */
    public boolean connectFTP(String index, String watchVersion, int minor) throws IOException {
        boolean success = true;
        FTPClient client = new FTPClient();
        try {
            client.setConnectTimeout(GPSdata.ftpfwtime);
            client.setDataTimeout(5000);
            FTPCredentials cred = new FTPCredentials();
            GPSdata.ftpConnect(client, GPSdata.FTP_LATITUDE_HOST);
            client.login(cred.getUserName(), cred.getPassword());
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            client.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);

            File dateTxt = File.createTempFile("INDEX", ".txt");
            FileOutputStream fos = new FileOutputStream(dateTxt);
            // If no index is retrieved, the temp file stays empty, so readLine returns null and
            // the "not exit" branch runs.
            client.retrieveFile(index, fos);
            fos.close();
            dateTxt.deleteOnExit();

            try {
                FileInputStream fstream = new FileInputStream(dateTxt);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));

                String strLine = br.readLine();
                if (strLine != null) {
                    if (strLine.contains("[Method1]")) {
                        strLine = br.readLine();
                        // The temp file is created before the version check, so getFirmwareFile
                        // returns an empty file when nothing is downloaded after this point.
                        tempFirmwareFile = File.createTempFile("FIRMWARE", ".bin");
                        // Characters 2 to 8 of the second line are taken and their dots removed.
                        // For example, "1.02.03" becomes 10203, which is then compared with minor.
                        if (Integer.valueOf(strLine.substring(2, 9).replace(".", "")) > minor) {
                            strLine.split("_");
                            int response = JOptionPane.showConfirmDialog(parent,
                                    "A new firmware release: v." + strLine.substring(2, 9),
                                    null,
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE);
                            if (response == JOptionPane.YES_OPTION) {
                                fos = new FileOutputStream(tempFirmwareFile);
                                // The firmware path is the index's directory, including its
                                // trailing slash, plus characters 2 to 21 of the version line.
                                if (!client.retrieveFile(index.substring(0, index.lastIndexOf("/") + 1) + strLine.substring(2, 22), fos)) {
                                    success = false;
                                }
                                tempFirmwareFile.deleteOnExit();
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                            // Reached when the listed version is not greater than minor.
                            GPSdata.transferText.setText("Most Update Firmware");
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                    GPSdata.transferText.setText("Firmware not exit");
                }
                in.close();
                br.close();
                fstream.close();
                fos.close();
            } catch (Exception e) {
                success = false;
                System.err.println("Error: " + e.getMessage());
            }
            // Returning from inside try still runs the finally block, which disconnects.
            return success;
        } catch (SocketException ex) {
            success = false;
            Logger.getLogger(FtpFirmwareHandler.class.getName()).log(Level.SEVERE, null, ex);
            GPSdata.transferText.setText("No Internet connection");
           
        } catch (IOException ex) {
            success = false;
            Logger.getLogger(FtpFirmwareHandler.class.getName()).log(Level.SEVERE, null, ex);
             GPSdata.transferText.setText("Time out error");
           
        }
        finally {
            // An IOException from disconnect propagates to the caller, as the method's throws
            // clause allows.
            client.disconnect();
        }
        return success;
    }

    public File getFirmwareFile() {
        return tempFirmwareFile;
    }

}
