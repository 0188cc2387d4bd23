/*
 * Starts an AGPS data update through the watch SDK and follows it by polling the SDK's transfer
 * text, turning each recognised message into a status event for listeners. updateAGPS registers
 * the listener, picks the model version for the server files, starts the transfer and schedules
 * AGPSUpdateTimerTask. Progress messages are published only when the status changes. Ending
 * messages publish an event that clears the listeners, then reset currentStatus to idle and cancel
 * the timer. The listener list, timer and currentStatus are shared between the calling thread and
 * the timer thread.
 */
package com.talviren.search.utilities;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.ftp.FtpFirmwareVersionCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AGPSUpdateUtility {

    //region IVARs
    private static AGPSUpdateUtility sharedInstance = new AGPSUpdateUtility();

    /**
     * Created anew by each updateAGPS call, so cancelAGPSUpdate needs an earlier updateAGPS to
     * have run.
     */
    private Timer agpsUpdateTimer;
    private int timerFunctionRunTime;
    /**
     * Starts as null, so the first progress message is always published; after that it keeps a
     * message that stays on screen across many 500 ms ticks from being published on each tick.
     */
    private AGPSUpdateStatus currentStatus;
    //endregion

    //region Statuses

    public static AGPSUpdateUtility getSharedInstance() {
        return sharedInstance;
    }

    /**
     * AGPS_UPDATE_IDLE is only stored, never published; ALREADY_UP_TO_DATE, NOT_SUPPORTED,
     * UPDATE_COMPLETED and the three FAILED values are the ones that end an update.
     */
    public enum AGPSUpdateStatus {
        AGPS_UPDATE_IDLE,

        AGPS_RETRIEVING_FROM_WATCH,
        AGPS_RETRIEVED_FROM_WATCH,
        AGPS_ALREADY_UP_TO_DATE,
        AGPS_NOT_SUPPORTED,

        AGPS_FILE_DOWNLOADING,

        AGPS_FILE_WRITING_TO_WATCH,
        AGPS_UPDATE_COMPLETED,

        AGPS_UPDATE_FAILED_NO_INTERNET_CONNECTION,
        AGPS_UPDATE_FAILED_DOWNLOAD_TIMEOUT,
        AGPS_UPDATE_FAILED_UNKNOWN
    }

    //endregion

    //region Listeners and Events
    private List<AGPSUpdateListener> agpsUpdateListeners = new ArrayList<>();

    /**
     * fileWritingProgress is the overall fraction, from 0.1 while reading the watch up to 1.0 at
     * the end, or 0.0 on an unknown failure; agpsExpiryDate is set only on completion and
     * thrownException only on an unknown failure.
     */
    public class AGPSUpdateEvent {
        public AGPSUpdateStatus updateStatus;
        public String agpsExpiryDate;
        public Double fileWritingProgress;
        public Exception thrownException;

        public AGPSUpdateEvent(AGPSUpdateStatus updateStatus, String agpsExpiryDate, Double fileWritingProgress, Exception thrownException) {
            this.updateStatus = updateStatus;
            this.agpsExpiryDate = agpsExpiryDate;
            this.fileWritingProgress = fileWritingProgress;
            this.thrownException = thrownException;
        }
    }

    private void addAGPSUpdateListener(AGPSUpdateListener listener) {
        agpsUpdateListeners.add(listener);
    }

    private void removeAllAGPSUpdateListeners() {
        agpsUpdateListeners = new ArrayList<>();
    }

    /**
     * Listeners run synchronously on the timer thread; ending replaces the list with an empty one,
     * so later events reach nobody until updateAGPS adds a listener again.
     */
    private void publishAGPSUpdateEvent(AGPSUpdateEvent agpsUpdateEvent, boolean shouldEndAGPSUpdate) {
        for (AGPSUpdateListener listener : agpsUpdateListeners) {
            listener.onAGPSUpdateEvent(agpsUpdateEvent);
        }
        if (shouldEndAGPSUpdate) {
            removeAllAGPSUpdateListeners();
        }
    }

    public static interface AGPSUpdateListener {
        public void onAGPSUpdateEvent(AGPSUpdateEvent agpsUpdateEvent);
    }
    //endregion

    //region AGPS Update
    public void updateAGPS(AGPSUpdateListener agpsUpdateListener) {
        addAGPSUpdateListener(agpsUpdateListener);

        // The AGPS files on the FTP server depend on the watch model, as the firmware files do
        String watchVersion = GPSdata.watchversion;
        // With no underscore lastIndexOf gives -1 and the start is 0; for a version ending in
        // "_A2x" the two characters "A2" are used. substring throws if fewer than two characters
        // follow.
        int versionStartIndex = watchVersion.lastIndexOf('_') + 1;
        FtpFirmwareVersionCheck.setVersionString(watchVersion.substring(versionStartIndex, versionStartIndex + 2));

        int timeout = 3000;
        String host = "www.agps-server.example";
        String username = "user";
        String password = "PASSWORD_PLACEHOLDER";

        MKT16040Func.AGPSDataUpdate(timeout, host, username, password);

        agpsUpdateTimer = new Timer();
        // The first poll runs after 2000 ms, then every 500 ms on the Timer's own thread.
        agpsUpdateTimer.schedule(new AGPSUpdateTimerTask(), 2000, 500);
    }

    /**
     * Drops every listener without publishing any event, so callers receive no final status after
     * cancelling.
     */
    public void cancelAGPSUpdate(AGPSUpdateListener agpsUpdateListener) {
        agpsUpdateTimer.cancel();
        removeAllAGPSUpdateListeners();
    }

    // Polls the SDK's transfer text and maps it to update statuses for the listeners
    private class AGPSUpdateTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Text that matches none of the branches publishes nothing and leaves
                // currentStatus as it was.
                String currentTransferText = com.gardenia.gpsmastersdk.data.GPSdata.transferText.getText();
                if (currentTransferText.equals("Data Transfering")) {
                    if (currentStatus != AGPSUpdateStatus.AGPS_RETRIEVING_FROM_WATCH) {
                        publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_RETRIEVING_FROM_WATCH, null, 0.1, null), false);
                    }
                    currentStatus = AGPSUpdateStatus.AGPS_RETRIEVING_FROM_WATCH;
                }
                else if (currentTransferText.equals("Read Settings is completed!")) {
                    if (currentStatus != AGPSUpdateStatus.AGPS_RETRIEVED_FROM_WATCH) {
                        publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_RETRIEVED_FROM_WATCH, null, 0.2, null), false);
                    }
                    currentStatus = AGPSUpdateStatus.AGPS_RETRIEVED_FROM_WATCH;
                }
                else if (currentTransferText.equals("AGPS is up to date")) {
                    // Ending branches publish before resetting the status and cancelling, so
                    // listeners see the event on this tick and none after it.
                    publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_ALREADY_UP_TO_DATE, null, 1.0, null), true);
                    currentStatus = AGPSUpdateStatus.AGPS_UPDATE_IDLE;
                    agpsUpdateTimer.cancel();
                }
                else if (currentTransferText.equals("AGPS not support")) {
                    publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_NOT_SUPPORTED, null, 1.0, null), true);
                    currentStatus = AGPSUpdateStatus.AGPS_UPDATE_IDLE;
                    agpsUpdateTimer.cancel();
                }
                else if (currentTransferText.equals("FTP Downloading")) {
                    if (currentStatus != AGPSUpdateStatus.AGPS_FILE_DOWNLOADING) {
                        publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_FILE_DOWNLOADING, null, 0.5, null), false);
                    }
                    currentStatus = AGPSUpdateStatus.AGPS_FILE_DOWNLOADING;
                }
                else if (currentTransferText.equals("No internet connection")) {
                    publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_UPDATE_FAILED_NO_INTERNET_CONNECTION, null, 1.0, null), true);
                    currentStatus = AGPSUpdateStatus.AGPS_UPDATE_IDLE;
                    agpsUpdateTimer.cancel();
                }
                else if (currentTransferText.equals("Time out error")) {
                    publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_UPDATE_FAILED_DOWNLOAD_TIMEOUT, null, 1.0, null), true);
                    currentStatus = AGPSUpdateStatus.AGPS_UPDATE_IDLE;
                    agpsUpdateTimer.cancel();
                }
                else if (currentTransferText.equals("Writing Data")) {
                    // This branch is not deduplicated, so an event goes out on every tick while
                    // writing lasts; the SDK percentage is halved and added to 0.5, so a reported
                    // 0.6 gives 0.8.
                    publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_FILE_WRITING_TO_WATCH, null,
                            0.5 + com.gardenia.gpsmastersdk.data.GPSdata.transferProgressBar.getPercentComplete()/2.0, null), false);
                    currentStatus = AGPSUpdateStatus.AGPS_FILE_WRITING_TO_WATCH;
                }
                else if (currentTransferText.equals("Transfer complete")) {
                    publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_UPDATE_COMPLETED, MKT16040Func.getAGPSExp(), 1.0, null), true);
                    currentStatus = AGPSUpdateStatus.AGPS_UPDATE_IDLE;
                    agpsUpdateTimer.cancel();
                }

                // Cleared after every tick, whether or not the text matched.
                com.gardenia.gpsmastersdk.data.GPSdata.changed = false;
            } catch (Exception e) {
                // Any exception, such as a null transfer text, ends the update with progress 0.0
                // and the exception attached.
                publishAGPSUpdateEvent(new AGPSUpdateEvent(AGPSUpdateStatus.AGPS_UPDATE_FAILED_UNKNOWN, null, 0.0, e), true);
                currentStatus = AGPSUpdateStatus.AGPS_UPDATE_IDLE;
                com.gardenia.gpsmastersdk.data.GPSdata.changed = false;
                agpsUpdateTimer.cancel();
            }
        }
    }
    //endregion
}
