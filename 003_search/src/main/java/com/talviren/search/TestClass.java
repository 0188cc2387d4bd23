/*
 * A console driver for a watch companion tool. It has the user log in, then loops over a numbered
 * command menu that runs AGPS updates, firmware updates, surf retrieval, a sync check and
 * single-surf upload through shared utility singletons. prepareForNextCommand is the hub: it reads
 * a validated number from the shared Scanner and dispatches it. Every command path ends by calling
 * prepareForNextCommand again, either directly or from the listener callback that reports a
 * finished operation. Long-running operations report progress through the listener interfaces this
 * class implements, and only terminal statuses bring the menu back. The preparedSurfs list filled
 * by surf retrieval is the state that the later sync-check and upload commands depend on.
 */
package com.talviren.search;

import com.talviren.search.custom_objects.Surf;
import com.talviren.search.utilities.AGPSUpdateUtility;
import com.talviren.search.utilities.FacebookOperationUtility;
import com.talviren.search.utilities.FirmwareUpdateUtility;
import com.talviren.search.utilities.LocalisationUtility;
import com.talviren.search.utilities.LoginUtility;
import com.talviren.search.utilities.WatchConnectionUtility;
import com.talviren.search.utilities.WatchSurfsUtility;

import java.util.List;
import java.util.Scanner;

import javafx.application.Platform;

/**
 * Passes itself as the listener to every operation it starts, so all progress and result callbacks
 * come back to this one instance.
 */
public class TestClass implements WatchConnectionUtility.WatchConnectionListener, AGPSUpdateUtility.AGPSUpdateListener, WatchSurfsUtility.WatchSurfsListener, FacebookOperationUtility.FacebookLoginListener, FirmwareUpdateUtility.FirmwareUpdateListener {

   /**
    * Surfs from the most recent successful retrieval, null until WATCH_SURFS_FOUND_SURFS_ON_WATCH
    * arrives. Only that status reassigns it, so a later empty or failed retrieval leaves the
    * earlier list in place.
    */
   private List<Surf> preparedSurfs;
   /**
    * One Scanner over standard input is shared by every prompt, including prompts started on new
    * threads, so a token one prompt leaves unread is seen by the next.
    */
   private Scanner inputReader = new Scanner(System.in);

   public TestClass() {
      // Construction goes straight into the first prompt, so creating the object starts the
      // interactive session.
      prepareForNextCommand();
   }

   /** Starts the JavaFX toolkit (the Facebook login opens a window) and creates the driver on its thread. */
   public static void main(String[] args) {
      Platform.startup(() -> {
         // Keeps the JavaFX runtime alive when its last window closes, so closing the login window
         // does not shut the toolkit down while the console session continues.
         Platform.setImplicitExit(false);
         // The shared locale is set first, since constructing TestClass starts the session at
         // once.
         LocalisationUtility.setSharedInstance("en", "AU");
         new TestClass();
      });
   }

