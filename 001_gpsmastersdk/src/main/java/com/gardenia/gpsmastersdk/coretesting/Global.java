/*
 * Static state shared across the test pages: collected track points, references to each page
 * panel, and the update flag.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.tklcontrol.TKLTrackPoint;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Create some global variable
 */


public class Global {
    
    /**
     * array list to hold the TKLTrackPoint
     */
    public static ArrayList<TKLTrackPoint> pointList; 

    public static JPanel General;
    public static JPanel View;
    public static JPanel Firmware ;
    public static JPanel AGPS ;
    public static JPanel Setting;
    public static JPanel Workout;
    public static JPanel Path;
    public static JPanel BLEUPdate ;
    
    /**
     * verset sets this before a download; FtpFirmware clears it when no newer release exists or a
     * transfer fails.
     */
    public static boolean update = false;
}
