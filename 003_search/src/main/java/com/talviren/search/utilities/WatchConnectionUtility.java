package com.talviren.search.utilities;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls the watch SDK state until a device port appears or a time limit passes. It notifies
 * listeners once per start.
 */
public class WatchConnectionUtility {

    /**
     * Returns the shared instance of the Watch Connection Utility (singleton)
     *
     * @return The shared instance of this class
     */
    public static WatchConnectionUtility getSharedInstance() {
        return sharedInstance;
    }

    private static WatchConnectionUtility sharedInstance = new WatchConnectionUtility();

    private List<WatchConnectionListener> watchConnectionListeners;

    /**
     * A class containing information related to the watch connection
     */
    public class WatchConnectionEvent {
        /**
         * True when a port was detected, false when the wait ran out.
         */
        public boolean watchWasConnected;
    }

    public WatchConnectionUtility() {
        watchConnectionListeners = new CopyOnWriteArrayList<>();
    }

    private Timer watchConnectionTimer;
    /**
     * Grows by 2 per tick. The no-watch event fires when it reaches exactly 20, which is 10 ticks
     * of 1.9 s, about 19 s.
     */
    private int timerRunTime = 0;

    /**
     * Kicks off a timer which checks for watch connection events. Firstly, the settings are retrieved to check
     * whether a watch is connected. Following this, a timeout check is added in case no connection is detected.
     *
     * @param listener  The listener which will receive the event response callback
     */
    public void startConnectionTimer(WatchConnectionListener listener){
        //kick off the timer for calling the class to call back when needed
        addWatchConnectionListener(listener);
        System.out.println("Timer started");
        // Asks for settings only while the watch version is unknown.
        if (GPSdata.watchversion == null) {
            MKT16040Func.GetSetting();
        }
        // java.util.Timer runs the task on its own background thread, so listeners are called off
        // the JavaFX thread.
        if (watchConnectionTimer != null) {
            watchConnectionTimer.cancel();
        }
        watchConnectionTimer = new Timer();
        // First check after 1900 ms, then every 1900 ms.
        watchConnectionTimer.schedule(new WatchConnectionChangeCheck(),1900,1900);
    }

    /**
     * Cancels the connection timer (used when something occurs to stop the checks)
     */
    public void cancelConnectionTimer(){
        //cancel the connection check
        if (watchConnectionTimer != null) {
            // Listeners are cleared only when a timer was started.
            watchConnectionTimer.cancel();
            timerRunTime = 0;
            removeAllWatchConnectionListeners();
        }
    }

    /**
     * The timer task containing the watch connection logic
     */
    private class WatchConnectionChangeCheck extends TimerTask {
        @Override
        public void run() {

            String connectionPortString = GPSdata.portID;
            String watchVersionString = GPSdata.watchversion;
            String hardwareIDString = GPSdata.HardwareID;
            System.out.println("Connection port: " + connectionPortString);
            System.out.println("Watch version: " + watchVersionString);
            System.out.println("Hardware ID: " + hardwareIDString);

            //No watch connection
            if (  (connectionPortString.equals("")) || connectionPortString.equals("Can not detect any device") ) {
                timerRunTime = timerRunTime+2;
                //in case no watch is connected, or there is an error with connecting, we should re-get settings
                if (GPSdata.changed){
                    // Settings are requested again only when the SDK flags a change.
                    MKT16040Func.GetSetting();
                }

                //we just let the user know we cannot see the watch.
                if (timerRunTime == 20){
                    //cancel the timer
                    timerRunTime = 0;
                    // Cancelling from inside the task lets this run finish but stops later runs.
                    watchConnectionTimer.cancel();

                    WatchConnectionEvent connectionEvent = new WatchConnectionEvent();
                    connectionEvent.watchWasConnected = false;

                    System.out.println("Watch was not detected");
                    // Listeners are dropped after this single event, so each start delivers at
                    // most one callback.
                    publishWatchConnectionEvent(connectionEvent,true);
                }

            } else {
                //cancel as the watch is connected
                timerRunTime = 0;
                // Any detected port ends the wait at once, whatever the elapsed count.
                watchConnectionTimer.cancel();

                WatchConnectionEvent connectionEvent = new WatchConnectionEvent();
                connectionEvent.watchWasConnected = true;

                System.out.println("Watch connected on port " + GPSdata.portID);
                publishWatchConnectionEvent(connectionEvent,true);
            }
        }
    }


    /**
     * Adds a listener for connection events
     *
     * @param listener  The listener that will be notified of the event
     */
    private void addWatchConnectionListener(WatchConnectionListener listener){
        watchConnectionListeners.add(listener);
    }

    /**
     * Removes all listeners registered
     */
    private void removeAllWatchConnectionListeners(){
        // Assigns a new list instead of clearing the old one, so a publish loop still iterating
        // the old list is not disturbed.
        watchConnectionListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Publishes an event change to all listeners registered
     *
     * @param event  The event that has occurred
     * @param removeListeners  Whether all listeners are removed after publishing
     */
    private void publishWatchConnectionEvent(WatchConnectionEvent event, boolean removeListeners){
        for (WatchConnectionListener listener : watchConnectionListeners) {
            listener.onConnectionEvent(event);
        }
        if (removeListeners){
            // Listeners are removed only after every listener has been called.
            removeAllWatchConnectionListeners();
        }
    }

    /**
     * The interface to implement for receiving callback if and when connection changes take place
     */
    public interface WatchConnectionListener {
        void onConnectionEvent(WatchConnectionEvent connectionEvent);
    }
}
