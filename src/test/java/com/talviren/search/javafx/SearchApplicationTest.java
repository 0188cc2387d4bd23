/*
 * Starts the JavaFX toolkit once and the desktop app on a single stage, then checks its screens,
 * views, dialogs and links. Every test shares that stage and the app's shared ParentUIUtility, so
 * a view or status one test leaves behind is what the next sees. onFx runs a callable on the FX
 * thread and blocks for its result, waitFor polls a condition through it, and dialog finds a
 * showing dialog by content text; SyncTest reuses these and start.
 */
package com.talviren.search.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talviren.search.utilities.FirmwareUpdateUtility;
import com.talviren.search.utilities.LocalisationUtility;
import com.talviren.search.utilities.ParentUIUtility;
import com.talviren.search.utilities.WatchSurfsUtility;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The desktop app, started as the launcher starts it, on one stage for all tests. */
class SearchApplicationTest {

    static Stage stage;
    static ParentUIUtility ui;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("webservice.base", "http://127.0.0.1:9/"); // no service: no club popups
        // Platform.startup throws IllegalStateException when another test class already started
        // the toolkit, so either order works.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        // Keeps the toolkit alive when dialogs or windows close, so later runLater calls still
        // run.
        Platform.setImplicitExit(false);
        // The stage is built on the FX thread; onFx returns only after SearchApplication.start has
        // finished.
        onFx(() -> {
            stage = new Stage();
            new SearchApplication().start(stage);
            return null;
        });
        ui = ParentUIUtility.getSharedInstance();
        waitFor(() -> stage.getScene() != null && stage.getScene().lookup("#manualLoginButton") != null);
    }

    @Test
    void startShowsTheMainWindowOnTheLoginScreen() throws Exception {
        assertTrue(onFx(stage::isShowing));
        assertEquals("Search GPS", onFx(stage::getTitle));
        assertEquals("Log in", onFx(() -> ((Button) stage.getScene().lookup("#manualLoginButton")).getText()));
    }

    @Test
    void everyViewLoadsWithItsControllerAndEveryFxId() throws Exception {
        // Each FXML is loaded on its own, apart from the stage; every @FXML field of its
        // controller must hold the very object registered under the same name in the loader's
        // namespace.
        for (String view : List.of("main", "login2", "logged-in", "connect-watch", "progress-bar", "success", "setting",
                "logout", "club", "club-antavo")) {
            FXMLLoader loader = new FXMLLoader(ParentUIUtility.class.getResource("/fxml/" + view + ".fxml"));
            onFx(loader::load);
            Object controller = loader.getController();
            for (Field field : controller.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(FXML.class)) {
                    field.setAccessible(true);
                    assertSame(loader.getNamespace().get(field.getName()), field.get(controller), view + " " + field.getName());
                }
            }
        }
        // Strings without a scheme are looked up as classpath resources; isError is true when
        // loading failed.
        for (String image : List.of("image/app_loader.gif", "image/down.png", "/image/btn_view_surfs.png")) {
            assertFalse(new Image(image).isError(), image);
        }
    }

    @Test
    void settingsScreenListsTheLanguage() throws Exception {
        // The view switch does not take effect at once, so the test waits for the combo box and
        // its value.
        ui.setView(ParentUIUtility.View.SETTINGS);
        waitFor(() -> stage.getScene().lookup("#languageComboBox") != null
                && "English".equals(((ComboBox<?>) stage.getScene().lookup("#languageComboBox")).getValue()));
        assertEquals(List.of("English"), onFx(() -> List.copyOf(((ComboBox<?>) stage.getScene().lookup("#languageComboBox")).getItems())));
    }

    @Test
    void textOutsideTheBundleComesBackAsGiven() {
        // Strings the bundle has no entry for come back unchanged, characters outside ASCII
        // included.
        assertEquals("Mère Łódź", LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("Mère Łódź"));
        assertEquals("Mère", LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("Mère"));
    }

    @Test
    void userMenuOpensAtItsSizeAfterAnEntryWasPicked() throws Exception {
        ListView<?> menu = (ListView<?>) stage.getScene().lookup("#menuListView");
        // Opens the menu, picks index 1 and opens it again; the reopened menu must still be
        // visible at its max width of 125.
        onFx(() -> {
            ui.mainController.setMenuListHidden(false);
            menu.getSelectionModel().select(1); // Settings
            ui.mainController.setMenuListHidden(false);
            return null;
        });
        assertEquals(125.0, onFx(menu::getMaxWidth));
        assertTrue(onFx(menu::isVisible));
        onFx(() -> {
            ui.mainController.setMenuListHidden(true);
            return null;
        });
    }

    @Test
    void helpButtonAndSignUpLinkOpenTheirPagesInTheBrowser() throws Exception {
        // BROWSER_LOG must name the file where each page opened in the browser is expected as one
        // line; Paths.get throws NullPointerException when the variable is unset.
        Path log = Paths.get(System.getenv("BROWSER_LOG"));
        Files.deleteIfExists(log);
        onFx(() -> {
            ((Button) stage.getScene().lookup("#helpButton")).fire();
            ((Hyperlink) stage.getScene().lookup("#signUpLink")).fire();
            return null;
        });
        // Both pages open asynchronously and in no fixed order, so the lines are compared as a set
        // once there are two.
        waitFor(() -> Files.exists(log) && Files.readAllLines(log).size() == 2);
        assertEquals(Set.of("https://www.surfwatch-help.example/help/searchgps", "https://gps.brand.example"),
                new HashSet<>(Files.readAllLines(log)));
    }

    @Test
    void unknownErrorDialogTakesTitleAndHeaderLikeTheOtherDialogs() throws Exception {
        ui.onWatchSurfsEvent(WatchSurfsUtility.getSharedInstance().new WatchSurfsEvent(
                WatchSurfsUtility.WatchSurfsStatus.WATCH_SURFS_FAILED_UNKNOWN, null, 0.0, null));
        DialogPane dialog = dialog("Something went wrong while reading your watch.");
        assertEquals("Unknown error", dialog.getHeaderText());
        assertEquals("Error", onFx(() -> ((Stage) dialog.getScene().getWindow()).getTitle()));
        onFx(() -> {
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    @Test
    void decliningTheFirmwareUpdateClearsAnEarlierFirmwareResult() throws Exception {
        // Set to ERROR first, so the check below proves that answering No resets it.
        ui.firmwareStatus = ParentUIUtility.FirmwareUpdateStatus.ERROR;
        ui.onFirmwareUpdateCheckEvent(FirmwareUpdateUtility.getSharedInstance().new FirmwareUpdateCheckEvent(
                FirmwareUpdateUtility.FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_UPDATE_REQUIRED, null));
        DialogPane dialog = dialog("");
        onFx(() -> {
            ((Button) dialog.lookupButton(ButtonType.NO)).fire();
            return null;
        });
        waitFor(() -> ui.CurrentView == ParentUIUtility.View.AGPS);
        assertEquals(ParentUIUtility.FirmwareUpdateStatus.NOT_REQUIRED, ui.firmwareStatus);
    }

    /**
     * Returns the first showing window whose root is a DialogPane with exactly this content text;
     * waits about 10 s for one, then fetches it again on the FX thread.
     */
    static DialogPane dialog(String contentText) throws Exception {
        Callable<DialogPane> find = () -> Window.getWindows().stream().filter(Window::isShowing)
                .map(window -> window.getScene().getRoot())
                .filter(root -> root instanceof DialogPane && contentText.equals(((DialogPane) root).getContentText()))
                .map(root -> (DialogPane) root).findFirst().orElse(null);
        waitFor(() -> find.call() != null);
        return onFx(find);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 s, each evaluated on the FX thread; a final false
        // fails with AssertionError, which SyncTest.within catches to wait longer.
        for (int i = 0; i < 100 && !onFx(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(onFx(condition));
    }

    /**
     * Blocks on get, so exceptions come back wrapped in ExecutionException; called on the FX
     * thread itself it would wait on a task queued behind the running one and never return.
     */
    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get();
    }
}
