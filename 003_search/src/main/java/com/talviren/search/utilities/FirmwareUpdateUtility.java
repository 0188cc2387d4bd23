/*
 * Drives a watch firmware update in three caller-started stages through static MKT16040Func calls:
 * a check, a blocking download and an install. The check and install calls return nothing. Each
 * starts a java.util.Timer that waits 2 s, then every 250 ms reads the status text in
 * GPSdata.transferText, maps known strings to a status enum and sends an event to the registered
 * listeners. An event that ends a stage clears every listener, and the matching
 * *CompleteOrCancelled method cancels that stage's timer, so a listener lasts for one stage run
 * only. Both stages share one listener list and this singleton's fields. Events arrive on the
 * timer's thread, not the caller's.
 */
package com.talviren.search.utilities;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.ftp.FtpFirmwareVersionCheck;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class performs firmware update checks on the watch, downloads
 * firmware from FTP and then uploads it to the device
 */

public class FirmwareUpdateUtility {

    // Instance
    private static FirmwareUpdateUtility sharedInstance = new FirmwareUpdateUtility();
    /**
     * Built eagerly in the static initialiser, so this always returns the same object, and its
     * timers and listener list are shared by all callers.
     */
    public static FirmwareUpdateUtility getSharedInstance() {
        return sharedInstance;
    }

    // Track state of firmware check / install
    public enum FirmwareUpdateCheckStatus {
        FIRMWARE_UPDATE_CHECK_IDLE,
        FIRMWARE_UPDATE_CHECK_RETRIEVING_WATCH_FIRMWARE_VERSION,
        FIRMWARE_UPDATE_CHECK_RETRIEVED_WATCH_FIRMWARE_VERSION,
        FIRMWARE_UPDATE_CHECK_UPDATE_REQUIRED,
        FIRMWARE_UPDATE_CHECK_NO_UPDATE_REQUIRED,
        FIRMWARE_UPDATE_CHECK_FAILED_WATCH_COMMS_ERROR,
        FIRMWARE_UPDATE_CHECK_FAILED_FTP_ERROR,
        FIRMWARE_UPDATE_CHECK_FAILED_NO_INTERNET_CONNECTION,
        FIRMWARE_UPDATE_CHECK_FAILED_UNKNOWN
    }
    /**
     * The check poller writes this after each status it recognises. Failure branches store IDLE,
     * so the kind of failure is carried only by the published event.
     */
    private FirmwareUpdateCheckStatus currentUpdateCheckStatus;
    public enum FirmwareInstallStatus {
        FIRMWARE_INSTALL_IDLE,
        FIRMWARE_INSTALL_FTP_DOWNLOADING,
        FIRMWARE_INSTALL_WRITING_TO_WATCH,
        FIRMWARE_INSTALL_INSTALLING_FIRMWARE,
        FIRMWARE_INSTALL_UPDATE_COMPLETE,
        FIRMWARE_INSTALL_FAILED_WATCH_COMMS_ERROR,
        FIRMWARE_INSTALL_FAILED_FTP_ERROR,
        FIRMWARE_INSTALL_FAILED_NO_INTERNET_CONNECTION,
        FIRMWARE_INSTALL_FAILED_UNKNOWN
    }
    /**
     * The install poller writes this the same way, storing IDLE on every failure and
     * UPDATE_COMPLETE on success.
     */
    private FirmwareInstallStatus currentInstallStatus;

    // Timer for firmware update
    private Timer firmwareUpdateCheckTimer;
    /**
     * Each stage keeps its own timer so that one can be cancelled without touching the other.
     * checkForFirmwareUpdate cancels any earlier check timer before it creates a new one.
     */
    private Timer firmwareInstallationTimer;


    ////////////////////////////////////////////////////////////////////
    /// Firmware Update Check
    ////////////////////////////////////////////////////////////////////

