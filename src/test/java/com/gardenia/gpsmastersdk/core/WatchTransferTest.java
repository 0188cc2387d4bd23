/*
 * Exercises the SDK's settings, clock, path and workout calls against a simulated watch whose
 * flash is a file, then reads results back through the SDK or from the image. The static transfer
 * helper, also used by the other core tests, runs one call and waits on the shared GPSdata.changed
 * flag, which ends the wait once set. Before each test a fresh image is written and the in-memory
 * watch settings are reset, so no state carries between tests.
 */
package com.gardenia.gpsmastersdk.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardenia.gpsmastersdk.GpsMasterSetting.WatchSettings;
import com.gardenia.gpsmastersdk.WatchCommunication.WatchConnectionSwingWorker;
import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.data.PthHandler;
import com.gardenia.gpsmastersdk.data.RawData;
import com.gardenia.gpsmastersdk.tklcontrol.*;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import watchsim.FlashImage;

/** The SDK calls against the simulated watch holding the two-session image. */
class WatchTransferTest {

    @TempDir
    Path dir;
    Path image;

    @BeforeEach
    void watchWithTwoSessions() throws Exception {
        image = Files.write(dir.resolve("flash.img"), FlashImage.twoSessions());
        System.setProperty("watch.flash", image.toString());
        // A new WatchSettings drops whatever a previous test read or set, so each test reads from
        // the watch.
        GPSdata.watchConfiguration = new WatchSettings();
    }

    /** Runs one transfer and waits for its worker to finish; returns the status text. */
    static String transfer(Runnable call) throws InterruptedException {
        // Cleared first; otherwise a flag left set by an earlier call would end the wait at once.
        GPSdata.changed = false;
        call.run();
        // Polls every 50 ms for at most 1200 rounds, about 60 seconds, before the assertion fails.
        for (int i = 0; i < 1200 && !GPSdata.changed; i++) {
            Thread.sleep(50);
        }
        assertTrue(GPSdata.changed, "transfer finished");
        // Read only after the flag is set, so it holds the finished call's message.
        return GPSdata.transferText.getText();
    }

    @Test
    void readsSettingsAndInfo() throws Exception {
        assertEquals("Read Settings is completed!", transfer(MKT16040Func::GetSetting));
        assertEquals("ttyUSB0", MKT16040Func.portID());
        // The version string comes back with its trailing NUL character.
        assertEquals("100302_DLES0_04\0", MKT16040Func.GetWatch_Version());
        assertEquals("2024-6-20", MKT16040Func.getAGPSExp());
        assertEquals(1.5686276f, MKT16040Func.getwatchusage());
        // Settings are fetched by index: 5 is the time zone, 2 the birthday and 6 the weight, as
        // the set-then-get pairs in the next test show.
        assertEquals("44", MKT16040Func.getusersetting(5));
        assertEquals("1990/01/01", MKT16040Func.getusersetting(2));
        assertEquals("70", MKT16040Func.getusersetting(6));
    }

    /** SetSetting used to write to a port not yet opened and ended in "Exception Error". */
    @Test
    void writtenSettingsReadBack() throws Exception {
        MKT16040Func.setprofilesetting(4, false);
        MKT16040Func.setprofilesetting(3, false);
        MKT16040Func.setTimeZone(20);
        MKT16040Func.setbirthday(1980, 5, 17);
        MKT16040Func.setuserweight(82);
        assertEquals("Write Setting is completed!", transfer(MKT16040Func::SetSetting));

        // Reset so the values checked below come from the watch, not from what was just set in
        // memory.
        GPSdata.watchConfiguration = new WatchSettings();
        transfer(MKT16040Func::GetSetting);
        assertEquals("False", MKT16040Func.getusersetting(7));
        assertEquals("Mute", MKT16040Func.getusersetting(4));
        assertEquals("20", MKT16040Func.getusersetting(5));
        // The birthday is read back zero-padded: 1980, 5, 17 becomes 1980/05/17.
        assertEquals("1980/05/17", MKT16040Func.getusersetting(2));
        assertEquals("82", MKT16040Func.getusersetting(6));
    }

    /** Tone (0x0C) and contrast (0x0D) were built from byte 2, the clock-format flags. */
    @Test
    void toneAndContrastKeepTheirOwnBytes() throws Exception {
        MKT16040Func.setprofilesetting(0, false);
        MKT16040Func.setprofilesetting(3, true);
        MKT16040Func.setprofilesetting(6, true);
        transfer(MKT16040Func::SetSetting);

        byte[] flash = Files.readAllBytes(image);
        // Checks the two bytes directly in the image, then checks that GetSetting turns them back
        // into the tone set through profile setting 3.
        assertArrayEquals(new byte[] { 0x00, 0x01 }, new byte[] { flash[0x0C], flash[0x0D] });
        transfer(MKT16040Func::GetSetting);
        assertEquals("Have Tone", MKT16040Func.getusersetting(4));
    }

    @Test
    void setsTheClock() throws Exception {
        assertEquals("Time is up-to-date", transfer(MKT16040Func::SetDateTime));
    }