   /** Determine whether to show the logged out or logged in command menu and set up the scanner to capture the response. */
   private void prepareForNextCommand() {
      // A null loggedInUser selects the login menu. Otherwise the command menu is shown, and it
      // reads the user's names from that same object.
      if (LoginUtility.getSharedInstance().loggedInUser == null) {
         // User is not logged in - present login options
         System.out.println("-------------------------------------");
         System.out.println("Rip Curl Desktop Application Proof of Concept");
         System.out.println("-------------------------------------");
         printLoginOptions();

         // Non-numeric tokens are discarded one at a time with next(), so typing "abc 2" prints
         // one error and then accepts 2.
         while (!inputReader.hasNextInt()) {
            System.out.println("Invalid login method entered, please try again\n");
            printLoginOptions();
            inputReader.next();
         }

         int enteredMethod = inputReader.nextInt();

         // Accepts login methods 1 and 2. A non-numeric token is skipped without changing
         // enteredMethod, so the loop keeps the old out-of-range value until a valid integer
         // arrives. For example, 7 then "x" then 1 prints two error messages and selects 1.
         while ((enteredMethod > 2) || (enteredMethod < 1)) {
            System.out.println("Invalid login method entered, please try again\n");
            printLoginOptions();

            if (inputReader.hasNextInt()) {
               enteredMethod = inputReader.nextInt();
            }
            else {
               inputReader.next();
            }
         }

         // Neither branch calls prepareForNextCommand itself. The Facebook path resumes from
         // onFacebookLoginEvent, and the manual path resumes from onConnectionEvent once a watch
         // connects.
         switch (enteredMethod) {
            case 1:
               // Attempt to log in with Facebook
               System.out.println("\nOpening Facebook login window...");
               attemptFacebookLogin();
               break;

            case 2:
               // Attempt to log in manually
               attemptTalviRenLogin();
               break;

            default:
               break;
         }
      }
      else {
         // User is logged in - present app commands
         printCommandOptions();

         // Same token-skipping validation as the login menu.
         while (!inputReader.hasNextInt()) {
            System.out.println("Invalid command entered, please try again\n");
            printCommandOptions();
            inputReader.next();
         }

         int enteredCommand = inputReader.nextInt();

         // Commands 0 to 5 are accepted. The lower bound is 0 because 0 is exit, unlike the login
         // range, which starts at 1.
         while ((enteredCommand > 5) || (enteredCommand < 0)) {
            System.out.println("Invalid command entered, please try again\n");
            printCommandOptions();

            if (inputReader.hasNextInt()) {
               enteredCommand = inputReader.nextInt();
            }
            else {
               inputReader.next();
            }
         }

         switch (enteredCommand) {
            case 0:
               System.out.println("\n\nThanks for using another quality PoC courtesy of SampleCoder.\nBye now!");
               // Ends the JVM, so the break after it is never reached.
               System.exit(0);
               break;

            case 1:
               System.out.println("\n===" + "AGPS UPDATE CHECK" + "===\n");
               performAGPSUpdate();
               break;

            case 2:
               System.out.println("\n===" + "FIRMWARE UPDATE CHECK" + "===\n");
               // Starts the firmware check directly with this as the listener. Its outcome, and
               // the return of the menu, come through onFirmwareUpdateCheckEvent.
               FirmwareUpdateUtility.getSharedInstance().checkForFirmwareUpdate(this);
               break;

            case 3:
               System.out.println("\n===" + "GET ALL WATCH SURFS" + "===\n");
               getWatchSurfs();
               break;

            case 4:
               // Sync check and single-surf upload run synchronously and call
               // prepareForNextCommand themselves. The three commands above instead rely on
               // listener callbacks to show the menu again.
               performSyncCheck();
               break;

            case 5:
               prepareForWatchSurfRetrieval();
               break;

            default:
               break;
         }
      }
   }

   /** Print the command options associated with a logged in user. */
   private void printCommandOptions() {
      System.out.println("-------------------------------------");
      // Dereferences loggedInUser without a check, which holds because this is only called from
      // the logged-in branch of prepareForNextCommand.
      System.out.println("Rip Curl Desktop Application Proof of Concept - Logged in as " + LoginUtility.getSharedInstance().loggedInUser.firstName + " " + LoginUtility.getSharedInstance().loggedInUser.lastName);
      System.out.println("-------------------------------------");
      System.out.println("Please choose from the following commands:");
      System.out.println("1: Perform AGPS update");
      System.out.println("2: Perform firmware update");
      System.out.println("3: Retrieve watch surfs");
      System.out.println("4: Perform watch sync check");
      System.out.println("5: Upload single watch surf");
      System.out.println("0: Exit");
      System.out.println("-------------------------------------");
      System.out.print("Enter command: ");
   }

   /** Print the login options for the app. */
   private void printLoginOptions() {
      System.out.println("Select your login method:");
      System.out.println("1: Facebook Login");
      System.out.println("2: Manual Login");
      System.out.print("Enter login method: ");
   }

   /**
    * Print options for a logged out user.
    * @param showPasswordPrompt <code>true</code> if showing the options for entering the user's password.
    */
   private void printLoggedOffCommandOptions(boolean showPasswordPrompt) {
      if (showPasswordPrompt) {
         System.out.print("Please enter your password: ");
      }
      else {
         System.out.print("Please enter your email: ");
      }
   }

   /** Initiate the steps required to make the Facebook login attempt. */
   private void attemptFacebookLogin() {
      // Set again right before the login window opens, so closing that window does not end the
      // JavaFX runtime.
      Platform.setImplicitExit(false);
      // The result arrives later in onFacebookLoginEvent, which decides whether to show the
      // command menu or the login options again.
      LoginUtility.getSharedInstance().executeFacebookLogin(this);
   }

