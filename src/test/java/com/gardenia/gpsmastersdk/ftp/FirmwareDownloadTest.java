package com.gardenia.gpsmastersdk.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Firmware tab, Download Firmware: the download from FTP into the temp folder, CRCs checked. */
class FirmwareDownloadTest {

    @TempDir static Path served;
    @TempDir static Path tmp;
    static String tmpdir = System.getProperty("java.io.tmpdir");

    @BeforeAll
    static void serve() throws Exception {
        FtpServed.start(served);
        System.setProperty("java.io.tmpdir", tmp.toString());
        FtpFirmwareVersionCheck.setVersionString("00");
    }

    @AfterAll
    static void restore() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    void downloadsFirmwareAndDatabaseWhenTheCrcsMatch() throws Exception {
        byte[] image = new byte[5000];
        image[7] = 7;
        byte[] database = {1, 2, 3};
        FtpServed.firmware(served, "100.201", image, database);

        assertTrue(MKT16040Func.DownloadFirmwareUpdate(200, "ftp.devicevendor.example", "FTP_USERNAME", "FTP_PASSWORD"));
        assertArrayEquals(image, Files.readAllBytes(tmp.resolve("FW.bin")));
        assertArrayEquals(database, Files.readAllBytes(GPSdata.databaseFile.toPath()));
    }

    @Test
    void failsWhenADownloadedFileDoesNotMatchItsCrc() throws Exception {
        FtpServed.firmware(served, "100.201", new byte[5000], new byte[3]);
        FtpServed.put(served, "/Watch_FW/RIPC3/Database.bin", new byte[4]);

        assertFalse(MKT16040Func.DownloadFirmwareUpdate(200, "ftp.devicevendor.example", "FTP_USERNAME", "FTP_PASSWORD"));
    }
}
