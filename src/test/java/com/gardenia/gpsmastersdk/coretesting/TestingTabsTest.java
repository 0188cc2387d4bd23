/*
 * Drives the Swing test tool as a user would. Buttons are found by their text and clicked on the
 * event thread, and any message box or file chooser a click opens is answered from the test
 * thread. The local FTP server and the tool's window are created once for the class with model 04
 * set, and each test gets a fresh flash image. Completion is detected through the shared
 * GPSdata.changed flag or by waiting for a field to change, and flash is checked from the image
 * file.
 */
package com.gardenia.gpsmastersdk.coretesting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.ftp.FtpFirmwareVersionCheck;
import com.gardenia.gpsmastersdk.ftp.FtpServed;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import watchsim.FlashImage;

/** The test tool's AGPS and Firmware tabs, pressed as a user does, against the FTP and watch stand-ins. */
class TestingTabsTest {

    /**
     * Shared FTP root that the tests fill through FtpServed.
     */
    @TempDir static Path served;
    @TempDir Path dir;
    Path image;

    @BeforeAll
    static void start() throws Exception {
        FtpServed.start(served);
        FtpFirmwareVersionCheck.setVersionString("04");
        // The window is built on the event thread and awaited, so the Global pages exist before
        // any test runs.
        SwingUtilities.invokeAndWait(() -> Testing.main(new String[0]));
    }

    @BeforeEach
    void watch() throws Exception {
        image = Files.write(dir.resolve("flash.img"), FlashImage.twoSessions());
        System.setProperty("watch.flash", image.toString());
    }

    /** The AGPS file from the FTP server goes to the watch (raw on model "04"); the expiry (server date + 7 days) to flash 0x70. */
    @Test
    void agpsTabUpdatesFromFtp() throws Exception {
        FtpServed.put(served, "/AGPS/datetime.txt", "2026-12-17 08:00\r\n".getBytes());
        byte[] epo = FtpServed.bytes(600, 3);
        FtpServed.put(served, "/AGPS/rtAssistance.bin", epo);
        AGPSPage page = (AGPSPage) Global.AGPS;
        press(page, "AGPS Update");
        // The expiry label leaving its placeholder text is taken as the sign that the update
        // ended.
        waitFor(() -> !page.expired.getText().equals("AGPS expired date"));
        assertEquals("Transfer complete", GPSdata.transferText.getText());
        // The server date 2026-12-17 plus seven days gives 2026-12-24; at 0x70 it is stored as day
        // 24, month 12 and year 26.
        assertEquals("2026-12-24", page.expired.getText());
        assertArrayEquals(epo, flash(0x1EF000, epo.length));
        assertArrayEquals(new byte[] {24, 12, 26}, flash(0x70, 3));
    }

    /** Check, download (CRCs checked), update from the download; then update from chosen files (SDK's FirmwareUpdate_Ex). */
    @Test
    void firmwareTabFindsDownloadsAndWritesNewerFirmware() throws Exception {
        byte[] fw = FtpServed.bytes(7000, 3);
        byte[] db = FtpServed.bytes(4000, 5);
        FtpServed.firmware(served, "100.401", fw, db);
        Container page = Global.Firmware;

        // The served 100.401 is newer than the watch's 100302, so the check reports that an update
        // is needed.
        assertEquals("Firmware update required", run(page, "Check Firmware"));
        press(page, "Download Firmware");
        // The download opens two message boxes in turn; each message() call reads and closes one
        // of them.
        assertEquals("Download starts", message());
        assertTrue(message().startsWith("Firmware successfully downloaded to: "));
        assertEquals("Firmware Update complete", run(page, "Update the Firmware"));
        assertArrayEquals(fw, flash(0x2000, fw.length));
        // The image goes to 0x2000 and the database to 0x129000.
        assertArrayEquals(db, flash(0x129000, db.length));

        byte[] chosen = FtpServed.bytes(5000, 7);
        press(page, "Find FW File Path");
        choose(Files.write(dir.resolve("mine.bin"), chosen).toFile());
        press(page, "Find DB File Path");
        // The same database is chosen again, so only the image differs from the earlier update.
        choose(Files.write(dir.resolve("mydb.bin"), db).toFile());
        assertEquals("Firmware Update complete", run(page, "Update From file"));
        assertArrayEquals(chosen, flash(0x2000, chosen.length));
    }

