/*
 * Calls the login, club and surf utilities directly against CloudServiceStandIn, with the JavaFX
 * toolkit running for alerts and the social sign-in window. The server starts once for the class;
 * before each test the user is logged out and webservice.base points at it again, since one test
 * redirects it. Checks cover email and social login, an unreachable service, descriptor leaks over
 * repeated logins, surf translation from raw watch data, the auto-login token and the club popup.
 */
package com.talviren.search.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardenia.gpsmastersdk.data.RawData;
import com.gardenia.gpsmastersdk.data.RawDataRecord;
import com.sun.management.UnixOperatingSystemMXBean;
import com.talviren.search.custom_objects.WatchSurf;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.CloudServiceStandIn;

class CloudServiceTest {

    static CloudServiceStandIn cloud;
    static String base;

    @BeforeAll
    static void startCloud() throws Exception {
        cloud = new CloudServiceStandIn(0, "stubs/cloud-users.json");
        base = "http://127.0.0.1:" + cloud.getPort();
        // Routes the social sign-in to the server's /fb path.
        System.setProperty("facebook.base", base + "/fb");
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        Platform.setImplicitExit(false);
        // English (Australia), so the alert text compared below is the English one.
        LocalisationUtility.setSharedInstance("en", "AU");
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    @BeforeEach
    void loggedOut() {
        System.setProperty("webservice.base", base + "/v1/");
        LoginUtility.getSharedInstance().logout();
    }

    @Test
    void emailLoginWrongPasswordAndServiceDown() throws Exception {
        LoginUtility login = LoginUtility.getSharedInstance();
        assertFalse(login.processManualLogin("kai@example.org", "wrong"));
        assertTrue(login.processManualLogin("kai@example.org", "surf1234"));
        assertEquals("Kai", login.loggedInUser.firstName);

        // A port that was free and is closed again once the try ends, so nothing listens there
        // when the login runs.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("webservice.base", "http://127.0.0.1:" + free.getLocalPort() + "/v1/");
        }
        assertFalse(login.processManualLogin("kai@example.org", "surf1234"));
        // Read on the FX thread: the content of the first window whose root is a DialogPane.
        FutureTask<String> alert = new FutureTask<>(() -> Window.getWindows().stream()
                .filter(w -> w.getScene().getRoot() instanceof DialogPane)
                .map(w -> ((DialogPane) w.getScene().getRoot()).getContentText()).findFirst().orElse(null));
        Platform.runLater(alert);
        assertEquals("Internet connection is required!", alert.get());
    }

    @Test
    void socialSignInInItsWindow() throws Exception {
        // The window loads the dialog, which redirects with a code; token, profile and auth/login_facebook follow.
        CompletableFuture<FacebookOperationUtility.FacebookLoginStatus> status = new CompletableFuture<>();
        // The login opens a window, so it starts on the FX thread; the callback completes the
        // future, waited for up to 30 s.
        Platform.runLater(() -> LoginUtility.getSharedInstance().executeFacebookLogin(event -> status.complete(event.loginStatus)));
        assertEquals(FacebookOperationUtility.FacebookLoginStatus.FACEBOOK_LOGIN_SUCCESSFUL, status.get(30, TimeUnit.SECONDS));
        assertEquals("100200300400", LoginUtility.getSharedInstance().loggedInUser.facebookID);
    }

    @Test
    void passwordOutsideLatin1AndRequestsLeaveNoConnectionsOpen() {
        // The cast works only on Unix-like JVMs; elsewhere it throws ClassCastException.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            // A password with letters outside Latin-1 must still log in, 20 times in a row.
            assertTrue(LoginUtility.getSharedInstance().processManualLogin("ana@example.org", "Łódź 2024"));
        }
        // One descriptor kept per login would add 20, above the allowed rise of fewer than 10.
        assertTrue(os.getOpenFileDescriptorCount() - open < 10, "open files " + open + " -> " + os.getOpenFileDescriptorCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    void watchSurfKeepsAnInvalidFirstPointAndReadsSpacedSpeedAndDistance() throws Exception {
        RawData raw = new RawData();
        // The first point has 999 for both coordinates; the translated surf keeps it but gives it
        // the next point's latitude, -33.86.
        raw.setRawData(List.of(new RawDataRecord(0, "07:00:00", "999", "999"), new RawDataRecord(1, "07:00:01", "151.21", "-33.86")));
        raw.setDate("2024-06-16");
        raw.setDuration("00:10:00");
        // Spaces and units around the numbers: 12.5km/h becomes 12.5 and 1.25km becomes 1250.
        raw.setTopSpeed(" 12.5km/h ");
        raw.setDistance(" 1.25km ");
        // The translation method is private, so it is called by reflection.
        Method translate = WatchSurfsUtility.class.getDeclaredMethod("watchSurfsForRawGPSData", List.class);
        translate.setAccessible(true);
        WatchSurf surf = ((List<WatchSurf>) translate.invoke(WatchSurfsUtility.getSharedInstance(), List.of(raw))).get(0);
        assertEquals(List.of("-33.86", "-33.86"), surf.rawData.stream().map(point -> point.latitude).toList());
        assertEquals(12.5f, surf.topSpeed);
        assertEquals(1250f, surf.totalDistance);
    }

    @Test
    void autoLoginTokenForMySurfs() {
        assertTrue(LoginUtility.getSharedInstance().processManualLogin("mere@example.org", "waves99"));
        assertNotNull(LoginUtility.getSharedInstance().requestAutoLoginToken());
    }

    @Test
    void clubPopupShownOnlyWhereTheUserAsks() {
        assertTrue(LoginUtility.getSharedInstance().processManualLogin("kai@example.org", "surf1234"));
        // For this user a popup is named for logbook and none for sync.
        assertEquals("club", ClubUtility.getSharedInstance().checkPopup("logbook"));
        assertEquals("", ClubUtility.getSharedInstance().checkPopup("sync"));
    }
}
