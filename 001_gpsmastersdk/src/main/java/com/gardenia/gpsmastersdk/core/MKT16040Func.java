package com.gardenia.gpsmastersdk.core;

import com.gardenia.gpsmastersdk.WatchCommunication.WatchConnectionSwingWorker;
import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.ftp.FtpFirmwareVersionCheck;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Static API over the shared state in GPSdata. The setters only change the in-memory
 * watchConfiguration, and nothing reaches the watch until SetSetting starts a write. Transfer
 * calls start a WatchConnectionSwingWorker and return at once, and their results land in GPSdata
 * later.
 */
public class MKT16040Func
{
         
    /*********************************************************************************
    @function  : portID
    @brief       : 
        1.If the user needs this function, the user needs to connect the watch before calling this function.
        2.Returns the COM port ID used for watch communication.
        
    @param     : void
 
    @return  : String ID --- COM port ID used for watch communication
  *********************************************************************************/
    
    public static String portID () {
		
      return GPSdata.portID;
     }
    
    
    
     /*********************************************************************************
    @function  : CheckAGPSUpdate
    @brief       : 
        1.If the user needs this function, the user needs to connect the watch before calling this function.
        2.Tells whether a new AGPS file is needed or not.
    @param     : void
 
    @return  : true --- User need new AGPS data;
               false- The current AGPS file in watch is good and user does not need to download new AGPS data.
  *********************************************************************************/
                                 
	public boolean  CheckAGPSUpdate(){return GPSdata.AGPSUpdate;}
        
        
        /*********************************************************************************
    @function  : setselwk
    @brief       : 
        1.If the user needs this function, the user needs to connect the watch before calling this function.
        2.Stores the workout selected by the user.
        
    @param     : int number  ---  the user selected workout row number.
 
    @return  : void
********************************************************************/
        public static void setselwk(int number){
                GPSdata.selectwk = number;
            }
        