    /** A path name filling its 32-byte slot has no NUL after it; reading the paths threw. */
    @Test
    void readsAPathNameFillingItsSlot() throws Exception {
        byte[] flash = Files.readAllBytes(image);
        // Sets byte 0x500 to 1 and fills 0x600 to 0x61F with 'P', so the 32-byte name slot holds
        // no NUL.
        flash[0x500] = 1;
        Arrays.fill(flash, 0x600, 0x620, (byte) 'P');
        Files.write(image, flash);
        // Path files are written under this folder; the expected name is all 32 characters plus
        // .pth.
        GPSdata.pathlibrary = dir + "/";
        assertEquals("Transfer Complete", transfer(() -> new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.READ_PATHS).execute()));
        assertTrue(Files.exists(dir.resolve("P".repeat(32) + ".pth")));
    }

    @Test
    void clearsWorkouts() throws Exception {
        assertEquals("Transfer completed", transfer(MKT16040Func::GetWorkoutSummary));
        // Row 1 is the second session; its start shows two spaces between date and time.
        assertEquals("2024-06-16  07:00:00", GPSdata.flashdata[1][1]);
        assertEquals("Clear Workout Completed!", transfer(MKT16040Func::ClearWorkout));
        assertEquals("No Data in watch", transfer(MKT16040Func::GetWorkoutSummary));
    }

    @Test
    void exportsWorkoutsToTklFiles() throws Exception {
        MKT16040Func.setworkoutdir(dir.toString());
        assertEquals("Transfer completed", transfer(MKT16040Func::GetAllWorkout));
        // Each export is named by its session's start as yyyyMMddHHmmss, and its text opens with
        // that date and time.
        assertTrue(Files.readString(dir.resolve("20240615084530.txt")).startsWith("Date: 2024-06-15\nTime: 08:45:30"));
        assertTrue(Files.exists(dir.resolve("20240616070000.txt")));
        // Asks TKLCreator whether a file exists for this ten-byte key after the export.
        assertTrue(new TKLCreator().isFileExists(new byte[] { 0, 0, 0, 0, 30, 45, 8, 15, 6, 24 }));

        Files.delete(dir.resolve("20240615084530.txt"));
        // Index 0 selects the first session, so only its file is recreated.
        MKT16040Func.setselwk(0);
        transfer(MKT16040Func::GetSelectedWorkout);
        assertTrue(Files.exists(dir.resolve("20240615084530.txt")));

        // "Device is logger", the Workout tab's switch: the logger columns and the xyz file beside
        Files.delete(dir.resolve("20240615084530.txt"));
        // Switched off right after the call so later exports in this JVM get the normal columns.
        GPSdata.device_is_logger = true;
        transfer(MKT16040Func::GetSelectedWorkout);
        GPSdata.device_is_logger = false;
        assertTrue(Files.readString(dir.resolve("20240615084530.txt")).contains("Point\tLon\tLat\tSat"));
        assertTrue(Files.exists(dir.resolve("xyz_20240615084530.txt")));
    }

    @Test
    void readsWorkoutsIntoGpsData() throws Exception {
        assertEquals("Transfer completed", transfer(MKT16040Func::getAllWorkoutSaveInGPSdata));
        // One RawData per session in the image.
        assertEquals(2, GPSdata.rawData.size());
        RawData first = GPSdata.rawData.get(0);
        assertEquals("20240615084530", first.getLocalId());
        assertEquals("00:10:05", first.getDuration());
        assertEquals(7, first.getRawData().size());
        // The seventh point's longitude keeps all seven decimals as a string.
        assertEquals("151.2801040", first.getRawData().get(6).getLongitude());
        assertEquals("2,4,6,30.0,18.0", first.getWaveHappenData().get(1).toString());

        MKT16040Func.setselwk(1);
        assertEquals("Transfer completed", transfer(MKT16040Func::getSelectedWorkoutSaveInGPSdata));
        // The selected read replaces rawData rather than adding to it: two entries become one.
        assertEquals(1, GPSdata.rawData.size());
        assertEquals("20240616070000", GPSdata.rawData.get(0).getLocalId());

        // point data that ends without the stop marker
        GPSdata.rawData = new ArrayList<>();
        new ObjectCreator().CreateFile(null, new byte[36], new byte[10]);
        assertEquals(2, GPSdata.rawData.get(0).getRawData().size());
    }

    /** Durations, speeds and altitudes of the TKL classes in their own units, in a zone off UTC. */
    @Test
    void tklValuesInTheirUnits() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Berlin is off UTC, so any conversion that went through local time would shift these
        // results by hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            assertEquals(25f, new TKLSessionSummary(0, 0, 10f, 10f, 25f, 0, 0, 0, 0f).getMaxSpeed());
            // 3723 seconds is 1 h 2 min 3 s, written as the lap stream's first three bytes 1, 2,
            // 3.
            byte[] lap = new TKLSessionSummary(0, 0, 0, 3723, 0, 0, 0, 0, 0, 0, 0, "", "", "").getLapStructureStream().toByteArray();
            assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(lap, 3));
            // 3723450 ms is 01:02:03 plus 450 ms, shown as hundredths .45.
            assertEquals("01:02:03.45", new TKLLapStructure(0, 0, 0, 0, 0, 0, 0, 0, 0).convertTimeToString(3723450));
            TKLTrackPoint point = new TKLTrackPoint(0, 0, 0, 0, 0, 0, 0, 3723000, 0, 0, 100, 0, 0, 0, 0, 0);
            assertEquals("01:02:03", point.getDurationString(0));
            // 100 comes back as 328, which matches 100 metres in feet (328.08) truncated.
            assertEquals(328, point.getAltitude(false));
        } finally {
            TimeZone.setDefault(zone);
        }
        String missing = dir.resolve("missing").toString();
        // A missing file makes both readers throw FileNotFoundException when asked for data.
        assertThrows(FileNotFoundException.class, () -> new TKLHandler(missing).getSessionSummary());
        assertThrows(FileNotFoundException.class, () -> new PthHandler(missing).getPointList());
    }
}
