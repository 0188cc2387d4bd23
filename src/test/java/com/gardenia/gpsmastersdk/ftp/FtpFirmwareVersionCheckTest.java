/*
 * Checks that setting the watch model string switches the AGPS file paths in GPSdata: 04 uses a
 * date file and rtAssistance.bin, and 02 uses MTK7d.EPO.
 */
package com.gardenia.gpsmastersdk.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gardenia.gpsmastersdk.data.GPSdata;
import org.junit.jupiter.api.Test;

class FtpFirmwareVersionCheckTest {

    @Test
    void watchVersionSelectsTheAgpsFilesOnTheFtpServer() {
        FtpFirmwareVersionCheck.setVersionString("04");
        assertEquals("/AGPS/datetime.txt", GPSdata.FTP_LATITUDE_DATETIME);
        assertEquals("/AGPS/rtAssistance.bin", GPSdata.FTP_LATITUDE_AGPS_FILE);

        FtpFirmwareVersionCheck.setVersionString("02");
        assertEquals("/AGPS/MTK7d.EPO", GPSdata.FTP_LATITUDE_AGPS_FILE);
    }
}