    /** The file flow on the AGPS tab: path, date and button are on the page; the chosen file goes to the watch. */
    @Test
    void agpsTabUpdatesFromChosenFile() throws Exception {
        byte[] epo = FtpServed.bytes(600, 9);
        AGPSPage page = (AGPSPage) Global.AGPS;
        // Both labels must sit inside the AGPS page itself.
        assertTrue(SwingUtilities.isDescendingFrom(page.expired, page) && SwingUtilities.isDescendingFrom(page.time, page));
        press(page, "Find File Path");
        choose(Files.write(dir.resolve("agps.bin"), epo).toFile());
        // Set on the event thread, as this test touches Swing components only there.
        SwingUtilities.invokeAndWait(() -> page.exptime.setText("2026-12-17"));
        assertEquals("Transfer complete", run(page, "Update From File"));
        assertArrayEquals(epo, flash(0x1EF000, epo.length));
    }

    /** Com port asked, then the version before an answer: the first answer stops only the com-port poll. */
    @Test
    void generalTabAnswersStopOnlyTheirOwnPoll() throws Exception {
        GeneralPage page = new GeneralPage();
        GPSdata.watchversion = "100302_DLES0_04";
        GPSdata.changed = false;
        page.timer = new java.util.Timer();
        page.timer.schedule(page.new comport(), 0, 20);
        // page.timer is reassigned, but the com-port timer keeps running. Both polls then run
        // every 20 ms, the version poll from 500 ms on.
        page.timer = new java.util.Timer();
        page.timer.schedule(page.new verset(), 500, 20);
        // Each answer is signalled by setting GPSdata.changed, and waitFor passes only once a poll
        // has taken it and cleared the flag.
        GPSdata.changed = true;
        waitFor(() -> !GPSdata.changed);
        GPSdata.changed = true;
        // The second answer must reach the version poll, which puts GPSdata.watchversion into
        // VerT.
        waitFor(() -> !GPSdata.changed);
        assertEquals("100302_DLES0_04", page.VerT.getText());
    }

    /** The weight and birthday typed on the settings page are what Set writes to the watch. */
    @Test
    void settingPageSetsTypedWeightAndBirthday() throws Exception {
        SettingPage page = (SettingPage) Global.Setting;
        SwingUtilities.invokeAndWait(() -> {
            SettingPage.BText.setText("1990/05/20");
            SettingPage.WText.setText("80");
        });
        run(page, "Set");
        // Cleared so the wait below ends only when Get fills the field from the watch.
        SwingUtilities.invokeAndWait(() -> SettingPage.BText.setText(""));
        press(page, "Get");
        waitFor(() -> !SettingPage.BText.getText().isEmpty());
        assertEquals("1990/05/20", SettingPage.BText.getText());
        assertEquals("80", SettingPage.WText.getText());
    }

    /**
     * Reads the image afresh on each call so it sees the last write.
     */
    byte[] flash(int address, int length) throws Exception {
        return Arrays.copyOfRange(Files.readAllBytes(image), address, address + length);
    }

    /**
     * Polls every 50 ms for up to about 60 seconds, then asserts, so a hang fails the test instead
     * of blocking it.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean(), "finished in time");
    }

    /** Presses the button and returns the status row once its worker is done. */
    static String run(Container page, String button) throws Exception {
        // Cleared before the click so a flag left from an earlier transfer does not end the wait.
        GPSdata.changed = false;
        press(page, button);
        waitFor(() -> GPSdata.changed);
        return GPSdata.transferText.getText();
    }

    static void press(Container page, String text) {
        AbstractButton button = find(page, AbstractButton.class, b -> text.equals(b.getText()));
        // Uses invokeLater, not invokeAndWait: a click that opens a modal dialog would otherwise
        // block the test thread that must answer it.
        SwingUtilities.invokeLater(button::doClick);
    }

    static JDialog dialog() throws InterruptedException {
        JDialog[] open = new JDialog[1];
        // Waits for any showing JDialog. peek records each window the stream passes, and findFirst
        // stops at the first match, so open[0] holds that dialog.
        waitFor(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing())
                .peek(w -> open[0] = (JDialog) w).findFirst().isPresent());
        return open[0];
    }

    /** Closes the message box that opens and returns its message. */
    static String message() throws Exception {
        JDialog box = dialog();
        // Takes the message of the first JOptionPane in the box. The wait after dispose keeps the
        // next dialog() from finding this box again.
        String text = String.valueOf(find(box, JOptionPane.class, p -> true).getMessage());
        SwingUtilities.invokeAndWait(box::dispose);
        waitFor(() -> !box.isShowing());
        return text;
    }

    static void choose(File file) throws Exception {
        JDialog box = dialog();
        JFileChooser chooser = find(box, JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            // Selecting and approving on the event thread closes the chooser as if the file had
            // been opened.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        waitFor(() -> !box.isShowing());
    }

    /**
     * Depth-first search of the component tree that returns the first match. It returns null when
     * nothing matches, which makes press fail on a missing button.
     */
    static <T> T find(Container in, Class<T> type, java.util.function.Predicate<T> which) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && which.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