   /** Prompt for required credentials and attempt to login. */
   private void attemptTalviRenLogin() {
      String enteredEmail = null;
      String enteredPassword = null;

      // Repeats the whole email-and-password exchange until the shared login state holds a user.
      // The loop is driven by loggedInUser, not by the boolean that performManualLogin returns.
      do {
         printLoggedOffCommandOptions(false);
         // After the menu number read by nextInt, the first nextLine usually returns the empty
         // remainder of that line. The empty-check loop below then asks for the email again
         // instead of taking the blank as input.
         enteredEmail = inputReader.nextLine();

         while (enteredEmail.length() == 0) {
            System.out.print("Please enter your email: ");
            enteredEmail = inputReader.nextLine();
         }

         printLoggedOffCommandOptions(true);
         enteredPassword = inputReader.nextLine();

         // A blank password line is re-prompted the same way as a blank email.
         while (enteredPassword.length() == 0) {
            System.out.print("Please enter your password: ");
            enteredPassword = inputReader.nextLine();
         }

         if (!performManualLogin(enteredEmail, enteredPassword)) {
            System.out.println("Unable to login. Please try again.\n");
         }
      } while (LoginUtility.getSharedInstance().loggedInUser == null);

      // The loop only exits with a user set, so this branch normally runs. The menu does not show
      // yet; onConnectionEvent calls prepareForNextCommand once the connection timer reports a
      // watch.
      if (LoginUtility.getSharedInstance().loggedInUser != null) {
         System.out.println("Log in successful. Waiting for watch connection...");
         WatchConnectionUtility.getSharedInstance().startConnectionTimer(this);
      }
   }

   /**
    * Perform a manual login attempt.
    * @param email An email address.
    * @param password A password.
    */
   private boolean performManualLogin(String email, String password) {
      // The caller uses the returned boolean only to decide whether to print the retry message.
      return LoginUtility.getSharedInstance().processManualLogin(email, password);
   }

   /** Initiate the AGPS update. */
   private void performAGPSUpdate() {
      // Progress and the final status arrive through onAGPSUpdateEvent.
      AGPSUpdateUtility.getSharedInstance().updateAGPS(this);
   }

   /** Initiate the watch surf retrieval. */
   private void getWatchSurfs() {
      // Results arrive through onWatchSurfsEvent, which stores them in preparedSurfs.
      WatchSurfsUtility.getSharedInstance().getAllSurfs(this);
   }

   /** Check which of the surfs downloaded from the watch still require uploading. **/
   private void performSyncCheck() {
      // Needs a prior successful retrieval. A null list and an empty list both fall through to the
      // hint message.
      if ((preparedSurfs != null) && (preparedSurfs.size() > 0)) {
         System.out.println("\n===" + "PERFORM SYNC CHECK" + "===\n");
         System.out.println("Performing sync check for prepared surfs");

         // The returned list is used without a null check, so the utility must return a list,
         // empty when nothing needs uploading.
         List<Surf> surfsRequiringUpload = WatchSurfsUtility.getSharedInstance().determineSurfsToUploadViaSyncCheck(preparedSurfs);

         if (surfsRequiringUpload.size() > 0) {
            System.out.println("The following surfs require uploading: ");

            for (Surf surfToUpload : surfsRequiringUpload) {
               System.out.println("ID: " + surfToUpload.watchSurfIdentifier);
            }
         }
         else {
            System.out.println("\nThere are no surfs that require upload at this time.");
         }

         System.out.println("\n+++SYNC CHECK COMPLETE+++\n");
      }
      else {
         System.out.println("\nNo surfs downloaded from watch. Try executing 'Retrieve watch surfs' first\n");
      }

      // No listener event follows a sync check, so the menu is shown again directly.
      prepareForNextCommand();
   }

   /** Upload a single surf to the cloud. */
   private void uploadWatchSurf(Surf watchSurf) {
      System.out.println("Watch Surf " + watchSurf.watchSurfIdentifier);
      System.out.println("Attempting to upload...");

      // The upload result comes back synchronously as a boolean. It only selects which message
      // prints; the menu returns either way.
      if (WatchSurfsUtility.getSharedInstance().uploadSurfToCloud(watchSurf)) {
         System.out.println("\n+++SINGLE SURF UPLOAD COMPLETE+++\n");
      }
      else {
         System.out.println("\n---SINGLE SURF UPLOAD FAILED---\n");
      }

      prepareForNextCommand();
   }