    /**
     * This method checks for a firmware update. The result of the firmware
     * check is broadcast to registered listeners
     */
    public void checkForFirmwareUpdate(FirmwareUpdateListener listener) {

        // Add the listener if needed
        if (!firmwareUpdateListeners.contains(listener)) {
            // The contains test stops one listener from being added twice, which would make it
            // receive each event twice.
            addFirmwareUpdateListener(listener);
        }

        // Set the version to check against the FTP
        String watchVersion = GPSdata.watchversion;
        // Example: "AB_12X" has '_' at index 2, so the start is 3 and the ID is "12". With no
        // underscore, lastIndexOf returns -1, so the ID is the first two characters. Fewer than
        // two characters after the start makes substring throw StringIndexOutOfBoundsException on
        // the caller's thread, before any timer starts. A null version throws
        // NullPointerException.
        int versionStartIndex = watchVersion.lastIndexOf('_') + 1;
        String manufactureId = watchVersion.substring(versionStartIndex,
                versionStartIndex + 2);
        // The two-character ID is handed to the library before the check is started below.
        FtpFirmwareVersionCheck.setVersionString(manufactureId);

        // Start the firmware update check
        MKT16040Func.CheckFirmwareUpdate(5000,
                "firmware.example", "user", "<FTP_PASSWORD>");

        // Set up a timer to run every 1/4 second to check for a status update
        if (firmwareUpdateCheckTimer != null) {
            // Cancelling the previous check timer stops a repeated call from leaving two pollers
            // that would each publish every status.
            firmwareUpdateCheckTimer.cancel();
        }
        firmwareUpdateCheckTimer = new Timer();
        // The first poll comes after 2000 ms, then polls repeat every 250 ms with fixed delay. All
        // polling and listener callbacks run on this Timer's single background thread.
        firmwareUpdateCheckTimer.schedule(new FirmwareUpdateCheckTimerTask(),
                2000, 250
        );
    }


    /**
     * Class for managing the update mechanics
     */
    private class FirmwareUpdateCheckTimerTask extends TimerTask {
        /**
         * Runs once per tick and compares the status text with known strings using exact,
         * case-sensitive equals. Text that matches none of them publishes nothing and leaves
         * polling running until a known string appears or firmwareUpdateCheckCompleteOrCancelled
         * stops it.
         */
        @Override
        public void run() {

            // Anything thrown inside lands in the catch below and ends the check as
            // FAILED_UNKNOWN. That includes a null status text and an exception from a listener
            // callback.
            try {

                // Get the state
                String currentStatus = GPSdata.transferText.getText();
                if (currentStatus.equals("Data Transfering") ||
                        currentStatus.equals("Checking for a firmware update")) {
                    // A non-terminal status passes false, which keeps the listeners. Nothing
                    // remembers the last status, so this same event is sent again on every tick
                    // while the text stays unchanged.
                    publishFirmwareUpdateCheckEvent(new FirmwareUpdateCheckEvent(
                            FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_RETRIEVING_WATCH_FIRMWARE_VERSION,
                            null), false);
                    currentUpdateCheckStatus = FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_RETRIEVING_WATCH_FIRMWARE_VERSION;
                } else if (currentStatus.equals("Watch version retrieved")) {
                    publishFirmwareUpdateCheckEvent(new FirmwareUpdateCheckEvent(
                            FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_RETRIEVED_WATCH_FIRMWARE_VERSION,
                            null), false);
                    currentUpdateCheckStatus = FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_RETRIEVED_WATCH_FIRMWARE_VERSION;
                } else if (currentStatus.equals("No update required")) {
                    // A terminal status publishes with true, which clears the listeners, and the
                    // cleanup call then cancels the timer. Cancelling from inside run lets this
                    // execution finish but prevents later ones.
                    publishFirmwareUpdateCheckEvent(new FirmwareUpdateCheckEvent(
                            FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_NO_UPDATE_REQUIRED,
                            null), true);
                    currentUpdateCheckStatus = FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_NO_UPDATE_REQUIRED;
                    firmwareUpdateCheckCompleteOrCancelled();
                } else if (currentStatus.equals("Firmware update required")) {
                    publishFirmwareUpdateCheckEvent(new FirmwareUpdateCheckEvent(
                            FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_UPDATE_REQUIRED,
                            null), true);
                    currentUpdateCheckStatus = FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_UPDATE_REQUIRED;
                    firmwareUpdateCheckCompleteOrCancelled();
                } else if (currentStatus.equals("Watch connection problem")) {
                    publishFirmwareUpdateCheckEvent(new FirmwareUpdateCheckEvent(
                            FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_FAILED_WATCH_COMMS_ERROR,
                            null), true);
                    // The failure kind goes out in the event, but the stored state becomes IDLE.
                    currentUpdateCheckStatus = FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_IDLE;
                    firmwareUpdateCheckCompleteOrCancelled();
                } else if (currentStatus.equals("Error checking FTP") ||
                        currentStatus.equals("FTP connection error")) {
                    publishFirmwareUpdateCheckEvent(new FirmwareUpdateCheckEvent(
                            FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_FAILED_FTP_ERROR,
                            null), true);
                    currentUpdateCheckStatus = FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_IDLE;
                    firmwareUpdateCheckCompleteOrCancelled();
                } else if (currentStatus.equals("No internet connection")) {
                    publishFirmwareUpdateCheckEvent(new FirmwareUpdateCheckEvent(
                            FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_FAILED_NO_INTERNET_CONNECTION,
                            null), true);
                    currentUpdateCheckStatus = FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_IDLE;
                    firmwareUpdateCheckCompleteOrCancelled();
                }

            } catch (Exception ex) {
                // The exception travels in the event. If a listener threw it, those listeners are
                // still registered at this point and receive this FAILED_UNKNOWN event as well.
                publishFirmwareUpdateCheckEvent(new FirmwareUpdateCheckEvent(
                        FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_FAILED_UNKNOWN,
                        ex), true);
                currentUpdateCheckStatus = FirmwareUpdateCheckStatus.FIRMWARE_UPDATE_CHECK_IDLE;
                firmwareUpdateCheckCompleteOrCancelled();
            }

            // Track state
            GPSdata.changed = false;
        }
    }


