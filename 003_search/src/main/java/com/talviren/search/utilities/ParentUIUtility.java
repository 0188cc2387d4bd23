/*
 * Runs the app's single window and its sync wizard from one shared instance. setView records the
 * previous and current view, then on the JavaFX thread loads that view's FXML into the main
 * controller's sub-pane, keeps the progress-bar or completion controller it yields, and calls
 * afterViewLoad to start the work tied to that view. The watch, surf, firmware, AGPS and login
 * utilities report back through the listener methods, which update the progress bar, record an
 * outcome in surfStatus, firmwareStatus or agpsStatus, and move on. A sync therefore runs
 * DOWNLOAD_SURFS, then FIRMWARE, then AGPS, then COMPLETE, where the three outcomes become
 * messages. Surf upload and firmware download run on new threads and return to the UI through
 * Platform.runLater.
 */
package com.talviren.search.utilities;

import com.talviren.search.constants.JSONMappingConstants;
import com.talviren.search.custom_objects.AuthenticatedUser;
import com.talviren.search.custom_objects.Surf;
import com.talviren.search.javafx.controller.MainController;
import com.talviren.search.javafx.controller.ProgressBarController;
import com.talviren.search.javafx.controller.SuccessController;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.simple.JSONObject;

/**
 * Each utility this class starts is passed this as its listener, so every wizard callback lands on
 * the shared instance and shares its fields.
 */