   /** Determine which upload options to present to the user. */
   private void prepareForWatchSurfRetrieval() {
      if ((preparedSurfs != null) && (preparedSurfs.size() > 0)) {
         printWatchSurfOptions();

         // Same token-skipping validation as the menus, here bounded by the current number of
         // prepared surfs.
         while (!inputReader.hasNextInt()) {
            System.out.println("Invalid surf entered, please try again\n");
            printWatchSurfOptions();
            inputReader.next();
         }

         int enteredSurfNumber = inputReader.nextInt();

         // The valid range is 0 to the list size. With three surfs, entering 2 selects
         // preparedSurfs.get(1), 0 goes back, and 4 or -1 re-prompts.
         while ((enteredSurfNumber > preparedSurfs.size()) || (enteredSurfNumber < 0)) {
            System.out.println("Invalid surf entered, please try again\n");
            printWatchSurfOptions();

            if (inputReader.hasNextInt()) {
               enteredSurfNumber = inputReader.nextInt();
            }
            else {
               inputReader.next();
            }
         }

         // Zero is the back option and must be handled before the index lookup, where it would
         // become index -1.
         if (enteredSurfNumber == 0) {
            System.out.println("\nGoing back to main command menu\n");

            prepareForNextCommand();
            return;
         }

         System.out.println("\n===" + "UPLOAD SINGLE WATCH SURF" + "===\n");

         // Converts the 1-based menu number to a list index.
         uploadWatchSurf(preparedSurfs.get(enteredSurfNumber - 1));
      }
      else {
         System.out.println("\nNo surfs downloaded from watch. Try executing 'Retrieve watch surfs' first\n");

         prepareForNextCommand();
      }
   }

   /** Print a list of the watch surfs available for uploading to the console. */
   private void printWatchSurfOptions() {
      System.out.println("\nPlease select a surf to upload:");

      for (Surf surf: preparedSurfs) {
         // Numbers are 1-based so they match the enteredSurfNumber - 1 lookup in
         // prepareForWatchSurfRetrieval().
         System.out.println((preparedSurfs.indexOf(surf) + 1) + ": " + "Watch Surf ID: " + surf.watchSurfIdentifier);
      }

      System.out.println("0: Go back to main menu");
      System.out.print("Enter surf number: ");
   }

   /**
    * Success and the three failure statuses are handled. Any other status falls to default and
    * prints nothing, so no prompt is shown.
    */
   @Override
   public void onFacebookLoginEvent(FacebookOperationUtility.FacebookLoginEvent event) {
      switch (event.loginStatus) {
         case FACEBOOK_LOGIN_SUCCESSFUL:
            System.out.println("Facebook login was successful\n");
            // A successful login shows the command menu. A failed or cancelled login prints a
            // message and shows the login options again.
            prepareForNextCommand();
            break;

         case FACEBOOK_LOGIN_FAILED_UNKNOWN:
         case FACEBOOK_LOGIN_CANCELED:
         case FACEBOOK_LOGIN_FAILED_ERROR:
            System.out.println("Facebook login failed.\n");
            // On its own thread, so that the utility ends this login (clears its listeners, stops
            // its timer) while the prompt waits.
            new Thread(this::prepareForNextCommand).start();
            break;

         default:
            break;
      }
   }

   /** Determine if a watch connection was established and call the appropriate method. */
   @Override
   public void onConnectionEvent(WatchConnectionUtility.WatchConnectionEvent event) {
      // A disconnection only prints a message and does not show the menu. After a manual login,
      // the session waits until a connection event with watchWasConnected set arrives.
      if (event.watchWasConnected) {
         System.out.println("TestClass picked up watch connection event\n");
         prepareForNextCommand();
      }
      else {
         System.out.println("TestClass picked up watch disconnection event\n");
      }
   }

