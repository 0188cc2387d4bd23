/*
 * Downloads assisted-GPS data over FTP and repackages it for a device. connectFTP fetches a date
 * text file, stores its first line in GPSdata.expiredAGPS, and sets the calendar to that time plus
 * seven days. It then downloads the data file to a temp file. The date getters read that calendar,
 * and getAgpsFile frames the temp file into checksummed packets. connectFTP must run first; before
 * it, the getters report the construction date and no data file is set.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;

public class FtpAgpsHandler {

    private File tempAgpsFile;
    private Component parent;
    /**
     * Starts at construction time. connectFTP moves it to the parsed date plus seven days, even if
     * the later download fails.
     */
    private Calendar calendar;

    public FtpAgpsHandler(Component dialog) {
        this.parent = dialog;
        calendar = Calendar.getInstance();
    }

    public boolean connectFTP() {
        boolean success = true;
        FTPClient client = new FTPClient();
        try {
            // The connect timeout comes from GPSdata, while the data timeout is fixed at 8000 ms.
            client.setConnectTimeout(GPSdata.ftpagpstime);
            client.setDataTimeout(8000);
            FTPCredentials cred = new FTPCredentials();
            GPSdata.ftpConnect(client, GPSdata.FTP_LATITUDE_HOST);
            client.login(cred.getUserName(), cred.getPassword());
            // Passive mode and binary stream transfer are set before any retrieval, so the data
            // file arrives byte for byte.
            client.enterLocalPassiveMode();
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            client.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);

            File dateTxt = File.createTempFile("DATETIME", ".txt");
            FileOutputStream fos = new FileOutputStream(dateTxt);
            client.retrieveFile(GPSdata.FTP_LATITUDE_DATETIME, fos);
            fos.close();
            dateTxt.deleteOnExit();
            try {
                FileInputStream fstream = new FileInputStream(dateTxt);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine = br.readLine();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // The raw line is stored before parsing, so it is set even when parsing then
                // fails.
                GPSdata.expiredAGPS = strLine;
                // Expects the pattern yyyy-MM-dd HH:mm. A parse failure, or an empty file (which
                // yields a null line), only clears success; the data download is still attempted.
                calendar.setTime(sdf.parse(strLine));
                // Adding days to DAY_OF_YEAR rolls over month and year ends.
                calendar.add(Calendar.DAY_OF_YEAR, 7);
                in.close();
            } catch (Exception e) {
                success = false;
            }

            tempAgpsFile = File.createTempFile("EPO", ".EPO");
            fos = new FileOutputStream(tempAgpsFile);
            // A false result clears success, but the stream is still closed and the temp file is
            // kept.
            if (!client.retrieveFile(GPSdata.FTP_LATITUDE_AGPS_FILE, fos)) {
                success = false;
            }
            fos.close();
            client.disconnect();
            tempAgpsFile.deleteOnExit();
        } catch (SocketException ex) {
            success = false;
            Logger.getLogger(FtpAgpsHandler.class.getName()).log(Level.SEVERE, null, ex);
            // A socket failure reports no connection in the UI, while any other IOException
            // reports a timeout.
            GPSdata.transferText.setText("No internet connection");
           
        } catch (IOException ex) {
            success = false;
            Logger.getLogger(FtpAgpsHandler.class.getName()).log(Level.SEVERE, null, ex);
            GPSdata.transferText.setText("Time out error");
        } finally {
            // Ensures the client is disconnected on every path, including exceptions thrown before
            // the normal disconnect.
            try { client.disconnect(); } catch (IOException e) { }
        }
        return success;
    }

    public byte getYear() {
        // Returns the year relative to 2000, the same convention PthPoint uses.
        return (byte) (calendar.get(Calendar.YEAR) - 2000);
    }

    public byte getMonth() {
        return (byte) (calendar.get(Calendar.MONTH) + 1);
    }

    public byte getDay() {
        return (byte) (calendar.get(Calendar.DATE));
    }

    public File getAgpsFile() {
        return generatePackedAgpsFile(tempAgpsFile);
    }

    public File getAgpsRawFile() {
        return tempAgpsFile;
    }

    /**
     * Each packet is a six-byte header, a 2-byte little-endian packet index, 180 payload bytes, an
     * XOR checksum byte and CR LF. For example, a 420-byte file gives nPacket 2 and residual (420
     * % 180) / 60 = 1. That produces two full packets, one padded packet with 60 real bytes, and
     * the terminator. Leftover bytes beyond whole 60-byte blocks are not written.
     */
    public static File generatePackedAgpsFile(File origFile) {
        File packedFile = null;
        try {
            packedFile = File.createTempFile("PEPO", ".pkt");
            packedFile.deleteOnExit();
            InputStream in = new FileInputStream(origFile);
            // residual counts whole 60-byte blocks after the full packets, so it is 0, 1 or 2.
            int nPacket = (int) (origFile.length() / 180);
            int residual = (int) ((origFile.length() % 180) / 60);
            byte[] header = {(byte) 0x04, (byte) 0x24, (byte) 0xbf, (byte) 0x00, (byte) 0xd2, (byte) 0x02};
            byte[] tail = {(byte) 0x0d, (byte) 0x0a};
            byte chksum;
            OutputStream out = new FileOutputStream(packedFile);
            int i;
            for (i = 0; i < nPacket; i++) {
                // The checksum starts from a fixed seed and XORs both index bytes and every
                // payload byte; header bytes are not included.
                chksum = (byte) 0x6f;
                byte[] buf;
                out.write(header);
                // write(int) keeps only the low 8 bits, so these two calls emit the index low byte
                // first, then the high byte.
                out.write(i);
                chksum ^= (byte) (i & 0xff);
                out.write(i >> 8);
                chksum ^= (byte) ((i >> 8) & 0xff);
                buf = new byte[180];
                in.read(buf);
                out.write(buf);
                for (byte byt : buf) {
                    chksum ^= byt;
                }
                out.write(chksum);
                out.write(tail);
            }
            byte[] buf;
            if (residual > 0) {
                chksum = (byte) 0x6f;
                out.write(header);
                out.write(i);
                chksum ^= (byte) (i & 0xff);
                out.write(i >> 8);
                chksum ^= (byte) ((i >> 8) & 0xff);
                // The partial packet still carries 180 bytes. Block k is read from the file only
                // when k is at most residual, and the remaining zero blocks leave the checksum
                // unchanged.
                for (int k = 1; k <= 3; k++) {
                    buf = new byte[60];
                    if (k <= residual) {
                        in.read(buf);
                    }
                    out.write(buf);
                    for (byte byt : buf) {
                        chksum ^= byt;
                    }
                }
                out.write(chksum);
                out.write(tail);

                // last packet with package number: ff ff
                chksum = (byte) 0x6f;
                out.write(header);
                out.write(0xff);
                out.write(0xff);
                buf = new byte[180];
                out.write(buf);
                out.write(chksum);
                out.write(tail);
            }
            in.close();
            out.close();
        } catch (IOException ioe) {
        }
        // IOExceptions are swallowed, so the returned file may be partial, or null if temp-file
        // creation failed.
        return packedFile;
    }
}