        /*********************************************************************************
        @function  : setAGPSDate
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.Parses the given date, adds 7 days and stores the result in GPSdata for the EPO check.
            3.An unparsable date is ignored.

        @param     : String date    ---  current date  "yyyy-MM-dd"

        @return  : void
    ********************************************************************/
            public static void setAGPSDate(String date) {
                // A new formatter per call, because SimpleDateFormat is not thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // If parsing throws, the exception is swallowed and agpstime keeps its
                    // previous value.
                    GPSdata.agpstime.setTime(sdf.parse(date));
                    // The calendar is lenient by default, so adding 7 to the day rolls over:
                    // 2015-12-28 becomes 2016-01-04. The time of day stays as parsed, at midnight.
                    GPSdata.agpstime.set(GPSdata.agpstime.get(Calendar.YEAR), GPSdata.agpstime.get(Calendar.MONTH), GPSdata.agpstime.get(Calendar.DAY_OF_MONTH) + 7);
                } catch (Exception e) {

        }
        
            }

   
   /*********************************************************************************
    @function  : GetWatch_Version
    @brief       : 
        1.Get the watch firmware version;
        2.If the user needs this function, the user must connect the watch before sending this command.
        
    @param     : void
 
    @return  : String watch firmware version
    ********************************************************************/
                 
	public static String GetWatch_Version(){
          return  GPSdata.watchversion;
          
      }
	
	/*********************************************************************************
    @function  : getwatchusage
    @brief       : 
        1.If the user needs this function, the user must connect the watch before calling this function.
        2.Returns the watch memory usage.
        
    @param     : void
 
    @return  : float --- watch memory usage (unit : %)
    ********************************************************************/
          public static float  getwatchusage(){return  GPSdata.usage;}
    
    
    /********************************************************************
    @function  : gethardwareID
    @brief       : 
        1.The user can call this function to get the watch HardwareID code. 
        2.If the user needs this function, the user must connect the watch before sending this command.
        
    @param     : void
 
    @return  : String --- the watch's HardwareID
    ********************************************************************/
         
          public static String  gethardwareID(){return  GPSdata.HardwareID;}
          
  
   /*********************************************************************************
    @function  : getAGPSExp
    @brief       : 
        1.If the user needs this function, the user needs to connect the watch before calling this function.
        2.Returns the expiry date of the AGPS EPO file.
        
    @param     : void
 
    @return  : String --- AGPS file expiry date
*********************************************************************************/
                 
   
 	public static String getAGPSExp(){return  GPSdata.AGPSExpDate;}
        
        
       
        /*********************************************************************************
        @function  : getLanguage
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.return current language type  number to user. 
            
        @param     : void

        @return  : language ID
     ********************************************************************/
     
     	public static int getLanguage(){return GPSdata.watchConfiguration.getLanguage();}

  
    /********************************************************************
    @function  : GetSDKVersion
    @brief       : 
        1.The user can call this function to get the SDK version. 
        
    @param     : void
 
    @return  : String GetSDKVersion --- user can get SDK version.
    ********************************************************************/
          
	public static String GetSDKVersion(){return  GPSdata.SDKversion;}
        
        
        /********************************************************************
    @function  : setFWexpath
    @brief       : 
        1.Power user can call this function to set the firmware file address.
        
    @param     : String path --- firmware file location.
 
    @return  : void.         
    ********************************************************************/

        public static void setFWexpath(String path){GPSdata.FWEXpath = path;}
        
        /********************************************************************
    @function  : setBLEexpath
    @brief       : 
        1.Power user can call this function to set the BLE file address.
        
    @param     : String path   ---   BLE file location.
 
    @return  : void.         
    ********************************************************************/

        public static void setBLEexpath(String path){GPSdata.BLEpath = path;}
    
            
        /********************************************************************
    @function  : setDBexpath
    @brief       : 
        1.Power user can call this function to set the Database file address.
        
    @param     : String path   ---  Database file location.
 
    @return  : void.         
    ********************************************************************/


        public static void setDBexpath(String path){GPSdata.DBEXpath = path;}
        
     
 /********************************************************************
 @function  : setAGPSexpath
 @brief       : 
     1.Power user can call this function to set the AGPS file address.
     
 @param     : String path   ---  AGPS file location.
 
 @return  : void.
 ********************************************************************/
        public static void setAGPSexpath(String path){GPSdata.AGPSEXpath = path;}
        
        
        /********************************************************************
    @function  : getusersetting
    @brief       : 
        1.User can use this fucntion to get the user's watch setting.
        
    @param     : int choice   ---  get the user's setting type ID
           (
            0 = male / female
            1 = 24hr / 12hr time format
            2 = birthday  
            3 = metric / imperial
            4 = alert tone / mute
            5 = timezone
            6 = weight  
            7 = Day Light Time use
            8 = DD/MM date format use
            9 = Display Inverted / Normal
          )
 
    @return  : String getusersetting   ---  the selected setting as text, "Error Selection" for an unknown ID.
    ********************************************************************/
     @SuppressWarnings("null")
     public static String  getusersetting(int choice){
          String data="";
          double kilograms;
        switch(choice){
            case 0 :
                data = (GPSdata.watchConfiguration.isMale()) ? "Male" : "Female"; // Male/femmale
                break;
            case 1 :
                data = (GPSdata.watchConfiguration.is24Hr()) ? "24HR setting" : "12HR setting"; // 24/12 hr
                break;
            case 2 :    //get birthday
                // Year byte + 1900, so a stored 115 prints as 2015. Month and day print as stored,
                // zero-padded to two digits.
                data =  String.format("%04d/%02d/%02d",
                GPSdata.watchConfiguration.getBirthdayYear() + 1900,
                GPSdata.watchConfiguration.getBirthdayMonth(),
                GPSdata.watchConfiguration.getBirthdayDay());
               break;
            case 3 :
                // Any value other than 0 reads as Imperial.
                data = (GPSdata.watchConfiguration.isMetric() == 0)? "Metric" : "Imperial"; // metric/imperial
                 break;
            case 4 :
              data = (GPSdata.watchConfiguration.isTone()) ? "Have Tone" : "Mute"; // tone/mute
                break;
            case 5 : 
                data = String.valueOf(GPSdata.watchConfiguration.getTimezone());  // timezone Data
                break;
            case 6 :
                // get weight
                if (!GPSdata.watchConfiguration.weightUnit())  // check lb to kg
                    {
                     // weight is an int in tenths, so /10 truncates before the double conversion.
                     // For example, 1345 becomes 134, then 134 / 2.20462262 = 60.78, printed as
                     // 61.
                     double pounds = GPSdata.watchConfiguration.weight/10;
                     kilograms = (pounds/GPSdata.watchConfiguration.WEIGHT_POUND_PER_KG);
                     data = String.valueOf((int) Math.round(kilograms));
                    } 
                else
                    {data = String.valueOf(Math.round(GPSdata.watchConfiguration.weight/10));}//get weight
               break;
            case 7 :
              data = (GPSdata.watchConfiguration.isDST()) ? "True" : "False";
              break;
            case 8 : 
               data = (GPSdata.watchConfiguration.isDDMM()) ? "DDMM" : "MMDD";
               break;
            case 9 :
               data = (GPSdata.watchConfiguration.isConInv()) ? "Inverted" : "Normal";
               break;
            default:
                 data = "Error Selection" ;
               break;
             }
                 
          return data ;
        }
        
            /********************************************************************
            @function  : getmetric
            @brief       : 
                1.User can use this fucntion to get the user's watch setting.

            @param     : void
 
            @return  : 0 = Metric type , 1 = Imperial type
         
         ********************************************************************/

        public static int getmetric(){return GPSdata.watchConfiguration.isMetric();}
        
        /********************************************************************
    @function  : setmetric
    @brief       : 
        1.User can use this fucntion to set the user's watch setting.
        
    @param     : int mode  ---  
                0 = Metric type
                1 = Imperial type
 
    @return  : void
        
    ********************************************************************/

        public static void setmetric(int mode){
            
        GPSdata.watchConfiguration.setMetric(mode);
            
    }
        
        
        /********************************************************************
    @function  : setprofilesetting
    @brief       : 
        1.If the user needs this function, the user needs to connect the watch before calling this function.
        2.User can use this fucntion to change the user's watch setting.
        
    @param     : int choice   // setting type ID
 
            0 = 24hr time format use 
            1 = male
            2 = weight unit (true = KG, false = LB)
            3 = alert tone
            4 = Day Light Time
            5 = DD/MM date format 
            6 = Display Inverted
         Boolean select  --- true = set the choice type select to enable 
                                    False = set the choice type as disable          
    @return  : void
            // please use the function getusersetting to check whether the settings was changed

    ********************************************************************/
        
            public static void  setprofilesetting(int choice, boolean select) {
       
      // These IDs differ from getusersetting (0 is 24hr here, male there). An unknown ID changes
      // nothing and reports nothing.
      switch(choice){
          
          case 0 :
                // 24/12 hr
                GPSdata.watchConfiguration.set24Hr(select);
                break;
            case 1 :
                GPSdata.watchConfiguration.setMale(select);
                break;
            case 2 :
                // Switching the unit does not convert the stored weight. A stored 1220 entered as
                // kg, then read with LB, reports 122 / 2.20462262 = 55. Call setuserweight again
                // after changing the unit.
                GPSdata.watchConfiguration.weightUnit(select); // true = KG, false = LB
                break;
                
            case 3 :
                GPSdata.watchConfiguration.setTone(select);
               break;
               
            case 4 :
                GPSdata.watchConfiguration.setDST(select);
                break;
                
            case 5 : 
                GPSdata.watchConfiguration.setDDMM(select);  // 1 = dd/mm, 0 = mm/dd
                break;
            
            case 6 :
                
                GPSdata.watchConfiguration.setConInv(select); // 0 Normal , 1 reverse 
               break;
               
            default :
               break;
      }
        
            
    }
            
            
        /********************************************************************
        @function  : setbirthday
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.User can use this fucntion to change the user's birthday setting.

        @param     : int year  --- birthday year ( ex: 2015 )
                     int month --- birthday month   
                     int day    ---birthday day
     
        @return  : void
     

        ********************************************************************/

    public static void setbirthday(int year, int month, int day){
    // Stored as year - 1900 in a signed byte, so 2015 gives 115. Only years 1772 to 2027 read back
    // unchanged through getusersetting. Month and day are not checked.
    GPSdata.watchConfiguration.setBirthday((byte)(year - 1900), (byte)month, (byte)day);
            
      }
    

        /********************************************************************
        @function  : setTimeZone
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.User can use this fucntion to change the user's timezone setting.

        @param     :  timezone => watch timezone ID

        @return  : void


        ********************************************************************/
        
    public static void setTimeZone(int timezone){
        // No range check; the value is kept as given until the next SetSetting.
        GPSdata.watchConfiguration.setTimezone(timezone);
    }
    
    
    /********************************************************************
        @function  : setLanguage
        @brief       : 
            1.User can use this fucntion to change the user's language setting.
            2.If the user needs this function, the user needs to connect the watch before calling this function.

        @param     :  language ID

        @return  : void
    

    ********************************************************************/
        public static void setLanguage(int lang){GPSdata.watchConfiguration.setLanguage(lang);}
    
        
        
        /********************************************************************
    @function  : setworkoutdir
    @brief       : 
        1.If the user needs this function, the user needs to connect the watch before calling this function.
        2.Power user can set the working folder name.
        3.Power user can get it back via getworkoutdir API.
        
    @param     : String directory   -- working folder name
 
    @return  : void
           
         
    ********************************************************************/
    public static void setworkoutdir(String directory){
        GPSdata.TKLfileaddress = directory;
        
    }
        
        
        /********************************************************************
        @function  : getworkoutdir
        @brief       : 
            1.Power user can use this function to get the working folder name.

        @param     : void
 
        @return  : String getworkoutdir --- working folder name.
        ********************************************************************/
        public static String getworkoutdir(){return GPSdata.TKLfileaddress;
            
        }
        
        /********************************************************************
        @function  :  setuserweight    
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.This function will set user's weight to the watch.
            3.If the weight unit is LB, the value is converted from Kg to LB.


        @param     :  int weight  unit : Kg ; ex. 59

        @return  : void
           
        ********************************************************************/
    public static void setuserweight(int weight ){
        if (!GPSdata.watchConfiguration.weightUnit()){
          // Set the unit before this call, since it decides the scaling. In LB mode, 59 kg *
          // 2.20462262 * 10 = 1300.7, which the cast truncates to 1300. In KG mode, 59 gives 590.
          GPSdata.watchConfiguration.setWeight ((int) (weight*GPSdata.watchConfiguration.WEIGHT_POUND_PER_KG*10));
        } else {GPSdata.watchConfiguration.setWeight(weight*10);}
     }
        
        
        
        /********************************************************************
        @function  : GetAllWorkout
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.Starts reading all workouts data from the watch in the background.
 
        @return  : void
           
        ********************************************************************/
        public static void GetAllWorkout(){
        // execute() returns immediately and the workouts arrive in the background. Nothing here
        // stops a second call from starting another worker while one is still running.
        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.SESSIONS);
        worker.execute();
    }

        
        
           /********************************************************************
        @function  : GetWorkoutSummary
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.Starts a fast read of the watch workouts in the background.

        @return  : void
           
        ********************************************************************/
        
        
        public static void GetWorkoutSummary(){
        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.FAST_READ);
        worker.execute();
    }

        
        
          /********************************************************************
        @function  : GetSetting
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.Starts reading the watch settings in the background.

        @return  : void
           
        ********************************************************************/
        public static void GetSetting(){
        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.READ_SETTINGS);
        worker.execute();
    }
    
     
        /********************************************************************
        @function  : SetSetting 
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function. 
            2.Before calling this command the user should check that all the data has been fill correctly and then call this command.
            3.After Calling this command the watch settings will be overwritten on the watch.

        @return  : void
           
        ********************************************************************/
        public static void SetSetting(){
        // Finish all setter calls before this one; the worker runs in the background on the shared
        // watchConfiguration.
        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.WRITE_SETTINGS);
        worker.execute();
    }
    
          /********************************************************************
        @function  : GetSelectedWorkout
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.Starts reading the selected workout from the watch in the background.

        @return  : void
           
        ********************************************************************/
        public static void GetSelectedWorkout(){
        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.SELECTED_READ);
        worker.execute();
    }
    
        
     /********************************************************************
        @function  :AGPSDataUpdate
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function. 
             Sets the FTP server information and starts the AGPS update.

        @param     : int time -- ftp day time slot
                     String  host --- host name
                     String  user --- user name
                     String  password --- ftp password

        @return  : String --- GPSdata.expiredAGPS
           
        ********************************************************************/
    public static String AGPSDataUpdate(int time,String host, String user, String password ){

        // Host, user and password are shared with FirmwareUpdate, CheckFirmwareUpdate and
        // DownloadFirmwareUpdate, so the last call's values win. They are set before the worker is
        // created so that it sees them.
        GPSdata.FTP_LATITUDE_HOST = host;
        GPSdata.FTP_LATITUDE_USER = user;
        GPSdata.FTP_LATITUDE_PASSWORD = password;
        GPSdata.ftpagpstime = time ;

WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.UPDATE_AGPS);
   worker.execute();
         // Read right after execute() returns, so this can still be the value from before the
         // update just started.
         return GPSdata.expiredAGPS;
    }
    
  /********************************************************************
@function  : AGPSDataUpdate_Ex
@brief       : 
    1. after setting the location via the set function, call this function
        to do the AGPS update

@param     : void

@return  : void

********************************************************************/  
    
    public static void AGPSDataUpdate_Ex() { 
    WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.UPDATE_AGPS_EX);
        worker.execute();
    }
    
 /********************************************************************
@function  : FirmwareUpdate
@brief       : 
   1. If the user needs this function, the user needs to connect the watch before calling this function.
                   Sets the FTP server information and starts the firmware update.

@param     : int  time   -- download time
             String  host --  download host FTP address
             String  user -- FTP User name
             String  password -- FTP password

@return  : void

********************************************************************/

    public static void FirmwareUpdate(int time,String host, String user, String password ){
        GPSdata.FTP_LATITUDE_HOST = host;
        GPSdata.FTP_LATITUDE_USER = user;
        GPSdata.FTP_LATITUDE_PASSWORD = password;
        // ftpfwtime is shared with CheckFirmwareUpdate, so the last call's value wins.
        GPSdata.ftpfwtime = time ;

        
        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.UPDATE_FIRMWARE);
        worker.execute();       
}

    /********************************************************************
@function  : CheckFirmwareUpdate
@brief       : 
   1. If the user needs this function, the user needs to connect the watch before calling this function.
      Sets the FTP server information and starts the firmware update check.
@param     : int  time   -- download time
             String  host --  download host FTP address
             String  user -- FTP User name
             String  password -- FTP password

@return  : void


********************************************************************/

    public static void CheckFirmwareUpdate(int time,String host, String user, String password ){
        GPSdata.FTP_LATITUDE_HOST = host;
        GPSdata.FTP_LATITUDE_USER = user;
        GPSdata.FTP_LATITUDE_PASSWORD = password;
        GPSdata.ftpfwtime = time ;

        
        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.CHECK_FIRMWARE_UPDATE);
        worker.execute();       
}
    
    /**
     * Unlike the other FTP calls, this runs on the caller's thread and blocks until
     * FtpFirmwareVersionCheck.download returns.
     */
    public static boolean DownloadFirmwareUpdate(int time,String host, String user, String password ){
        GPSdata.FTP_LATITUDE_HOST = host;
        GPSdata.FTP_LATITUDE_USER = user;
        GPSdata.FTP_LATITUDE_PASSWORD = password;

        return FtpFirmwareVersionCheck.download ();
              
}

    
 /********************************************************************
@function  : FirmwareUpdate_Ex
@brief       : 
1. After setting the DBPath and FWPath, call this function to do the 
        Firmware update.

@param     : void
 
@return  : void

********************************************************************/  
  public static void FirmwareUpdate_Ex(){
      
   WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.UPDATE_FIRMWARE_EX);
        worker.execute();
   }
 
 /********************************************************************
@function  : FirmwareUpdateTempLocation
@brief       : 
 1. Sets the DB and FW paths to files under "java.io.tmpdir"
 2. then starts the firmware update

@param     : void

@return  : void

********************************************************************/
      public static void FirmwareUpdateTempLocation(){
          // Replaces any paths set earlier through setDBexpath and setFWexpath. Both are set
          // before FirmwareUpdate_Ex starts the worker.
          setDBexpath(System.getProperty("java.io.tmpdir") + "/Database.bin");
          setFWexpath(System.getProperty("java.io.tmpdir") + "/FW.bin");
          FirmwareUpdate_Ex();
      }
   
 