    ////////////////////////////////////////////////////////////////////
    /// Firmware Update Download
    ////////////////////////////////////////////////////////////////////

    /**
     * This method downloads the latest firmware
     */
    public boolean downloadFirmwareUpdate(FirmwareUpdateListener listener) {

        // Add the listener if needed
        if (!firmwareUpdateListeners.contains(listener)) {
            addFirmwareUpdateListener(listener);
        }

        // Set the version to check against the FTP
        String watchVersion = GPSdata.watchversion;
        // The ID is derived the same way as in checkForFirmwareUpdate and throws the same
        // exceptions for a short or null version string.
        int versionStartIndex = watchVersion.lastIndexOf('_') + 1;
        String manufactureId = watchVersion.substring(versionStartIndex,
                versionStartIndex + 2);
        FtpFirmwareVersionCheck.setVersionString(manufactureId);

        // Download the firmware update
        boolean didSuccessfullyDownload = MKT16040Func.DownloadFirmwareUpdate(
                5000, "firmware.example", "user", "<FTP_PASSWORD>");

        // Unlike the check and install, the download blocks the caller and returns the library's
        // result directly. No timer starts and no event is published here, so the listener added
        // above stays registered until a later stage ends or a *CompleteOrCancelled call clears
        // it.
        return didSuccessfullyDownload;
    }


    ////////////////////////////////////////////////////////////////////
    /// Firmware Update Installation
    ////////////////////////////////////////////////////////////////////

    /**
     * This method installs the downloaded firmware update to the watch
     */
    public void installFirmwareToWatch(FirmwareUpdateListener listener) {

        // Add the listener if needed
        if (!firmwareUpdateListeners.contains(listener)) {
            addFirmwareUpdateListener(listener);
        }

        // Start the installation process
        MKT16040Func.FirmwareUpdateTempLocation();

        // Set up a timer to track the firmware installation progress
        firmwareInstallationTimer = new Timer();
        // Uses the same 2000 ms delay and 250 ms cadence as the check. Polling runs until a
        // terminal status appears or firmwareInstallCompleteOrCancelled is called.
        firmwareInstallationTimer.schedule(new FirmwareInstallTimerTask(),
                2000, 250
        );
    }


