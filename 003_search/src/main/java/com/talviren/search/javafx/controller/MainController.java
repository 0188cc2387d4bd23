/*
 * Drives the main window's top bar: a sync button, a user button with a drop-down menu, a help
 * button, a loading spinner and a blurred busy overlay. Most public state changers wrap their UI
 * work in Platform.runLater, so the change happens later on the JavaFX application thread rather
 * than during the call. Two fields hold shared state. currentSyncButtonState is read by the sync
 * click handler and by the refresh after a language change. menuListHidden is flipped by
 * clickHandler to toggle the menu. Picking a menu entry goes through changeListener, which
 * switches ParentUIUtility views by matching the entry's localised text.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.LocalisationUtility;
import com.talviren.search.utilities.LoginUtility;
import com.talviren.search.utilities.ParentUIUtility;
import com.talviren.search.utilities.WatchConnectionUtility;

import java.io.IOException;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

public class MainController {
    /**
     * Assigned by populateMenuList; initialize registers it on the menu's selection only after
     * populateMenuList has run.
     */
    private ChangeListener<String> changeListener;
    /**
     * Mirrors the menu's last applied visibility so clickHandler can toggle it; every call to
     * setMenuListHidden stores its argument here.
     */
    private boolean menuListHidden = true;

    public enum SyncButtonState {
        SYNC_NOW, DETECTING_WATCH, BUSY, LOGGED_OUT
    }

    public enum UserButtonState {
        LOGGED_OUT, LOGGED_IN
    }

    public enum LoaderImageViewState {
        VISIBLE, HIDDEN
    }

    @FXML
    private AnchorPane mainPane;

    @FXML
    private AnchorPane busyPane;

    @FXML
    private Label busyLabel;

    @FXML
    private Button syncButton;

    @FXML
    private Button userButton;

    @FXML
    private Button helpButton;

    @FXML
    private ImageView loaderImageView;

    @FXML
    private ImageView downImageView;

    @FXML
    private ListView<String> menuListView;

    /**
     * Updated only when the task queued by changeSyncButtonState runs, so right after that call
     * returns this may still hold the previous state.
     */
    private SyncButtonState currentSyncButtonState;

    /**
     * One shared instance, so the same object that is added in the LOGGED_IN case can be passed to
     * removeEventHandler in the LOGGED_OUT case.
     */
    private EventHandler<MouseEvent> clickHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            setMenuListHidden(!menuListHidden);
        }
    };

    @FXML
    public void initialize() {
        // Order matters: populateMenuList must assign changeListener before the next-but-one line
        // registers it on the selection property.
        setMenuListHidden(true);
        populateMenuList();
        menuListView.getSelectionModel().selectedItemProperty().addListener(changeListener);
        changeSyncButtonState(SyncButtonState.LOGGED_OUT);
        changeUserButtonState(UserButtonState.LOGGED_OUT, "");
        helpButton.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationHelpButtonText"));
    }

    /**
     * Called after a language change; re-applying the stored sync state makes the switch fetch
     * that state's localised button text again.
     */
    public void refreshMainControllerState() {
        helpButton.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationHelpButtonText"));
        changeSyncButtonState(currentSyncButtonState);
    }

    public void setSubPane(Node subPaneNode) {
        mainPane.getChildren().add(subPaneNode);
    }

    public void changeSyncButtonState(final SyncButtonState syncButtonState) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // LOGGED_OUT hides the button; the other three show it with their own text, and
                // DETECTING_WATCH and BUSY also start the spinner. changeLoaderImageViewState
                // queues a second task, so the spinner updates one step after the button.
                switch (syncButtonState) {
                    case LOGGED_OUT:
                        syncButton.setVisible(false);
                        changeLoaderImageViewState(LoaderImageViewState.HIDDEN);
                        break;
                    case SYNC_NOW:
                        syncButton.setVisible(true);
                        syncButton.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationSyncButtonSyncNowText"));
                        changeLoaderImageViewState(LoaderImageViewState.HIDDEN);
                        break;
                    case DETECTING_WATCH:
                        syncButton.setVisible(true);
                        syncButton.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationSyncButtonDetectingWatchText"));
                        changeLoaderImageViewState(LoaderImageViewState.VISIBLE);
                        break;
                    case BUSY:
                        syncButton.setVisible(true);
                        syncButton.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationSyncButtonBusyText"));
                        changeLoaderImageViewState(LoaderImageViewState.VISIBLE);
                        break;
                }
                currentSyncButtonState = syncButtonState;
            }
        });
    }

    public void changeLoaderImageViewState(final LoaderImageViewState loaderImageViewState) {
        Platform.runLater(new Runnable() {
            public void run() {
                // A scheme-less URL is looked up as a classpath resource; a new Image is loaded on
                // every call, including calls that hide it.
                Image syncButtonSpinnerImage = new Image("image/app_loader.gif");
                switch (loaderImageViewState) {
                    case VISIBLE:
                        loaderImageView.setImage(syncButtonSpinnerImage);
                        loaderImageView.setVisible(true);
                        break;
                    case HIDDEN:
                        // Clearing the image as well as hiding it stops the animated GIF from
                        // staying attached while unseen.
                        loaderImageView.setImage(null);
                        loaderImageView.setVisible(false);
                        break;
                }
            }
        });
    }

    public void changeUserButtonState(final UserButtonState userButtonState, final String usernameToDisplay) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Image userButtonDropdownImage = new Image("image/down.png");

                // LOGGED_IN shows the username and attaches clickHandler so that clicking the name
                // or the arrow toggles the menu. LOGGED_OUT hides both and closes the menu.
                switch (userButtonState) {
                    case LOGGED_IN:
                        downImageView.setImage(userButtonDropdownImage);
                        userButton.setVisible(true);
                        downImageView.setVisible(true);
                        userButton.setText(usernameToDisplay);
                        userButton.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
                        downImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
                        break;
                    case LOGGED_OUT:
                        userButton.setVisible(false);
                        downImageView.setVisible(false);
                        setMenuListHidden(true);

                        userButton.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationUserButtonLogInText"));
                        userButton.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
                        downImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
                        break;
                }
            }
        });
    }
    
    public void setBusy(final boolean busyOverlayVisible) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Blurs the content underneath while the busy overlay is shown. The else branch
                // clears the effect, so the overlay and the blur always switch together.
                if (busyOverlayVisible) {
                    GaussianBlur gaussianBlur = new GaussianBlur();
                    mainPane.setEffect(gaussianBlur);
                    busyLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationBusyScreenBusyLabelText"));
                } else {
                    mainPane.setEffect(null);
                }

                busyPane.setVisible(busyOverlayVisible);
            }
        });
    }

    public void didClickSyncButton(ActionEvent actionEvent) throws IOException {
        // Only SYNC_NOW starts the connect flow: it shows the CONNECT view, starts the watch timer
        // and moves to DETECTING_WATCH. In any other state the click only closes the menu.
        if (currentSyncButtonState == SyncButtonState.SYNC_NOW) {
            ParentUIUtility.getSharedInstance().setView(ParentUIUtility.View.CONNECT);

            WatchConnectionUtility.getSharedInstance().startConnectionTimer(ParentUIUtility.getSharedInstance());
            changeSyncButtonState(SyncButtonState.DETECTING_WATCH);
        }
        setMenuListHidden(true);
    }

    public void didClickUserButton(ActionEvent actionEvent) throws IOException {
        // With no logged-in user the click opens the login view; otherwise it passes the current
        // menu state back to setMenuListHidden.
        if (LoginUtility.getSharedInstance().loggedInUser == null) {
            ParentUIUtility.getSharedInstance().setView(ParentUIUtility.View.LOGIN);

        } else {
            setMenuListHidden(menuListHidden);
        }
    }

    public void didClickHelpButton(ActionEvent actionEvent) {
        // HostServices opens the help page in the system's default browser.
        HostServices hostServices = ParentUIUtility.getSharedInstance().getHostServices();
        hostServices.showDocument("https://www.surfwatch-help.example/help/searchgps");
        setMenuListHidden(true);
    }

    public void setMenuListHidden(boolean menuListHidden) {
        if (!menuListHidden) {
            // Rebuilds the items and listener if none exist yet; a listener created here is not
            // registered by this method.
            if (changeListener == null) {
                populateMenuList();
            }

            // 125 by 77 gives the list fixed room for its three entries; when hidden it shrinks to
            // 0 by 0 so it takes no layout space.
            menuListView.setMinSize(125, 77);
            menuListView.setMaxSize(125, 77);

            // Clearing the selection means choosing the same entry next time still changes the
            // selected item and fires changeListener.
            menuListView.getSelectionModel().select(-1);

            menuListView.setVisible(true);

        } else {
            menuListView.setMinSize(0, 0);
            menuListView.setMaxSize(0, 0);

            menuListView.setVisible(false);
        }

        this.menuListHidden = menuListHidden;
    }

    private void populateMenuList() {
        // Populate list.
        ObservableList<String> items = FXCollections.observableArrayList(
                LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationMySurfsMenuText"),
                LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationSettingsMenuText"),
                LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLogOutMenuText")
        );

        menuListView.setItems(items);

        // Define behaviour on selection.
        changeListener = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The value is null when the selection is cleared by select(-1), and those events
                // are ignored.
                if (newValue != null) {
                    setMenuListHidden(true);

                    ParentUIUtility parent = ParentUIUtility.getSharedInstance();

                    if (newValue.equals(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLogOutMenuText"))) {
                        parent.setView(ParentUIUtility.View.LOGOUT);

                        // Logging out also hides the sync button and the spinner through the
                        // LOGGED_OUT case.
                        changeSyncButtonState(SyncButtonState.LOGGED_OUT);

                    } else if (newValue.equals(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationSettingsMenuText"))) {
                        parent.setView(ParentUIUtility.View.SETTINGS);

                    } else if (newValue.equals(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationMySurfsMenuText"))) {
                        // My Surfs switches to the logged-in view first and then asks the parent
                        // to show the surfs.
                        parent.setView(ParentUIUtility.View.LOGGED_IN);
                        parent.showMySurfs();
                    }
                }
            }
        };
    }
}
