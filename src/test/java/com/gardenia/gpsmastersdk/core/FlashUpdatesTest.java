/*
 * Drives the SDK's firmware and BLE update calls against a simulated watch whose flash is a file,
 * with firmware served from a local FTP server. The server and its root folder are started once
 * for the class and shared by all tests. Each test gets a fresh two-session flash image, passed to
 * the watch through the watch.flash property. Every call is awaited through
 * WatchTransferTest.transfer, and results are checked by reading bytes straight from the image
 * file.
 */
package com.gardenia.gpsmastersdk.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.gardenia.gpsmastersdk.ftp.FtpFirmwareVersionCheck;
import com.gardenia.gpsmastersdk.ftp.FtpServed;
import com.talviren.search.utilities.FirmwareUpdateUtility;
import com.talviren.search.utilities.FirmwareUpdateUtility.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import watchsim.FlashImage;

/** The SDK's firmware and BLE calls against the simulated watch and the FTP stand-in (AGPS from a file: AgpsModelTest; firmware from files: TestingTabsTest). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FlashUpdatesTest {

    /**
     * Static so the FTP root outlives each test; tests add files to it through FtpServed.
     */
    @TempDir static Path served;
    @TempDir Path dir;
    Path image;

    @BeforeAll
    static void serve() throws Exception {
        FtpServed.start(served);
    }

    @BeforeEach
    void watch() throws Exception {
        // Rewritten before each test so bytes left by one update cannot satisfy a later test's
        // checks.
        image = Files.write(dir.resolve("flash.img"), FlashImage.twoSessions());
        System.setProperty("watch.flash", image.toString());
    }

    /**
     * Reads the whole image afresh, so it sees the last transfer's writes. Address 0x2000 with
     * length 3000 returns bytes 0x2000 to 0x2BB7.
     */
    byte[] flash(int address, int length) throws Exception {
        return Arrays.copyOfRange(Files.readAllBytes(image), address, address + length);
    }

    /** First, before any test sets the model, then on "04": the image at 0x2000, FF to 0x42000, there the 16-bit sum of the padded buffer. */
    @Test
    @Order(1)
    void bleFromFile() throws Exception {
        byte[] ble = FtpServed.bytes(3000, 11);
        MKT16040Func.setBLEexpath(Files.write(dir.resolve("ble.ti"), ble).toString());
        // Every padding byte counts 0xFF, plus each image byte taken unsigned. For 3000 bytes that
        // is 259144 × 255 plus the data sum, well inside an int, and only the low 16 bits are
        // compared.
        int sum = (0x40000 - ble.length) * 0xff;
        for (byte b : ble) {
            sum += b & 0xff;
        }
        byte[] padding = new byte[0x40000 - ble.length];
        Arrays.fill(padding, (byte) 0xff);
        // The image is rewritten before the 04 run, so the bytes from the first run cannot pass
        // its checks.
        for (String model : new String[] {null, "04"}) {
            if (model != null) {
                Files.write(image, FlashImage.twoSessions());
                FtpFirmwareVersionCheck.setVersionString(model);
            }
            assertEquals("BLE Update complete", WatchTransferTest.transfer(MKT16040Func::BLEUpdate_Ex));
            assertArrayEquals(ble, flash(0x2000, ble.length));
            assertArrayEquals(padding, flash(0x2000 + ble.length, padding.length));
            // The checksum is stored low byte first at 0x2000 + 0x40000, just past the padded
            // buffer.
            assertArrayEquals(new byte[] {(byte) sum, (byte) (sum >> 8)}, flash(0x42000, 2), "checksum, model " + model);
        }
    }

    /** A firmware or BLE file that is not there fails the update; it used to be reported complete. */
    @Test
    void missingFileFailsTheUpdate() throws Exception {
        FtpFirmwareVersionCheck.setVersionString("04");
        // The firmware path names a file that is never written while the database file exists, so
        // only the missing image can fail this call.
        MKT16040Func.setFWexpath(dir.resolve("none.bin").toString());
        MKT16040Func.setDBexpath(Files.write(dir.resolve("db.bin"), FtpServed.bytes(5000, 17)).toString());
        assertEquals("Communication Error", WatchTransferTest.transfer(MKT16040Func::FirmwareUpdate_Ex));
        MKT16040Func.setBLEexpath(dir.resolve("none.ti").toString());
        assertEquals("Communication Error", WatchTransferTest.transfer(MKT16040Func::BLEUpdate_Ex));

        // the app's install from the temp folder, where no firmware was downloaded, ends as failed
        String tmp = System.getProperty("java.io.tmpdir");
        // Pointed at the empty test folder so the install finds no downloaded firmware. It is
        // restored before the assertion so a failure does not leave it changed.
        System.setProperty("java.io.tmpdir", dir.toString());
        // A copy-on-write list, since the polling loop below reads it while the listener may still
        // be adding events.
        List<FirmwareInstallStatus> events = new CopyOnWriteArrayList<>();
        FirmwareUpdateUtility.getSharedInstance().installFirmwareToWatch(new FirmwareUpdateListener() {
            public void onFirmwareUpdateCheckEvent(FirmwareUpdateCheckEvent event) { }
            public void onFirmwareInstallEvent(FirmwareInstallEvent event) { events.add(event.installStatus); }
        });
        // Waits up to 100 × 100 ms for a first event; the assertion then requires exactly one
        // event, the comms failure.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.setProperty("java.io.tmpdir", tmp);
        assertEquals(List.of(FirmwareInstallStatus.FIRMWARE_INSTALL_FAILED_WATCH_COMMS_ERROR), events);
    }

    @Test
    void firmwareInOneCallFromFtp() throws Exception {
        FtpFirmwareVersionCheck.setVersionString("04");
        byte[] fw = FtpServed.bytes(9000, 13);
        // 100.401 is newer than the watch's 100302, so the call goes on to download and write the
        // image.
        FtpServed.firmware(served, "100.401", fw, FtpServed.bytes(5000, 17));
        assertEquals("Firmware Update complete",
                WatchTransferTest.transfer(() -> MKT16040Func.FirmwareUpdate(5000, "ftp.devicevendor.example", "FTP_USERNAME", "FTP_PASSWORD")));
        assertArrayEquals(fw, flash(0x2000, fw.length));
    }

    /** The watch holds 100302; the server's 100.201 is older. */
    @Test
    void noUpdateWhenTheServerFirmwareIsNotNewer() throws Exception {
        FtpFirmwareVersionCheck.setVersionString("04");
        FtpServed.firmware(served, "100.201", FtpServed.bytes(9000, 13), FtpServed.bytes(5000, 17));
        assertEquals("No update required",
                WatchTransferTest.transfer(() -> MKT16040Func.CheckFirmwareUpdate(5000, "ftp.devicevendor.example", "FTP_USERNAME", "FTP_PASSWORD")));
    }

    /** A downloaded file whose CRC differs from the checksum file's fails the download. */
    @Test
    void downloadFailsOnACrcMismatch() throws Exception {
        FtpFirmwareVersionCheck.setVersionString("04");
        FtpServed.firmware(served, "100.401", FtpServed.bytes(9000, 13), FtpServed.bytes(5000, 17));
        // Replaces the database after its CRC was written into checksum_04.txt, so the downloaded
        // file's CRC no longer matches the listed one.
        FtpServed.put(served, "/Watch_FW/RIPC3/Database_04.bin", FtpServed.bytes(5000, 19));
        assertFalse(MKT16040Func.DownloadFirmwareUpdate(200, "ftp.devicevendor.example", "FTP_USERNAME", "FTP_PASSWORD"));
    }
}