    /**
     * Class for managing the installation mechanics
     */
    private class FirmwareInstallTimerTask extends TimerTask {
        /**
         * Works like the check poller but for install statuses. Each tick also samples
         * GPSdata.transferProgressBar, so non-terminal events carry fresh progress even while the
         * status text is unchanged.
         */
        @Override
        public void run() {
            try {

                // Get the state
                String currentStatus = GPSdata.transferText.getText();
                // Several texts count as writing: three exact strings, any text starting with
                // "Writing " and any text containing "Uploading database to watch". Order matters:
                // a text that passes this test and also contains "FIRMWARE_UPDATING" is reported
                // as writing.
                if (currentStatus.equals("Uploading firmware to watch") ||
                        currentStatus.equals("File Loading") ||
                        currentStatus.equals("Erasing flash memory...") || currentStatus.startsWith("Writing ") ||
                            currentStatus.contains("Uploading database to watch")) {
                    publishFirmwareInstallEvent(new FirmwareInstallEvent(
                            FirmwareInstallStatus.FIRMWARE_INSTALL_WRITING_TO_WATCH,
                            GPSdata.transferProgressBar.getPercentComplete(),
                            null), false);
                    currentInstallStatus = FirmwareInstallStatus.FIRMWARE_INSTALL_WRITING_TO_WATCH;
                } else if (currentStatus.contains("FIRMWARE_UPDATING")) {
                    publishFirmwareInstallEvent(new FirmwareInstallEvent(
                            FirmwareInstallStatus.FIRMWARE_INSTALL_INSTALLING_FIRMWARE,
                            GPSdata.transferProgressBar.getPercentComplete(),
                            null), false);
                    currentInstallStatus = FirmwareInstallStatus.FIRMWARE_INSTALL_INSTALLING_FIRMWARE;
                } else if (currentStatus.equals("Firmware Update complete")) {
                    // Completion reports a fixed 1.0 instead of reading the bar, and the failure
                    // branches below report 0.0.
                    publishFirmwareInstallEvent(new FirmwareInstallEvent(
                            FirmwareInstallStatus.FIRMWARE_INSTALL_UPDATE_COMPLETE,
                            1.0,
                            null), true);
                    currentInstallStatus = FirmwareInstallStatus.FIRMWARE_INSTALL_UPDATE_COMPLETE;
                    firmwareInstallCompleteOrCancelled();
                } else if (currentStatus.equals("Watch connection problem") ||
                        currentStatus.equals("Communication Error") || currentStatus.equals("Exception Error")) {
                    // Three different library texts map to one comms-error status.
                    publishFirmwareInstallEvent(new FirmwareInstallEvent(
                            FirmwareInstallStatus.FIRMWARE_INSTALL_FAILED_WATCH_COMMS_ERROR,
                            0.0,
                            null), true);
                    currentInstallStatus = FirmwareInstallStatus.FIRMWARE_INSTALL_IDLE;
                    firmwareInstallCompleteOrCancelled();
                } else if (currentStatus.equals("Error checking FTP") ||
                        currentStatus.equals("FTP connection error")) {
                    publishFirmwareInstallEvent(new FirmwareInstallEvent(
                            FirmwareInstallStatus.FIRMWARE_INSTALL_FAILED_FTP_ERROR,
                            0.0,
                            null), true);
                    currentInstallStatus = FirmwareInstallStatus.FIRMWARE_INSTALL_IDLE;
                    firmwareInstallCompleteOrCancelled();
                } else if (currentStatus.equals("No internet connection")) {
                    publishFirmwareInstallEvent(new FirmwareInstallEvent(
                            FirmwareInstallStatus.FIRMWARE_INSTALL_FAILED_NO_INTERNET_CONNECTION,
                            0.0,
                            null), true);
                    currentInstallStatus = FirmwareInstallStatus.FIRMWARE_INSTALL_IDLE;
                    firmwareInstallCompleteOrCancelled();
                }
            } catch (Exception ex) {
                // Behaves like the check poller's catch, with progress 0.0 and the exception
                // attached.
                publishFirmwareInstallEvent(new FirmwareInstallEvent(
                        FirmwareInstallStatus.FIRMWARE_INSTALL_FAILED_UNKNOWN,
                        0.0,
                        ex), true);
                currentInstallStatus = FirmwareInstallStatus.FIRMWARE_INSTALL_IDLE;
                firmwareInstallCompleteOrCancelled();
            }

            // Track state
            GPSdata.changed = false;
        }
    }


