/*
 * Writes the same 360-byte EPO file into one flash image twice through WatchTransferTest.transfer,
 * first with model 04 and then with 02. After each run it checks the bytes written at 0x1EF000,
 * and after the second it checks the expiry date stored at 0x70.
 */
package com.gardenia.gpsmastersdk.core;

import static com.gardenia.gpsmastersdk.core.WatchTransferTest.transfer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gardenia.gpsmastersdk.ftp.FtpFirmwareVersionCheck;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import watchsim.FlashImage;

/** AGPS from a file: "04" gets the raw EPO file, the other models the packed one (as 001 did). */
class AgpsModelTest {

    @TempDir
    Path dir;

    @Test
    void rawEpoOnModel04PackedOnOthers() throws Exception {
        Path image = Files.write(dir.resolve("flash.img"), FlashImage.twoSessions());
        System.setProperty("watch.flash", image.toString());
        byte[] epo = new byte[360];
        Arrays.fill(epo, (byte) 0x5A);
        // All 360 bytes are 0x5A, so the payload is easy to tell apart from any header bytes in
        // front of it.
        MKT16040Func.setAGPSexpath(Files.write(dir.resolve("a.EPO"), epo).toString());
        // 2024-06-01 plus seven days gives the bytes 8, 6, 24 checked at 0x70: day, month, and
        // year within the century.
        MKT16040Func.setAGPSDate("2024-06-01");

        FtpFirmwareVersionCheck.setVersionString("04");
        assertEquals("Transfer complete", transfer(MKT16040Func::AGPSDataUpdate_Ex));
        byte[] flash = Files.readAllBytes(image);
        assertArrayEquals(epo, Arrays.copyOfRange(flash, 0x1EF000, 0x1EF000 + 360));

        FtpFirmwareVersionCheck.setVersionString("02");
        assertEquals("Transfer complete", transfer(MKT16040Func::AGPSDataUpdate_Ex));
        flash = Files.readAllBytes(image);
        // The packed form begins with the eight bytes listed, so the first payload byte 0x5A is
        // the ninth.
        assertArrayEquals(new byte[] { 0x04, 0x24, (byte) 0xBF, 0x00, (byte) 0xD2, 0x02, 0x00, 0x00, 0x5A },
                Arrays.copyOfRange(flash, 0x1EF000, 0x1EF000 + 9));
        assertArrayEquals(new byte[] { 8, 6, 24 }, Arrays.copyOfRange(flash, 0x70, 0x73));
    }
}
