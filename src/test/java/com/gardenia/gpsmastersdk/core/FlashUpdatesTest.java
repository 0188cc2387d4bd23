package com.gardenia.gpsmastersdk.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.gardenia.gpsmastersdk.ftp.FtpFirmwareVersionCheck;
import com.gardenia.gpsmastersdk.ftp.FtpServed;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import watchsim.FlashImage;

/** The SDK's firmware and BLE calls against the simulated watch and the FTP stand-in (AGPS from a file: AgpsModelTest; firmware from files: TestingTabsTest). */
class FlashUpdatesTest {

    @TempDir static Path served;
    @TempDir Path dir;
    Path image;

    @BeforeAll
    static void serve() throws Exception {
        FtpServed.start(served);
    }

    @BeforeEach
    void watch() throws Exception {
        image = Files.write(dir.resolve("flash.img"), FlashImage.twoSessions());
        System.setProperty("watch.flash", image.toString());
        FtpFirmwareVersionCheck.setVersionString("04");
    }

    byte[] flash(int address, int length) throws Exception {
        return Arrays.copyOfRange(Files.readAllBytes(image), address, address + length);
    }

    @Test
    void bleFromFile() throws Exception {
        byte[] ble = FtpServed.bytes(3000, 11);
        MKT16040Func.setBLEexpath(Files.write(dir.resolve("ble.ti"), ble).toString());
        assertEquals("BLE Update complete", WatchTransferTest.transfer(MKT16040Func::BLEUpdate_Ex));
        assertArrayEquals(ble, flash(0x2000, ble.length));
    }

    @Test
    void firmwareInOneCallFromFtp() throws Exception {
        byte[] fw = FtpServed.bytes(9000, 13);
        FtpServed.firmware(served, "100.401", fw, FtpServed.bytes(5000, 17));
        assertEquals("Firmware Update complete",
                WatchTransferTest.transfer(() -> MKT16040Func.FirmwareUpdate(5000, "ftp.devicevendor.example", "FTP_USERNAME", "FTP_PASSWORD")));
        assertArrayEquals(fw, flash(0x2000, fw.length));
    }

    /** The watch holds 100302; the server's 100.201 is older. */
    @Test
    void noUpdateWhenTheServerFirmwareIsNotNewer() throws Exception {
        FtpServed.firmware(served, "100.201", FtpServed.bytes(9000, 13), FtpServed.bytes(5000, 17));
        assertEquals("No update required",
                WatchTransferTest.transfer(() -> MKT16040Func.CheckFirmwareUpdate(5000, "ftp.devicevendor.example", "FTP_USERNAME", "FTP_PASSWORD")));
    }

    /** A downloaded file whose CRC differs from the checksum file's fails the download. */
    @Test
    void downloadFailsOnACrcMismatch() throws Exception {
        FtpServed.firmware(served, "100.401", FtpServed.bytes(9000, 13), FtpServed.bytes(5000, 17));
        FtpServed.put(served, "/Watch_FW/RIPC3/Database_04.bin", FtpServed.bytes(5000, 19));
        assertFalse(MKT16040Func.DownloadFirmwareUpdate(200, "ftp.devicevendor.example", "FTP_USERNAME", "FTP_PASSWORD"));
    }
}