    ////////////////////////////////////////////////////////////////////
    /// Event Handling
    ////////////////////////////////////////////////////////////////////

    // Event class
    public class FirmwareUpdateCheckEvent {
        /**
         * thrownException is null for every status except FAILED_UNKNOWN, where it holds the
         * exception the poller caught.
         */
        public FirmwareUpdateCheckStatus updateCheckStatus;
        public Exception thrownException;

        /**
         * This is a non-static inner class, so constructing it needs an enclosing
         * FirmwareUpdateUtility instance.
         */
        public FirmwareUpdateCheckEvent(FirmwareUpdateCheckStatus updateCheckStatus,
                                   Exception thrownException) {
            this.updateCheckStatus = updateCheckStatus;
            this.thrownException = thrownException;
        }
    }
    public class FirmwareInstallEvent {
        public FirmwareInstallStatus installStatus;
        /**
         * Holds the bar's value while writing or installing, 1.0 on completion and 0.0 on any
         * failure.
         */
        public Double fileWritingProgress;
        public Exception thrownException;

        public FirmwareInstallEvent(FirmwareInstallStatus installStatus,
                                        Double fileWritingProgress,
                                        Exception thrownException) {
            this.installStatus = installStatus;
            this.fileWritingProgress = fileWritingProgress;
            this.thrownException = thrownException;
        }
    }

    // Interface
    private List<FirmwareUpdateListener> firmwareUpdateListeners = new CopyOnWriteArrayList<>();
    /**
     * An implementer must provide both callbacks even if it uses only one stage. Both run on a
     * Timer thread, so any work that needs a particular thread has to be handed off by the
     * implementer.
     */
    public interface FirmwareUpdateListener {
        void onFirmwareUpdateCheckEvent(FirmwareUpdateCheckEvent event);
        void onFirmwareInstallEvent(FirmwareInstallEvent event);
    }

    // Manage broadcast to registered listeners
    private void addFirmwareUpdateListener(FirmwareUpdateListener listener) {
        // There is no duplicate test here; the public entry points check contains first.
        firmwareUpdateListeners.add(listener);
    }
    private void removeAllFirmwareUpdateListeners() {
        // Swaps in a new list instead of calling clear, so a publish loop already iterating the
        // old list still delivers the current event to each of its listeners.
        firmwareUpdateListeners = new CopyOnWriteArrayList<>();
    }
    private void publishFirmwareUpdateCheckEvent(FirmwareUpdateCheckEvent event,
                                                 boolean shouldEndListening) {
        // Iterates a snapshot of the copy-on-write list, so a listener added during the loop
        // misses this event.
        for (FirmwareUpdateListener listener : firmwareUpdateListeners) {
            listener.onFirmwareUpdateCheckEvent(event);
        }
        // A terminal event clears all listeners, including those of the other stage, because both
        // stages share this list.
        if (shouldEndListening == true) {
            removeAllFirmwareUpdateListeners();
        }
    }
    private void publishFirmwareInstallEvent(FirmwareInstallEvent event,
                                                 boolean shouldEndListening) {
        for (FirmwareUpdateListener listener : firmwareUpdateListeners) {
            listener.onFirmwareInstallEvent(event);
        }
        if (shouldEndListening == true) {
            removeAllFirmwareUpdateListeners();
        }
    }
    /**
     * Public so that a caller can end a check early. It only stops polling and drops listeners and
     * makes no MKT16040Func call. Timer.cancel has no effect on an already cancelled timer. This
     * call also removes listeners registered for an install in progress.
     */
    public void firmwareUpdateCheckCompleteOrCancelled() {

        // Stop the update timer
        if (firmwareUpdateCheckTimer != null) {
            firmwareUpdateCheckTimer.cancel();
        }

        // Clear out the listeners
        removeAllFirmwareUpdateListeners();
    }
    /**
     * Does for the install timer what the method above does for the check timer, with the same
     * effect on the shared listener list.
     */
    public void firmwareInstallCompleteOrCancelled() {

        // Stop the update timer
        if (firmwareInstallationTimer != null) {
            firmwareInstallationTimer.cancel();
        }

        // Clear out the listeners
        removeAllFirmwareUpdateListeners();
    }
}