public class ParentUIUtility
		implements WatchConnectionUtility.WatchConnectionListener, WatchSurfsUtility.WatchSurfsListener, FirmwareUpdateUtility.FirmwareUpdateListener,
		AGPSUpdateUtility.AGPSUpdateListener, FacebookOperationUtility.FacebookLoginListener {

	// Singleton instance of this utility.
	private static ParentUIUtility sharedInstance = new ParentUIUtility();

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance.
	 */
	public static ParentUIUtility getSharedInstance() {
		return sharedInstance;
	}

	/**
	 * The possible success statuses for a surf update via the wizard.
	 */
	public enum SurfUpdateStatus {
		/**
		 * No surfs found on watch or no update required.
		 */
		NOT_REQUIRED, /**
						 * Duplicate surfs found.
						 */
		DUPLICATES, /**
					 * Unable to determine success of operation or error.
					 */
		ERROR, /**
				 * Successfully downloaded from the watch and uploaded to the cloud.
				 */
		SUCCESS
	}

	/**
	 * The possible success statuses for a firmware update via the wizard.
	 */
	public enum FirmwareUpdateStatus {
		/**
		 * No firmware update required.
		 */
		NOT_REQUIRED, /**
						 * Could not determine success status of update or unknown error.
						 */
		ERROR, /**
				 * Successfully updated firmware.
				 */
		SUCCESS
	}

	/**
	 * The possible success status of an AGPS update via the wizard.
	 * 
	 */
	public enum AGPSUpdateStatus {
		/**
		 * AGPS is already up to date, no update required.
		 */
		NOT_REQUIRED, /**
						 * Error occurred whilst attempting update.
						 */
		ERROR, /**
				 * Successfully updated the AGPS data.
				 */
		SUCCESS
	}

	// Holds the statuses of various update operations via the wizard.
	public SurfUpdateStatus surfStatus = SurfUpdateStatus.NOT_REQUIRED;
	/**
	 * Each wizard step overwrites its own field before moving to the next view, and afterViewLoad
	 * reads all three when COMPLETE loads. Only surfStatus is reset at the start of a run; the
	 * other two keep their last value until their step ends again.
	 */
	public FirmwareUpdateStatus firmwareStatus = FirmwareUpdateStatus.NOT_REQUIRED;
	public AGPSUpdateStatus agpsStatus = AGPSUpdateStatus.NOT_REQUIRED;

	/**
	 * Describes the different views that the app will display.
	 * 
	 */
	public enum View {
		/**
		 * Initialisation (loads the main panel)
		 */
		INIT,
		/**
		 * Not logged in
		 */
		LOGIN,
		/**
		 * Alternative login view
		 */
		LOGIN_TALVIREN,
		/**
		 * Logged in but no watch connected
		 */
		LOGGED_IN,
		/**
		 * Watch has been connected
		 */
		CONNECT,
		/**
		 * User has navigated to the Settings panel
		 */
		SETTINGS,
		/**
		 * Currently updating AGPS data on the watch
		 */
		AGPS,
		/**
		 * Updating watch firmware
		 */
		FIRMWARE,
		/**
		 * Currently downloading surfs from the watch
		 */
		DOWNLOAD_SURFS,
		/**
		 * Currently uploading surfs to the cloud
		 */
		UPLOAD_SURFS,
		/**
		 * Just finished a scan
		 */
		COMPLETE,
		/**
		 * Logged out
		 */
		LOGOUT,
		/**
		 * Club view
		 */
		CLUB_TALVIREN
	}

	// Holds views
	public View PreviousView = View.INIT;
	/**
	 * Changed at once by setView, before the queued load runs. The load reads this field when it
	 * runs, not its argument, so two quick calls both load the later view.
	 */
	public View CurrentView = View.INIT;

	/**
	 * Set only by initialiseMainPanel, so it stays null until the main panel has loaded; setBusy,
	 * the sync-button updates and displayUserButton all dereference it.
	 */
	public MainController mainController;
	/**
	 * Replaced each time DOWNLOAD_SURFS, FIRMWARE or AGPS loads, and cleared once COMPLETE is
	 * shown. Progress callbacks write to whichever controller is current.
	 */
	public ProgressBarController progressBarController;
	/**
	 * Set when COMPLETE loads and used only while afterViewLoad handles that view.
	 */
	private SuccessController completeController;

	/**
	 * Decides whether a loaded FXML becomes the whole window (first load) or a sub-pane of the
	 * main panel (every later load).
	 */
	public boolean mainPanelInitialised = false;

	/**
	 * Null until setHostServices is called; showMySurfs needs it.
	 */
	private HostServices hostServices = null;
	/**
	 * initialiseMainPanel puts the main scene on this stage, so setStage must run before the first
	 * queued view load executes.
	 */
	private Stage primaryStage;

	/**
	 * Written at the end of performSyncCheckAndSurfUpload on the upload thread, then read on the
	 * JavaFX thread once that thread has finished its work.
	 */
	private int surfsUploaded;

	// Private constructor required for shared instance.
	private ParentUIUtility() {
		// Runs when the class initialises and queues the INIT load through Platform.runLater. That
		// call needs the JavaFX toolkit, so the class must first be used after the toolkit has
		// started.
		setView(View.INIT);
	}

	/**
	 * Loads the passed loader as the root of a new, fixed-size scene on the primary stage and
	 * shows it. Any failure is only printed, which leaves mainController null.
	 */
	public void initialiseMainPanel(FXMLLoader loader) {
		try {
			final Parent root = loader.load();
			final Stage stage = getSharedInstance().getStage();
			stage.setScene(new Scene(root));
			stage.setResizable(false);
			// Resizes the stage to the scene's preferred size, since it cannot be resized by the
			// user.
			stage.sizeToScene();
			stage.show();
			// Assign controller to global so we can dynamically swap out subpanes.
			mainController = loader.<MainController> getController();
		} catch (Exception exception) {
			System.out.println("Error occurred whilst loading main panel");
			exception.printStackTrace();
		}
	}

	/**
	 * Sets whether the UI busy overlay is shown (e.g. while fetching resources).
	 * 
	 * @param busyOverlayVisible
	 */
	public void setBusy(boolean busyOverlayVisible) {
		// Needs mainController, so it works only after the main panel has loaded.
		mainController.setBusy(busyOverlayVisible);
	}

	/**
	 * Returns the current view.
	 * 
	 * @return the current view
	 */
	public View getView() {
		return CurrentView;
	}

	/**
	 * Performs various UI updates to reflect the passed view.
	 * 
	 * @param view
	 *            the current view to change to.
	 */
	public void setView(final View view) {

		// The old view is kept before switching so the previous screen is still known after the
		// change.
		PreviousView = CurrentView;
		CurrentView = view;

		// Change UI changes can only occur on the GUI / JavaFX thread
		Platform.runLater(new Runnable() {

			public void run() {

				URL url = getFileURLForView(CurrentView);

				try {

					// Load FXML file
					FXMLLoader fxmlLoader = new FXMLLoader(url);
					// The first load, for INIT, becomes the whole window; every later load only
					// swaps the sub-pane.
					if (mainPanelInitialised) {

						// Load relevant content from newly loaded FXML file
						Node node = fxmlLoader.load();

						// All three progress views share progress-bar.fxml, so each load hands
						// back a fresh ProgressBarController that later callbacks write to.
						if ((CurrentView.equals(View.DOWNLOAD_SURFS) || CurrentView.equals(View.FIRMWARE)) || CurrentView.equals(View.AGPS)) {
							progressBarController = fxmlLoader.<ProgressBarController> getController();
						} else {
							// Other views leave the stored controllers untouched.
							if (CurrentView.equals(View.COMPLETE)) {
								completeController = fxmlLoader.<SuccessController> getController();
							}
						}
						mainController.setSubPane(node);
					} else {
						// The flag is set first so that the LOGIN load queued on the next line
						// takes the sub-pane branch. That load runs after this one, so the main
						// panel and mainController exist by the time LOGIN is set as a sub-pane.
						mainPanelInitialised = true;
						// CurrentView is LOGIN from here on, so the afterViewLoad call below finds
						// LOGIN and does nothing for INIT.
						getSharedInstance().setView(View.LOGIN);
						// The loader was built from INIT's URL, main.fxml, before CurrentView
						// changed.
						initialiseMainPanel(fxmlLoader);
					}

					// Runs after both branches and starts whatever work belongs to the view now in
					// CurrentView.
					afterViewLoad();
				} catch (IOException e) {
					// Failures are only printed; CurrentView has already changed even though
					// nothing new is shown.
					System.out.println("IOException: " + e.getMessage());
				} catch (Exception e) {
					System.out.println("Exception: " + e.getMessage());
				}
			}

			// Maps a view to an FXML file on the classpath; views missing from the switch use
			// their lowercased name. If no file exists, the URL is null, the load fails, and the
			// catch above prints it.
			private URL getFileURLForView(View newView) {

				// For example, UPLOAD_SURFS gives "upload_surfs", so its file is
				// /fxml/upload_surfs.fxml.
				String file = newView.toString().toLowerCase();
				System.out.println("Change view to: " + file);

				switch (newView) {
				case INIT:
					file = "main";
					break;
				case CONNECT:
					file = "connect-watch";
					break;
				case LOGIN:
					file = "login2";
					break;
				case LOGIN_TALVIREN:
					file = "login2";
					break;
				case LOGGED_IN:
					file = "logged-in";
					break;
				case DOWNLOAD_SURFS:
					file = "progress-bar";
					break;
				case FIRMWARE:
					file = "progress-bar";
					break;
				case AGPS:
					file = "progress-bar";
					break;
				case COMPLETE:
					file = "success";
					break;
				case SETTINGS:
					file = "setting";
					break;
				default:
					break;
				}

				// The leading slash resolves the path from the classpath root, not from this
				// class's package.
				return getClass().getResource("/fxml/" + file + ".fxml");
			}

		});

	}

	/**
	 * Performs any necessary actions once the view has been loaded onto the UI.
	 */
	public void afterViewLoad() {

		// UI has been loaded, perform necessary updates
		switch (CurrentView) {
		// Sets the red style, then asks for every surf on the watch; replies arrive through
		// onWatchSurfsEvent.
		case DOWNLOAD_SURFS:
			progressBarController.setProgressBarStyle(ProgressBarController.ProgressBarStyle.PROGRESS_BAR_RED);
			WatchSurfsUtility.getSharedInstance().getAllSurfs(this);
			break;
		case FIRMWARE:
			// The bar keeps the style its freshly loaded FXML gives it; results arrive through
			// onFirmwareUpdateCheckEvent.
			FirmwareUpdateUtility.getSharedInstance().checkForFirmwareUpdate(this);
			break;
		case AGPS:
			progressBarController.setProgressBarStyle(ProgressBarController.ProgressBarStyle.PROGRESS_BAR_BLUE);
			// Results arrive through onAGPSUpdateEvent, which ends the wizard by moving to
			// COMPLETE.
			AGPSUpdateUtility.getSharedInstance().updateAGPS(this);
			break;
		case COMPLETE:

			// Notify of surf progress
			switch (surfStatus) {
			// Only the other three outcomes call displayViewSurfImage. Here the sync button was
			// already reset by the AGPS handler that moved to COMPLETE.
			case NOT_REQUIRED:
				completeController.setCompleteSurfTickVisible(false);
				completeController.setSurfMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenSurfsNoSurfFoundText"), 1);
				// The second argument picks the message line, 1 or 2; an empty string blanks that
				// line.
				completeController.setSurfMessageText("", 2);
				break;
			case DUPLICATES:
				completeController.setCompleteSurfTickVisible(false);
				completeController.setSurfMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenSurfsDuplicateLineOneText"), 1);
				completeController.setSurfMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenSurfsDuplicateLineTwoText"), 2);
				displayViewSurfImage();
				break;
			case ERROR:
				completeController.setCompleteSurfTickVisible(false);
				completeController.setSurfMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenSurfsErrorLineOneText"), 1);
				completeController.setSurfMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenSurfsErrorLineTwoText"), 2);
				displayViewSurfImage();
				break;
			case SUCCESS:
				completeController.setCompleteSurfTickVisible(true);
				completeController.setSurfMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenSurfsSuccessfullySyncedText"), 1);
				completeController.setSurfMessageText("", 2);
				displayViewSurfImage();
				break;
			}

			// Notify of firmware status
			switch (firmwareStatus) {
			// With no firmware change, all three firmware lines are blanked and the tick is
			// hidden.
			case NOT_REQUIRED:
				completeController.setCompleteFirmwareTickVisible(false);
				completeController.setFirmwareMessageText("", 1);
				completeController.setFirmwareMessageText("", 2);
				completeController.setFirmwareMessageText("", 3);
				break;
			case ERROR:
				completeController.setCompleteFirmwareTickVisible(false);
				completeController.setFirmwareMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenFirmwareCouldNotBeUpdatedText"), 1);
				completeController.setFirmwareMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenFirmwarePleaseResetWatchText"), 2);
				completeController.setFirmwareMessageText("", 3);
				break;
			case SUCCESS:
				completeController.setCompleteFirmwareTickVisible(true);
				completeController.setFirmwareMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenFirmwareUpdatedText"), 1);
				completeController.setFirmwareMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenFirmwareSetTimeText"), 2);
				completeController.setFirmwareMessageText("", 3);
				break;
			}

			// Notify of AGPS status
			switch (agpsStatus) {
			// NOT_REQUIRED shows the same tick and text as SUCCESS.
			case NOT_REQUIRED:
				completeController.setCompleteAGPSTickVisible(true);
				completeController.setAGPSMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenAGPSUpdatedText"));
				break;
			case ERROR:
				completeController.setCompleteAGPSTickVisible(false);
				completeController.setAGPSMessageText("");
				break;
			case SUCCESS:
				completeController.setCompleteAGPSTickVisible(true);
				completeController.setAGPSMessageText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString(
						"LocalisationCompleteScreenAGPSUpdatedText"));
				break;
			}

			// Loose reference to controllers as we're done requiring them.
			progressBarController = null;
			// Both controllers are dropped after their last use; the next progress view load sets
			// progressBarController again.
			completeController = null;

			// Show the club popup if the server asks for one after a sync
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					try {
						// Queued again so it runs after the completion screen is in place. A null
						// or empty answer from checkPopup means no popup is shown.
						String urlPath = ClubUtility.getSharedInstance().checkPopup("sync");
						if (urlPath != null && !urlPath.isEmpty()) {
							System.out.println("Avento club: " + urlPath);
							FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/club-antavo.fxml"));
							Parent root = loader.load();

							// Fixed 1038 by 327 scene with a transparent fill; together with the
							// transparent stage style this gives a borderless window with no
							// background.
							Scene scene = new Scene(root, 1038, 327);
							scene.setFill(Color.TRANSPARENT);

							Stage stage = new Stage();
							stage.initStyle(StageStyle.TRANSPARENT);
							stage.setScene(scene);
							stage.show();
						}
					} catch (IOException e) {
						System.out.println("IOException: " + e.getMessage());
					} catch (Exception e) {
						System.out.println("Exception: " + e.getMessage());
					}
				}
			});

			break;
		case UPLOAD_SURFS:
			// Only the bar is reset here; no work is started for this view.
			progressBarController.setProgressBarProgress(0.00);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the UI to 'logged in' state.
	 */
	public void updateUIAfterSuccessfulLogin() {

		// Without a logged-in user nothing changes, so a failed login leaves the current view in
		// place.
		if (LoginUtility.getSharedInstance().loggedInUser != null) {
			getSharedInstance().setView(View.LOGGED_IN);
			mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);
		}
	}

	// Listener for watch connection event from WatchConnectionUtility
	public void onConnectionEvent(WatchConnectionUtility.WatchConnectionEvent event) {

		// A connection only starts the wizard from CONNECT with a logged-in user; in any other
		// case it is only logged.
		if (event.watchWasConnected) {
			System.out.println("Watch connected " + getSharedInstance().getView() + "\n");
			if (getView().equals(View.CONNECT) && LoginUtility.getSharedInstance().loggedInUser != null) {

				// BUSY keeps the sync button out of use until an AGPS outcome or a failure sets it
				// back to SYNC_NOW.
				mainController.changeSyncButtonState(MainController.SyncButtonState.BUSY);
				setView(View.DOWNLOAD_SURFS);
			}
		} else {
			System.out.println("Watch not found " + getSharedInstance().getView() + "\n");
			// A missing watch always returns to LOGGED_IN, whatever step was running.
			setView(View.LOGGED_IN);

			Platform.runLater(new Runnable() {
				public void run() {
					Stage dialogStage = new Stage();
					dialogStage.initModality(Modality.WINDOW_MODAL);

					Alert dialog = new Alert(Alert.AlertType.ERROR);
					dialog.initStyle(StageStyle.UNDECORATED);
					dialog.setTitle(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarErrorNoWatchFoundErrorWindowText"));
					dialog.setHeaderText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarErrorNoWatchFoundErrorTitleText"));
					dialog.setContentText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarErrorNoWatchFoundErrorMessageText"));

					dialog.showAndWait();

				}
			});

			// Runs right away, before the queued dialog is shown.
			mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);

		}

	}

	//
	// Facebook-related code
	//

	@Override
	public void onFacebookLoginEvent(FacebookOperationUtility.FacebookLoginEvent event) {
		// The busy overlay is cleared for every login outcome, including failure.
		ParentUIUtility.getSharedInstance().setBusy(false);
		switch (event.loginStatus) {
		case FACEBOOK_LOGIN_SUCCESSFUL:
			System.out.println("Facebook login was successful\n");
			ParentUIUtility.getSharedInstance().updateUIAfterSuccessfulLogin();

			break;

		case FACEBOOK_LOGIN_FAILED_ERROR:
			System.out.println("Facebook login failed.\n");
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on the upload thread started by onWatchSurfsEvent. The local counter shadows the field
	 * and is copied into it only at the end, so the field holds the final count.
	 */
	private void performSyncCheckAndSurfUpload(List<Surf> surfs) {

		// Prepare all surfs from watch for upload
		int surfsUploaded = 0;
		if (surfs != null && surfs.size() > 0) {

			// Perform sync check
			System.out.println("\n===PERFORM SYNC CHECK===\n");
			System.out.println("Performing sync check for prepared surfs");
			JSONObject surfJSONRequest;

			// Print out prepared surfs
			for (Surf surfToPrint : surfs) {
				// Each downloaded surf is mapped to its JSON request only to print it; nothing is
				// sent here.
				surfJSONRequest = JSONMappingUtility.mapRequestObjectToJSON(surfToPrint, JSONMappingConstants.JSONRequestMappingType.JSON_MAPPING_TYPE_SURF_REQUEST_OBJECT);
				System.out.println(surfJSONRequest.toString());
			}

			// Returns the downloaded surfs that still need uploading, as decided by the sync
			// check.
			List<Surf> surfsRequiringUpload = WatchSurfsUtility.getSharedInstance().determineSurfsToUploadViaSyncCheck(surfs);

			// Update UI to account for progress
			Platform.runLater(new Runnable() {
				public void run() {
					progressBarController.setMainMessageLabelText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarMessageUploadingSurfsToCloudText"));
					progressBarController.setProgressBarProgress(0.75);
				}
			});

			// Give user update if duplicates found
			if (surfsRequiringUpload.size() != surfs.size()) {
				surfStatus = SurfUpdateStatus.DUPLICATES;
			}

			if (surfsRequiringUpload.size() > 0) {
				// Upload events and surfs that require upload according to sync check
				System.out.println("The following surfs require uploading: ");
				// The last quarter of the bar is shared out among the uploads, since the sync
				// check ends at 0.75. With 4 surfs each step is 0.0625.
				Float individualSurfProgress = (float) (0.25 / surfsRequiringUpload.size());
				for (Surf surfToUpload : surfsRequiringUpload) {
					surfJSONRequest = JSONMappingUtility.mapRequestObjectToJSON(surfToUpload, JSONMappingConstants.JSONRequestMappingType.JSON_MAPPING_TYPE_SURF_REQUEST_OBJECT);
					System.out.println(surfJSONRequest.toString());

					// Upload surf only if it's above the minimum threshold
					if (surfToUpload.isAboveMinimumThreshhold) {
						System.out.println("ID: " + surfToUpload.watchSurfIdentifier);
						if (!WatchSurfsUtility.getSharedInstance().uploadSurfToCloud(surfToUpload)) {
							System.out.println("\nThere was a problem uploading surf: " + surfToUpload.watchSurfIdentifier + ".");
							surfStatus = SurfUpdateStatus.ERROR;
						} else {
							surfsUploaded++;
						}
					} else {
						surfStatus = SurfUpdateStatus.ERROR;
					}
					// The bar advances after each surf, uploaded or not. For the second of 4
					// surfs: 0.75 + 0.0625 × 2 = 0.875.
					final double surfProgress = 0.75 + individualSurfProgress * (surfsRequiringUpload.indexOf(surfToUpload) + 1);
					Platform.runLater(new Runnable() {
						public void run() {
							progressBarController.setProgressBarProgress(surfProgress);
						}
					});
				}
			} else {
				System.out.println("\nThere are no surfs that require upload at this time.");
				// Nothing to upload fills the bar at once.
				Platform.runLater(new Runnable() {
					public void run() {
						progressBarController.setProgressBarProgress(1.00);
					}
				});
			}
			System.out.println("\n+++SYNC CHECK COMPLETE+++\n");
		} else {
			// For a null or empty list the count stays 0.
			System.out.println("\nNo surfs downloaded from watch. Try executing 'Retrieve watch surfs' first\n");
		}
		this.surfsUploaded = surfsUploaded;
	}

	@Override
	public void onWatchSurfsEvent(final WatchSurfsUtility.WatchSurfsEvent event) {

		// Every outcome is handled on the JavaFX thread, since each one touches controllers or
		// dialogs.
		Platform.runLater(new Runnable() {
			public void run() {
				Stage dialogStage = new Stage();
				Alert dialog;

				switch (event.watchSurfsStatus) {
				case WATCH_SURFS_FINDING_SURFS_ON_WATCH:
					progressBarController.setMainMessageLabelText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarMessageDownloadingSurfsFromWatchText"));
					// The surf-reading stage drives the bar directly with the read progress the
					// event reports.
					progressBarController.setProgressBarProgress(event.readProgress);
					break;
				case WATCH_SURFS_FOUND_SURFS_ON_WATCH:
					// Spawn new thread for data upload
					surfStatus = SurfUpdateStatus.NOT_REQUIRED;
					final Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {

							performSyncCheckAndSurfUpload(event.watchSurfs);

							Platform.runLater(new Runnable() {
								public void run() {
									// SUCCESS needs every downloaded surf uploaded. With 3
									// downloaded and 2 uploaded, the status stays DUPLICATES or
									// ERROR as set during upload.
									if (surfsUploaded == event.watchSurfs.size()) {
										surfStatus = SurfUpdateStatus.SUCCESS;
									}
									// The wizard moves on to firmware whatever the surf outcome.
									setView(View.FIRMWARE);
								}
							});
						}
					});
					thread.start();
					break;
				// No surfs counts as nothing to do: the bar fills and the wizard goes straight to
				// firmware.
				case WATCH_SURFS_NO_SURFS_ON_WATCH:
					surfStatus = SurfUpdateStatus.NOT_REQUIRED;
					progressBarController.setProgressBarProgress(1.00);
					setView(View.FIRMWARE);
					break;
				// The dialog blocks until closed, then the wizard ends at LOGGED_IN without
				// running the firmware or AGPS steps.
				case WATCH_SURFS_FAILED_UNKNOWN:
					dialogStage.initModality(Modality.WINDOW_MODAL);

					dialog = new Alert(Alert.AlertType.ERROR);
					dialog.initStyle(StageStyle.UNDECORATED);
					dialog.setTitle(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarErrorUnknownErrorWindowText"));
					dialog.setHeaderText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarErrorUnknownErrorTitleText"));
					dialog.setContentText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarErrorUnknownErrorMessageText"));

					dialog.showAndWait();

					mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);
					setView(View.LOGGED_IN);

					break;

				default:
					break;

				}
			}
		});
	}

	@Override
	public void onFirmwareUpdateCheckEvent(FirmwareUpdateUtility.FirmwareUpdateCheckEvent event) {
		Platform.runLater(new Runnable() {
			public void run() {

				Alert dialog;

				switch (event.updateCheckStatus) {
				// Both version stages only change the message.
				case FIRMWARE_UPDATE_CHECK_RETRIEVING_WATCH_FIRMWARE_VERSION:
				case FIRMWARE_UPDATE_CHECK_RETRIEVED_WATCH_FIRMWARE_VERSION:
					progressBarController.setMainMessageLabelText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarMessageCheckingForNewFirmwareText"));
					break;
				// The user chooses whether to update. The YES branch downloads on a new thread,
				// then installs, and install progress arrives through onFirmwareInstallEvent.
				case FIRMWARE_UPDATE_CHECK_UPDATE_REQUIRED:
					dialog = new Alert(Alert.AlertType.CONFIRMATION, "", ButtonType.NO, ButtonType.YES);
					dialog.initStyle(StageStyle.UNDECORATED);
					dialog.setTitle(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarPopupNewFirmwareAvailableWindowText"));
					dialog.setHeaderText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarPopupNewFirmwareAvailableTitleText"));
					Optional<ButtonType> response = dialog.showAndWait();
					if (response.get() == ButtonType.YES) {
						progressBarController.setMainMessageLabelText(LocalisationUtility.getSharedInstance()
								.getLocalisedVersionOfString("LocalisationProgressBarMessageDownloadingFirmwareText"));
						final Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {

								// Install starts only after a successful download; a failed
								// download is recorded as ERROR and the wizard moves on to AGPS.
								if (FirmwareUpdateUtility.getSharedInstance().downloadFirmwareUpdate(ParentUIUtility.this)) {
									FirmwareUpdateUtility.getSharedInstance().installFirmwareToWatch(ParentUIUtility.this);
								} else {
									Platform.runLater(new Runnable() {
										public void run() {
											firmwareStatus = FirmwareUpdateStatus.ERROR;
											setView(View.AGPS);
										}
									});
								}
							}
						});
						thread.start();
					} else {
						// Declining the update counts as nothing to do.
						firmwareStatus = FirmwareUpdateStatus.NOT_REQUIRED;
						setView(View.AGPS);
					}
					break;
				// Every failed check counts as NOT_REQUIRED, the same as no update, so the
				// completion screen shows no firmware message for it.
				case FIRMWARE_UPDATE_CHECK_NO_UPDATE_REQUIRED:
				case FIRMWARE_UPDATE_CHECK_FAILED_WATCH_COMMS_ERROR:
				case FIRMWARE_UPDATE_CHECK_FAILED_FTP_ERROR:
				case FIRMWARE_UPDATE_CHECK_FAILED_NO_INTERNET_CONNECTION:
				case FIRMWARE_UPDATE_CHECK_FAILED_UNKNOWN:
					firmwareStatus = FirmwareUpdateStatus.NOT_REQUIRED;
					setView(View.AGPS);
					break;
				}
			}
		});
	}

	@Override
	public void onFirmwareInstallEvent(final FirmwareUpdateUtility.FirmwareInstallEvent event) {
		Platform.runLater(new Runnable() {
			public void run() {

				switch (event.installStatus) {
				case FIRMWARE_INSTALL_FTP_DOWNLOADING:
					progressBarController.setMainMessageLabelText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarMessageDownloadingFirmwareText"));
					break;
				case FIRMWARE_INSTALL_WRITING_TO_WATCH:
					progressBarController.setMainMessageLabelText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarMessageSendingFirmwareToWatchText"));
					// Both writing and installing drive the bar from the event's file progress.
					progressBarController.setProgressBarProgress(event.fileWritingProgress);
					break;
				case FIRMWARE_INSTALL_INSTALLING_FIRMWARE:
					progressBarController.setMainMessageLabelText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarMessageUpdatingFirmwareText"));
					progressBarController.setProgressBarProgress(event.fileWritingProgress);
					break;
				// Only a completed install marks SUCCESS; every outcome that ends the install
				// moves on to AGPS.
				case FIRMWARE_INSTALL_UPDATE_COMPLETE:
					firmwareStatus = FirmwareUpdateStatus.SUCCESS;
					setView(View.AGPS);
					break;
				// All install failures are recorded as ERROR.
				case FIRMWARE_INSTALL_FAILED_WATCH_COMMS_ERROR:
				case FIRMWARE_INSTALL_FAILED_FTP_ERROR:
				case FIRMWARE_INSTALL_FAILED_NO_INTERNET_CONNECTION:
				case FIRMWARE_INSTALL_FAILED_UNKNOWN:
					firmwareStatus = FirmwareUpdateStatus.ERROR;
					setView(View.AGPS);
					break;
				}
			}
		});
	}

	@Override
	public void onAGPSUpdateEvent(AGPSUpdateUtility.AGPSUpdateEvent event) {
		Platform.runLater(new Runnable() {
			public void run() {

				// Progress stages only update the message or bar; each outcome that ends the step
				// records agpsStatus, resets the sync button and shows COMPLETE.
				switch (event.updateStatus) {
				case AGPS_RETRIEVING_FROM_WATCH:
				case AGPS_FILE_DOWNLOADING:
				case AGPS_RETRIEVED_FROM_WATCH:
					progressBarController.setMainMessageLabelText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarMessageUpdatingAGPSText"));
					break;
				// Already current counts as NOT_REQUIRED, which the completion screen shows the
				// same way as SUCCESS.
				case AGPS_ALREADY_UP_TO_DATE:
					agpsStatus = AGPSUpdateStatus.NOT_REQUIRED;
					mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);
					setView(View.COMPLETE);
					break;

				// An unsupported watch is recorded as ERROR.
				case AGPS_NOT_SUPPORTED:
					agpsStatus = AGPSUpdateStatus.ERROR;
					mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);
					setView(View.COMPLETE);
					break;

				case AGPS_UPDATE_FAILED_DOWNLOAD_TIMEOUT:
					agpsStatus = AGPSUpdateStatus.ERROR;
					mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);
					setView(View.COMPLETE);
					break;

				case AGPS_UPDATE_FAILED_NO_INTERNET_CONNECTION:
					agpsStatus = AGPSUpdateStatus.ERROR;
					mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);
					setView(View.COMPLETE);
					break;

				case AGPS_FILE_WRITING_TO_WATCH:
					progressBarController.setMainMessageLabelText(LocalisationUtility.getSharedInstance()
							.getLocalisedVersionOfString("LocalisationProgressBarMessageUpdatingAGPSText"));
					// Only this stage moves the bar, using the event's file progress.
					progressBarController.setProgressBarProgress(event.fileWritingProgress);
					break;

				case AGPS_UPDATE_COMPLETED:
					agpsStatus = AGPSUpdateStatus.SUCCESS;
					mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);
					setView(View.COMPLETE);
					break;
				case AGPS_UPDATE_FAILED_UNKNOWN:
					agpsStatus = AGPSUpdateStatus.ERROR;
					mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);
					setView(View.COMPLETE);
					break;
				}
			}
		});
	}

	public HostServices getHostServices() {
		return hostServices;
	}

	/**
	 * Must be set before showMySurfs is used.
	 */
	public void setHostServices(HostServices hostServices) {
		this.hostServices = hostServices;
	}

	public Stage getStage() {
		return primaryStage;
	}

	/**
	 * Must run before the first queued view load executes, because initialiseMainPanel shows the
	 * main scene on this stage.
	 */
	public void setStage(Stage primaryStage) {
		this.primaryStage = primaryStage;
	}

	public void displayUserButton() {
		// A logged-in user shows their first name; otherwise the button shows logged out with
		// empty text.
		AuthenticatedUser user = LoginUtility.getSharedInstance().loggedInUser;
		if (user != null)
			mainController.changeUserButtonState(MainController.UserButtonState.LOGGED_IN, user.firstName);
		else
			mainController.changeUserButtonState(MainController.UserButtonState.LOGGED_OUT, "");
	}

	/**
	 * Needs completeController, so it is only called while afterViewLoad handles COMPLETE, before
	 * that reference is dropped.
	 */
	private void displayViewSurfImage() {
		completeController.setUpViewSurfImage();
		mainController.changeSyncButtonState(MainController.SyncButtonState.SYNC_NOW);
	}

	/**
	 * Shows the My Surfs page in the user's default browser
	 */
	public void showMySurfs() {
		// Runs on a background thread because it first asks the server for a one-time login token,
		// which is placed into the browser path. An exception thrown in call is held by the Task
		// and not printed.
		final Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {

				// Get one-time login token from server
				ParentUIUtility.this.hostServices.showDocument("https://surf-portal.example/welcome/index.html#/login/auto/" + LoginUtility.getSharedInstance().requestAutoLoginToken()
						+ "/logbook/my-surfs");
				return null;
			}
		};
		new Thread(task).start();
	}
}