   @Override
   public void onAGPSUpdateEvent(AGPSUpdateUtility.AGPSUpdateEvent event) {
      // Starts false, so the intermediate statuses (retrieving, retrieved, downloading, writing)
      // print and keep waiting. Only the terminal statuses set it and bring the menu back.
      boolean shouldPrepareForNextCommand = false;

      switch (event.updateStatus) {
         case AGPS_RETRIEVING_FROM_WATCH:
            System.out.println("Retrieving AGPS file from watch settings");
            break;

         case AGPS_RETRIEVED_FROM_WATCH:
            System.out.println("AGPS information retrieved from the watch");
            break;

         case AGPS_ALREADY_UP_TO_DATE:
            System.out.println("AGPS is up-to-date");
            shouldPrepareForNextCommand = true;
            break;

         case AGPS_NOT_SUPPORTED:
            System.out.println("AGPS not supported on this device.");
            shouldPrepareForNextCommand = true;
            break;

         case AGPS_FILE_DOWNLOADING:
            System.out.println("Downloading AGPS update from server");
            break;

         case AGPS_UPDATE_FAILED_DOWNLOAD_TIMEOUT:
            System.out.println("Failed to download AGPS update - connection timeout");
            shouldPrepareForNextCommand = true;
            break;

         case AGPS_UPDATE_FAILED_NO_INTERNET_CONNECTION:
            System.out.println("Failed to download AGPS update - no Internet connection");
            shouldPrepareForNextCommand = true;
            break;

         case AGPS_FILE_WRITING_TO_WATCH:
            // fileWritingProgress runs from 0 to 1 and is printed as a percentage.
            System.out.println("Transferring AGPS update to watch (" + Math.round(event.fileWritingProgress * 100) + "% completed)");
            break;

         case AGPS_UPDATE_COMPLETED:
            System.out.println("AGPS updated. New AGPS expiry date: " + event.agpsExpiryDate);
            shouldPrepareForNextCommand = true;
            break;

         case AGPS_UPDATE_FAILED_UNKNOWN:
            System.out.println("AGPS failed with an unknown error. Error: " + event.thrownException);
            shouldPrepareForNextCommand = true;
            break;

         default:
            break;
      }

      if (shouldPrepareForNextCommand) {
         System.out.println("\n+++AGPS UPDATE CHECK COMPLETE+++\n\n");
         // The next prompt runs on its own thread, so that the utility ends this update (clears
         // its listeners, stops its timer) before another command can start one.
         new Thread(this::prepareForNextCommand).start();
      }
   }

   @Override
   public void onWatchSurfsEvent(WatchSurfsUtility.WatchSurfsEvent event) {
      boolean shouldPrepareForNextCommand = false;

      switch (event.watchSurfsStatus) {
         case WATCH_SURFS_FINDING_SURFS_ON_WATCH:
            // Rounded to the nearest whole percent, so a readProgress of 0.456 prints 46%.
            System.out.println("Retrieving surfs from the watch (" + Math.round(event.readProgress * 100) + "% completed)");
            break;

         case WATCH_SURFS_FOUND_SURFS_ON_WATCH:
            System.out.println("\nSurfs retrieved from the watch:");

            for (Surf surf : event.watchSurfs) {
               // Numbered the same way as printWatchSurfOptions, so the numbers listed here are
               // the ones the upload menu accepts.
               System.out.println((event.watchSurfs.indexOf(surf) + 1) + ": " + "Watch Surf ID: " + surf.watchSurfIdentifier);
            }

            // The event's list itself is stored, with no copy made here, for later sync-check and
            // upload commands.
            preparedSurfs = event.watchSurfs;
            shouldPrepareForNextCommand = true;
            break;

         case WATCH_SURFS_NO_SURFS_ON_WATCH:
            System.out.println("No surfs were found on the watch");
            // An empty result leaves preparedSurfs as it was, so surfs from an earlier retrieval
            // can still be chosen.
            shouldPrepareForNextCommand = true;
            break;

         case WATCH_SURFS_FAILED_UNKNOWN:
            System.out.println("Surf retrieval failed with an unknown error. Error: " + event.thrownException);
            shouldPrepareForNextCommand = true;
            break;

         default:
            break;
      }

      if (shouldPrepareForNextCommand) {
         System.out.println("\n+++GET ALL WATCH SURFS COMPLETE+++\n\n");
         // The next prompt runs on its own thread, so that the utility ends this update (clears
         // its listeners, stops its timer) before another command can start one.
         new Thread(this::prepareForNextCommand).start();
      }
   }

