/*
 * Presses Sync now in the running desktop app and follows it to the complete screen, against
 * CloudServiceStandIn, an FTP directory with AGPS and firmware files and, through the watch.flash
 * property, the simulated watch. The app and servers start once for the class, each test logs in
 * again through the login screen, and afterwards the user is logged out and the login screen
 * restored for other classes sharing the stage. Nodes are read through lookup, which searches only
 * the topmost view.
 */
package com.talviren.search.javafx;

import static com.talviren.search.javafx.SearchApplicationTest.dialog;
import static com.talviren.search.javafx.SearchApplicationTest.onFx;
import static com.talviren.search.javafx.SearchApplicationTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.ftp.FtpServed;
import com.talviren.search.utilities.LoginUtility;
import com.talviren.search.utilities.ParentUIUtility;
import com.talviren.search.utilities.ParentUIUtility.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.CloudServiceStandIn;
import watchsim.FlashImage;

/** Sync now in the started app against the cloud, FTP and watch stand-ins. */
class SyncTest {

    @TempDir static Path dir;
    static CloudServiceStandIn cloud;
    static ParentUIUtility ui;

    @BeforeAll
    static void standIns() throws Exception {
        // Builds a fresh app on a new stage, replacing SearchApplicationTest's stage and ui.
        SearchApplicationTest.start();
        ui = SearchApplicationTest.ui;
        cloud = new CloudServiceStandIn(0, "stubs/cloud-users.json");
        Path ftp = Files.createDirectories(dir.resolve("ftp"));
        FtpServed.start(ftp);
        // The server time is now, in the same yyyy-MM-dd HH:mm form the console test uses.
        FtpServed.put(ftp, "/AGPS/datetime.txt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).getBytes());
        FtpServed.put(ftp, "/AGPS/rtAssistance.bin", FtpServed.bytes(6000, 7));
        FtpServed.firmware(ftp, "100.401", FtpServed.bytes(9000, 13), FtpServed.bytes(5000, 17)); // the watch holds 100302
    }

    @AfterAll
    static void loggedOut() throws Exception {
        // Cleared so later test classes see no watch.
        System.clearProperty("watch.flash");
        cloud.stop();
        LoginUtility.getSharedInstance().logout();
        ui.setView(View.LOGIN);
        waitFor(() -> SearchApplicationTest.stage.getScene().lookup("#manualLoginButton") != null);
    }

    /** Logged in through the login screen, with the app's watch state as at its start. */
    @BeforeEach
    void loggedIn() throws Exception {
        // Overrides the unreachable base SearchApplicationTest.start set, before every login.
        System.setProperty("webservice.base", "http://127.0.0.1:" + cloud.getPort() + "/v1/");
        // Clears the SDK's static port and watch version left by an earlier sync.
        GPSdata.portID = "";
        GPSdata.watchversion = null;
        LoginUtility.getSharedInstance().logout();
        ui.setView(View.LOGIN);
        waitFor(() -> lookup("#manualLoginButton") != null);
        onFx(() -> {
            ((TextField) lookup("#idField")).setText("mere@example.org");
            ((TextField) lookup("#passwordField")).setText("waves99");
            ((Button) lookup("#manualLoginButton")).fire();
            return null;
        });
        // Logged in only once the logged-in view shows and the header button reads Sync now again.
        waitFor(() -> ui.CurrentView == View.LOGGED_IN && "Sync now".equals(((Button) lookup("#syncButton")).getText()));
    }

    @Test
    void syncUploadsTheSurfsUpdatesFirmwareAndAgpsThenFindsTheSurfsAlreadyThere() throws Exception {
        // A fresh two-surf image so this test's first sync finds surfs to upload.
        Path watch = Files.write(dir.resolve("watch.img"), FlashImage.twoSessions());
        System.setProperty("watch.flash", watch.toString());

        // Yes accepts the firmware update, so surfs, firmware and AGPS must all end in SUCCESS.
        syncNow(ButtonType.YES);
        assertEquals(ParentUIUtility.SurfUpdateStatus.SUCCESS, ui.surfStatus);
        assertEquals(ParentUIUtility.FirmwareUpdateStatus.SUCCESS, ui.firmwareStatus);
        assertEquals(ParentUIUtility.AGPSUpdateStatus.SUCCESS, ui.agpsStatus);
        assertEquals("Surfs synced successfully.", text("#surfMessageLabel1"));
        assertEquals("Firmware updated.", text("#firmwareMessageLabel1"));
        assertEquals("GPS data is up to date", text("#agpsMessageLabel"));
        // The firmware's first 9000-byte block must now sit in the image from offset 0x2000.
        assertArrayEquals(FtpServed.bytes(9000, 13), Arrays.copyOfRange(Files.readAllBytes(watch), 0x2000, 0x2000 + 9000));

        // The cloud holds both surfs now; the firmware is declined, the AGPS data is current.
        syncNow(ButtonType.NO);
        // Same image, second sync: the upload outcome becomes DUPLICATES and its label reports
        // surfs already uploaded.
        assertEquals(ParentUIUtility.SurfUpdateStatus.DUPLICATES, ui.surfStatus);
        assertEquals(ParentUIUtility.FirmwareUpdateStatus.NOT_REQUIRED, ui.firmwareStatus);
        assertEquals(ParentUIUtility.AGPSUpdateStatus.NOT_REQUIRED, ui.agpsStatus);
        assertEquals("Some surfs were already uploaded", text("#surfMessageLabel1"));
    }

    @Test
    void noWatchAlertsAndGoesBackToLoggedIn() throws Exception {
        // Without watch.flash, SerialPort.getCommPorts lists no port.
        System.clearProperty("watch.flash");
        onFx(() -> {
            ((Button) lookup("#syncButton")).fire();
            return null;
        });
        // The app passes through CONNECT first; by the time the alert shows it is back on
        // LOGGED_IN.
        waitFor(() -> ui.CurrentView == View.CONNECT);
        // Up to 30 s, since one waitFor gives up after about 10 s.
        DialogPane alert = within(30, () -> dialog("No watch was found. Check the cable and try again."));
        assertEquals(View.LOGGED_IN, ui.CurrentView);
        onFx(() -> {
            ((Button) alert.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // After OK the header button is restored and the logged-in view's image is back.
        waitFor(() -> "Sync now".equals(((Button) lookup("#syncButton")).getText()) && lookup("#viewSurfsImageView") != null);
    }

    /** Sync now, the firmware prompt answered, until the complete screen shows its texts. */
    private void syncNow(ButtonType firmwareAnswer) throws Exception {
        onFx(() -> {
            ((Button) lookup("#syncButton")).fire();
            return null;
        });
        // The firmware prompt is the dialog with empty content text.
        DialogPane prompt = within(30, () -> dialog(""));
        onFx(() -> {
            ((Button) prompt.lookupButton(firmwareAnswer)).fire();
            return null;
        });
        // Done only when the view is COMPLETE, the surf label has text and the header button reads
        // Sync now again; up to 60 s.
        within(60, () -> {
            waitFor(() -> ui.CurrentView == View.COMPLETE && lookup("#surfMessageLabel1") != null
                    && !((Label) lookup("#surfMessageLabel1")).getText().isEmpty() && "Sync now".equals(((Button) lookup("#syncButton")).getText()));
            return null;
        });
    }

    /** Retries a wait of SearchApplicationTest's (10 s each) for up to the given seconds. */
    private static <T> T within(int seconds, Callable<T> wait) throws Exception {
        // Calls wait again each time it fails with AssertionError and rethrows the last failure
        // once the deadline has passed; other exceptions leave at once. The deadline is checked
        // only after a failed try, so the total can run one try, about 10 s, past it.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                return wait.call();
            } catch (AssertionError notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
            }
        }
    }

    /** The header's node, or the shown view's: each view is added over the ones before it. */
    private static Node lookup(String id) {
        List<Node> views = ((Pane) SearchApplicationTest.stage.getScene().lookup("#mainPane")).getChildren();
        return id.equals("#syncButton") ? SearchApplicationTest.stage.getScene().lookup(id) : views.get(views.size() - 1).lookup(id);
    }

    private static String text(String id) throws Exception {
        // Read on the FX thread; the node must be a Label.
        return onFx(() -> ((Label) lookup(id)).getText());
    }
}
