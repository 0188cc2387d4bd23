/*
 * Holds program-wide state as public static fields shared by the UI and device code. This covers
 * the transfer status label and progress bar, option flags, flash address ranges per watch
 * generation, file and folder paths, heart-rate zones and clock fields captured at class load.
 * Workout polling runs through changed, which WorkoutPage's timer task reads and resets, and
 * through device_is_logger, which its checkbox sets. ftpConnect is the only method and chooses the
 * FTP host and port.
 */
package com.gardenia.gpsmastersdk.data;

import com.gardenia.gpsmastersdk.GpsMasterSetting.WatchSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.apache.commons.net.ftp.FTPClient;

public class GPSdata
{
	public static String SDKversion = "v2.2";
	/**
	 * WorkoutPage's timer task writes errors here as "Error: " followed by the exception message.
	 */
	public static JLabel		transferText 				= new JLabel("");
	public static JProgressBar	transferProgressBar 		= new JProgressBar();
	public static String portID = "";
	public static String watchversion;
	/**
	 * Captured once at class load; PathCreator adds its raw offset to track point times.
	 */
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static boolean ReceiveBoth=false;
	public static boolean AutoClearPath = false;
	public static boolean AutoClearWorkout = false;
	public static boolean response=true;
	public static boolean AGPSUpdate;
	public static File firmwareFile;
	public static File databaseFile;
	public static WatchSettings watchConfiguration = new WatchSettings();
	
	public static final int FLASH_ADDRESS_AGPS_START = 2027520;
	public static final int FLASH_ADDRESS_AGPS_END = 2080768;
	
	public static final int FLASH_ADDRESS_DB_START_GPS1 = 1314816;
	public static final int FLASH_ADDRESS_DB_END_GPS1 = 2023424;
	public static final int FLASH_ADDRESS_DB_START_GPS2 = 1216512;
	public static final int FLASH_ADDRESS_DB_END_GPS2 = 2023424;
	
	
	public static final int FLASH_ADDRESS_DB_START_TITA = 266240;
	public static final int FLASH_ADDRESS_DB_END_TITA = 974848;
	
	public static final int FLASH_ADDRESS_DB_START_GPS3 = 1216512;
	/**
	 * The GPS3 database range ends at the same address where the AGPS range starts. GPS2 shares
	 * the GPS3 start but ends lower, at the GPS1 end.
	 */
	public static final int FLASH_ADDRESS_DB_END_GPS3 = 2027520;
	
	/**
	 * The generic DB bounds alias the GPS3 pair, so code that uses them targets that range
	 * whatever watchGeneration holds.
	 */
	public static final int FLASH_ADDRESS_DB_START = GPSdata.FLASH_ADDRESS_DB_START_GPS3;
	public static final int FLASH_ADDRESS_DB_END = GPSdata.FLASH_ADDRESS_DB_END_GPS3;
	
	/**
	 * Ten start addresses, the same count as the names in ID_PATH.
	 */
	public static final int [] FLASH_ADDRESS_WAYPOINT_START = 
	{
		1019904,
		1022280,
		1024672,
		1027048,
		1029440,
		1031816,
		1034208,
		1036600,
		1038976,
		1041368
	};
	
	public static String FTP_LATITUDE_HOST;
	public static String FTP_LATITUDE_USER;
	public static String FTP_LATITUDE_PASSWORD;

	/**
	 * Connects to the FTP server named by the system property "ftp.server" ("host:port", port 21
	 * when left out); without it, to the given host on port 21.
	 */
	public static void ftpConnect(FTPClient client, String host) throws IOException {
		// Without a colon the split yields one element and port 21 is used. "host:2121" gives port
		// 2121, and a non-numeric port makes parseInt throw NumberFormatException.
		String[] server = System.getProperty("ftp.server", host).split(":");
		client.connect(server[0], server.length > 1 ? Integer.parseInt(server[1]) : 21);
	}
	
	public static String[] ID_PATH = {
		"PATH01",
		"PATH02",
		"PATH03",
		"PATH04",
		"PATH05",
		"PATH06",
		"PATH07",
		"PATH08",
		"PATH09",
		"PATH10"
	};
	