   @Override
   public void onFirmwareUpdateCheckEvent(FirmwareUpdateUtility.FirmwareUpdateCheckEvent event) {
      // Starts true, the reverse of the AGPS and surf handlers. Every status except the progress
      // statuses and UPDATE_REQUIRED ends the check and shows the menu, including statuses that
      // reach default.
      boolean shouldPrepareForNextCommand = true;

      switch (event.updateCheckStatus) {
         case FIRMWARE_UPDATE_CHECK_RETRIEVING_WATCH_FIRMWARE_VERSION:
            System.out.println("Retrieving firmware version from the watch");
            shouldPrepareForNextCommand = false;
            break;

         case FIRMWARE_UPDATE_CHECK_RETRIEVED_WATCH_FIRMWARE_VERSION:
            System.out.println("Firmware version retrieved from the watch");
            shouldPrepareForNextCommand = false;
            break;

         case FIRMWARE_UPDATE_CHECK_UPDATE_REQUIRED:
            System.out.println("New firmware available. Downloading firmware update from server");
            // Download and install run on their own thread; install progress comes back through
            // onFirmwareInstallEvent.
            shouldPrepareForNextCommand = false;
            // If the download fails, installation is not started and this thread shows the menu
            // itself. Otherwise the menu returns when onFirmwareInstallEvent receives a terminal
            // status.
            new Thread(() -> {
               if (FirmwareUpdateUtility.getSharedInstance().downloadFirmwareUpdate(this)) {
                  FirmwareUpdateUtility.getSharedInstance().installFirmwareToWatch(this);
               }
               else {
                  System.out.println("Failed to download firmware update");
                  System.out.println("\n+++FIRMWARE UPDATE CHECK COMPLETE+++\n\n");
                  prepareForNextCommand();
               }
            }).start();
            break;

         case FIRMWARE_UPDATE_CHECK_NO_UPDATE_REQUIRED:
            System.out.println("Firmware is up-to-date");
            break;

         case FIRMWARE_UPDATE_CHECK_FAILED_WATCH_COMMS_ERROR:
            System.out.println("Firmware update check failed - watch communication error");
            break;

         case FIRMWARE_UPDATE_CHECK_FAILED_FTP_ERROR:
            System.out.println("Firmware update check failed - FTP error");
            break;

         case FIRMWARE_UPDATE_CHECK_FAILED_NO_INTERNET_CONNECTION:
            System.out.println("Firmware update check failed - no Internet connection");
            break;

         default:
            // Any status not listed above, not only an explicitly unknown one, prints as an
            // unknown error with the event's exception.
            System.out.println("Firmware update check failed with an unknown error. Error: " + event.thrownException);
            break;
      }

      if (shouldPrepareForNextCommand) {
         System.out.println("\n+++FIRMWARE UPDATE CHECK COMPLETE+++\n\n");
         // The next prompt runs on its own thread, so that the utility ends this update (clears
         // its listeners, stops its timer) before another command can start one.
         new Thread(this::prepareForNextCommand).start();
      }
   }

   @Override
   public void onFirmwareInstallEvent(FirmwareUpdateUtility.FirmwareInstallEvent event) {
      // As in the check handler, only the three progress statuses keep waiting. Completion, each
      // failure and any unlisted status end the install and show the menu.
      boolean shouldPrepareForNextCommand = true;

      switch (event.installStatus) {
         case FIRMWARE_INSTALL_FTP_DOWNLOADING:
            System.out.println("Downloading firmware update from server");
            shouldPrepareForNextCommand = false;
            break;

         case FIRMWARE_INSTALL_WRITING_TO_WATCH:
            System.out.println("Transferring firmware to watch (" + Math.round(event.fileWritingProgress * 100) + "% completed)");
            shouldPrepareForNextCommand = false;
            break;

         case FIRMWARE_INSTALL_INSTALLING_FIRMWARE:
            // Installation progress is also read from fileWritingProgress and rounded to a whole
            // percent.
            System.out.println("Installing firmware on watch (" + Math.round(event.fileWritingProgress * 100) + "% completed)");
            shouldPrepareForNextCommand = false;
            break;

         case FIRMWARE_INSTALL_UPDATE_COMPLETE:
            System.out.println("Firmware updated");
            break;

         case FIRMWARE_INSTALL_FAILED_WATCH_COMMS_ERROR:
            System.out.println("Firmware update failed - watch communication error");
            break;

         case FIRMWARE_INSTALL_FAILED_FTP_ERROR:
            System.out.println("Firmware update failed - FTP error");
            break;

         case FIRMWARE_INSTALL_FAILED_NO_INTERNET_CONNECTION:
            System.out.println("Firmware update failed - no Internet connection");
            break;

         default:
            System.out.println("Firmware update failed with an unknown error. Error: " + event.thrownException);
            break;
      }

      // The install flow ends with the same completion banner as the check, since both belong to
      // the one firmware command.
      if (shouldPrepareForNextCommand) {
         System.out.println("\n+++FIRMWARE UPDATE CHECK COMPLETE+++\n\n");
         // The next prompt runs on its own thread, so that the utility ends this update (clears
         // its listeners, stops its timer) before another command can start one.
         new Thread(this::prepareForNextCommand).start();
      }
   }
}