/********************************************************************
@function  : BLEUpdate_Ex
@brief       : 
1. After setting the BLE path, call this function to do the Bluetooth update.

@param     : void

@return  : void
********************************************************************/ 
      
   public static void BLEUpdate_Ex(){
      
   WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.UPDATE_BLE_EX);
        worker.execute();
   }
      
   
/********************************************************************
@function  : ClearWorkout
@brief       : 
1. If the user needs this function, the user needs to connect the watch before calling this function. this command will
    delete all workout data on the watch 
2. The user needs to ensure that the user has successfully transferred all the workout data before 
    calling this command.

@param     : void

@return  : void

********************************************************************/
        public static void ClearWorkout(){
        // Deletes all workouts on the watch in the background, with no confirmation here, so
        // transfer the data first.
        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.DELETE_WK);
        worker.execute();
}
    
        /********************************************************************
@function  : SetDateTime
@brief       : 
1. If the user needs this function, the user needs to connect the watch before calling this function. 
    Starts updating the watch date/time.

@param     : void
 
@return  : void

********************************************************************/
    public static void SetDateTime(){
        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.UPDATE_TIME);
        worker.execute();
}
   /********************************************************************
@function  : SetFTPFWLocat
@brief       : 
1.Sets the firmware folder location (GPSdata.FWaddress).

@param     : String Location
 
@return  : void

********************************************************************/        
public static void SetFTPFWLocat(String Location){
    GPSdata.FWaddress = Location;
}   
     
 /********************************************************************
@function  : SetFTPAGPSLocat
@brief       : 
 1. Sets the AGPS date/time and EPO file names used on the FTP server.
 
@param     : String Date, String EPO
 
@return  : void

********************************************************************/
        
    public static void SetFTPAGPSLocat(String Date, String EPO){
        // Only stored here; a later AGPS update reads them.
        GPSdata.FTP_LATITUDE_DATETIME = Date;
        GPSdata.FTP_LATITUDE_AGPS_FILE = EPO;
        
        
    }
    
    /********************************************************************
        @function  : getSelectedWorkoutSaveInGPSdata
        @brief       : 
            1.If the user needs this function, the user needs to connect the watch before calling this function.
            2.Starts reading the selected workout from the watch and keeps the data in GPSdata.

        @return  : void


        ********************************************************************/
        
    public static void getSelectedWorkoutSaveInGPSdata(){
          WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.READ_SELECTED_SAVE_IN_GPSDATA);
        worker.execute();
    }
        
        
        /********************************************************************
@function  : getAllWorkoutSaveInGPSdata
@brief       : 
1. If the user needs this function, the user needs to connect the watch before calling this function.
2. Starts reading all workouts from the watch and keeps the data in GPSdata.

@param     : void
 
@return  : void

********************************************************************/
        public static void getAllWorkoutSaveInGPSdata(){

        WatchConnectionSwingWorker worker = new WatchConnectionSwingWorker(WatchConnectionSwingWorker.TransferType.READ_ALL_SAVE_IN_GPSDATA);
        worker.execute();

    }
}