	public static final String TDEHeader = "<< Watch TDE File v1.0U";
	/**
	 * PathCreator writes this at the start of every .pth file and pads it with zeros to 48 bytes.
	 */
	public static final String PATHHeader = "<< Watch Path File v2.0U";
	public static String pathlocation = "C:\\";
	public static String TKLfileaddress = "C:\\";
	public static String pathlibrary = "C:\\";
	public static String FWaddress;
	public static String FTP_LATITUDE_DATETIME;
	public static String FTP_LATITUDE_AGPS_FILE;
	
	public static final double WEIGHT_POUND_PER_KG = 2.20462262;
	public static final double DistanceUnit = 1000d;
	public static final double AlitiudeUnit = 1d;
	
	public static byte[] profile1 = {0x02,0x0f,0x16,0x0c,0x07,0x0d,0x00,0x15,0x01};
	public static byte[] profile2 = {0x16,0x12,0x02,0x0c,0x07,0x0d,0x00,0x15,0x01};
	public static byte[] profile3 = {0x03,0x02,0x00,0x05,0x0c,0x07,0x0d,0x00,0x15,0x01};
	public static byte[] profile4 = {0x02,0x0E,0x03,0x05,0x0c,0x07,0x0d,0x00,0x15,0x01};
	public static byte[] profile5 = {0x15,0x07,0x01,0x05,0x0c,0x07,0x0d,0x00,0x15,0x01};
		
	public static byte[] iprofile1 = {0x02,0x0f,0x16,0x0c,0x07,0x0d,0x00,0x15,0x01};
	public static byte[] iprofile2 = {0x16,0x12,0x02,0x0c,0x07,0x0d,0x00,0x15,0x01};
	public static byte[] iprofile3 = {0x03,0x02,0x00,0x05,0x0c,0x07,0x0d,0x00,0x15,0x01};
	public static byte[] iprofile4 = {0x02,0x0E,0x03,0x05,0x0c,0x07,0x0d,0x00,0x15,0x01};
	public static byte[] iprofile5 = {0x15,0x07,0x01,0x05,0x0c,0x07,0x0d,0x00,0x15,0x01};
	
	/**
	 * Read once at class load, so the watch fields below hold the clock at load time and don't
	 * advance on their own.
	 */
	private static Calendar tempCal = Calendar.getInstance(TimeZone.getDefault());
	
	/**
	 * The year is stored minus 2000. Calendar.MONTH counts from 0, so the month adds 1 to make
	 * January 1.
	 */
	public static int watchyear=tempCal.get(Calendar.YEAR)-2000;  
	public static int watchmonth=tempCal.get(Calendar.MONTH)+1;  
	public static int watchday=tempCal.get(Calendar.DAY_OF_MONTH);   
	public static int watchhourr=tempCal.get(Calendar.HOUR_OF_DAY);
	public static int watchminute=tempCal.get(Calendar.MINUTE);
	public static int watchsecond=tempCal.get(Calendar.SECOND);
	
	/**
	 * Row index into HRzone, from 0 to 3. Each row holds two values with the lower first, and rows
	 * 0 and 3 are equal.
	 */
	public static int HRzoneSel = 0;
	public static int HRzone[][] = 
	{ 
		{ 95, 123 },
		{ 104, 142},
		{ 123, 152},
		{ 95,123 }
	};
	public static String expiredAGPS = "AGPS expired date";
	
	public static Calendar agpstime = Calendar.getInstance(TimeZone.getDefault());
	
	public static String AGPSEXpath;
	public static String FWEXpath;
	public static String BLEpath;
	public static String DBEXpath;
	
	
	public static String AGPSExpDate= "---";
	public static String HardwareID = "---";
	public static float 	usage;
	
	public static String	flashdata[][];
	public static int		selectwk = 0;
	/**
	 * WorkoutPage's timer task polls this flag, opens SWorkoutDialog when it is true and resets it
	 * to false, also on error.
	 */
	public static boolean changed = false;
	
	public static int ftpfwtime = 0;
	public static int ftpagpstime = 0;
	
	public static ArrayList<RawData> rawData=null;
	
	/**
	 * Mirrors WorkoutPage's checkbox: true while it is selected.
	 */
	public static boolean device_is_logger = false;
	
	public enum WatchGeneration { GPS1, TITA, GPS2, GPS3, GPS4 }
	public static WatchGeneration watchGeneration;
}
