package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.data.GPSdata;

/**
 * The FTP login that the MKT16040Func FTP calls store in GPSdata.
 */
public class FTPCredentials {

    public String getUserName() {
        return GPSdata.FTP_LATITUDE_USER;
    }

    public String getPassword() {
        return GPSdata.FTP_LATITUDE_PASSWORD;
    }
}
