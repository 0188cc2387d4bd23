/*
 * Decodes one session read from the watch into a RawData object and appends it to GPSdata.rawData.
 * summaryArray holds little-endian start date and time, duration, distance, top speed, type bytes,
 * point and wave counts, and 12-byte wave records from offset 36. pointArray starts with one
 * absolute point, followed by tagged records for absolute points, no-fix runs, a stop marker, or
 * one-byte latitude and longitude deltas. The shared Calendar startTime is reset from the summary
 * and moves forward one second per point, which gives each record its time stamp.
 */
package com.gardenia.gpsmastersdk.tklcontrol;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.data.RawData;
import com.gardenia.gpsmastersdk.data.RawDataRecord;
import com.gardenia.gpsmastersdk.data.RawHWaveRecord;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ObjectCreator{     //create waveobject 
    SimpleDateFormat sdfPath = new SimpleDateFormat(File.separatorChar+"yyyy"+File.separatorChar+"MM"+File.separatorChar);
    SimpleDateFormat sdfFile = new SimpleDateFormat("yyyyMMddHHmmss'.txt'");
    Calendar startTime = Calendar.getInstance();

    public void CreateFile(byte[]watchVersion, byte[] summaryArray,byte[] pointArray) throws IOException {
    int latitude;
    int longitude;   
        //add new record with info in sumarray		
        //surfdata
        startTime.set(2000+(byte)(summaryArray[9]&0xFF), (byte)((summaryArray[8]&0xFF)-1), (byte)(summaryArray[7]&0xFF), (byte)(summaryArray[6]&0xFF), (byte)(summaryArray[5]&0xFF), (byte)(summaryArray[4]&0xFF));       	   
		
        RawData OneSurfData  = new RawData();
	SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
        OneSurfData.setLocalId(sdf2.format(startTime.getTime()));
        
        
        // User setting 5 is parsed as the UTC offset; a non-numeric value throws
        // NumberFormatException out of this method.
        OneSurfData.setUtcOffset(Integer.valueOf(MKT16040Func.getusersetting(5)));
        int i;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        OneSurfData.setDate(sdf.format(startTime.getTime()));
        sdf = new SimpleDateFormat("HH:mm:ss");		
        OneSurfData.setStartTime(sdf.format(startTime.getTime()));        

        // Bytes 16 to 19 form a little-endian count divided by 10000; for example 123456 gives
        // "12.3456km".
        OneSurfData.setDistance((double)(((summaryArray[19]&0xFF)<<24)+((summaryArray[18]&0xFF)<<16) + ((summaryArray[17]&0xFF)<<8)+(summaryArray[16]&0xFF))/10000+"km");

        int calculatedTPNumber = ((summaryArray[25]&0xFF)<<8)+(summaryArray[24]&0xFF);

        // Only the hour, minute and second from bytes 12, 11 and 10 matter, because the duration
        // is formatted with the HH:mm:ss pattern.
        startTime.set(0, 0, 0, (byte)(summaryArray[12]&0xFF), (byte)(summaryArray[11]&0xFF),(byte)(summaryArray[10]&0xFF));			
        OneSurfData.setDuration(sdf.format(startTime.getTime()));

        // Bytes 20 and 21 in tenths; for example 253 gives "25.3km/h".
        OneSurfData.setTopSpeed((double)(((summaryArray[21]&0xFF)<<8)+(summaryArray[20]&0xFF))/10+"km/h");


        int noOfWave=((summaryArray[23]&0xFF)<<8)+(summaryArray[22]&0xFF);
        OneSurfData.setNumberOfWave(noOfWave);
        // Packs bytes 13, 14 and 15 into one 24-bit value, with byte 15 highest, and also stores
        // each byte on its own.
        long type = ((long)(summaryArray[15]&0xFF)<<16)|((long)(summaryArray[14]&0xFF)<<8)|((long)(summaryArray[13]&0xFF));
        OneSurfData.setType(type);
        OneSurfData.setType1(summaryArray[13]);
        OneSurfData.setType2(summaryArray[14]);
        OneSurfData.setType3(summaryArray[15]);
        //wavedata, 12 bytes per wave starting at offset 36
        for(i=0;i<noOfWave;i++)
        {
            // Each wave uses a 16-bit start, a 16-bit end, a 32-bit distance in tenths and a
            // 16-bit speed in tenths; summaryArray must hold 36+12*noOfWave bytes, or this throws
            // ArrayIndexOutOfBoundsException.
            int start = ((summaryArray[36+i*12]&0xFF))+((summaryArray[37+i*12]&0xFF)<<8);
            int end = ((summaryArray[38+i*12]&0xFF))+((summaryArray[39+i*12]&0xFF)<<8);
            double distance = (double)(((summaryArray[40+i*12]&0xFF))+((summaryArray[41+i*12]&0xFF)<<8)+((summaryArray[42+i*12]&0xFF)<<16)+((summaryArray[43+i*12]&0xFF)<<24))/10;
            double speed = (double)(((summaryArray[44+i*12]&0xFF))+((summaryArray[45+i*12]&0xFF)<<8))/10;						
            RawHWaveRecord whtp = new RawHWaveRecord(i+1,start,end,distance,speed);
            OneSurfData.addWaveHappenData(whtp);
        }

        //rawdata	
        startTime.set(2000+(byte)(summaryArray[9]&0xFF), (byte)((summaryArray[8]&0xFF)-1), (byte)(summaryArray[7]&0xFF), (byte)(summaryArray[6]&0xFF), (byte)(summaryArray[5]&0xFF), (byte)(summaryArray[4]&0xFF));       
        //read byte array		    
        latitude = ((pointArray[3]&0xFF)<<24)+((pointArray[2]&0xFF)<<16)+((pointArray[1]&0xFF)<<8)+(pointArray[0]&0xFF);
        // Coordinates are integers in units of 1e-7 degree; for example 225000000 is formatted as
        // 22.5000000.
        longitude = ((pointArray[7]&0xFF)<<24)+((pointArray[6]&0xFF)<<16)+((pointArray[5]&0xFF)<<8)+(pointArray[4]&0xFF);
        //point0
        RawDataRecord Record = new RawDataRecord(1,sdf.format(startTime.getTime()),new DecimalFormat("#.0000000").format(longitude*0.0000001),new DecimalFormat("#.0000000").format(latitude*0.0000001));            
        OneSurfData.addRawDataRecord(Record); 		    

        // The total point count from bytes 24 and 25; decoding stops once logcounter equals it,
        // and records are numbered from 1 with the first point as record 1.
        int totalinwatch=((summaryArray[25]&0xFF)<<8)+(summaryArray[24]&0xFF); 		    
        int position = 0, nextPoint; 
        //point1
        int logcounter =1;
        // bytes 0-7 hold the first point, encoded records follow; a record cut by the end of the data ends the loop
        while(8+position<pointArray.length && totalinwatch!=logcounter)
        {  
            switch(pointArray[8+position]&0xFF) { 

                // Absolute point: tag byte, then a 4-byte latitude and a 4-byte longitude, 9 bytes
                // in all.
                case 0x80:
                //absolute point
                    if(8+position+8>=pointArray.length) { position = pointArray.length; break; }
                    latitude = ((pointArray[8+position+4]&0xFF)<<24)+((pointArray[8+position+3]&0xFF)<<16)+((pointArray[8+position+2]&0xFF)<<8)+(pointArray[8+position+1]&0xFF);
                    longitude = ((pointArray[8+position+8]&0xFF)<<24)+((pointArray[8+position+7]&0xFF)<<16)+((pointArray[8+position+6]&0xFF)<<8)+(pointArray[8+position+5]&0xFF);
                    startTime.add(startTime.SECOND, 1);   
                    Record = new RawDataRecord(logcounter+1,sdf.format(startTime.getTime()),new DecimalFormat("#.0000000").format(longitude*0.0000001),new DecimalFormat("#.0000000").format(latitude*0.0000001));            
                    OneSurfData.addRawDataRecord(Record); 		    
                    position+=9;
                    logcounter++;
                    break;

                // A 16-bit count follows the tag; that many records are added, one second apart,
                // with "200" in place of coordinates, and a count of 0 adds none.
                case 0x81:
                //run of seconds without a fix
                    if(8+position+2>=pointArray.length) { position = pointArray.length; break; }
                    nextPoint = ((pointArray[8+position+2]&0xFF)<<8) + (pointArray[8+position+1]&0xFF);
                    for(i=0;i<nextPoint;i++)
                    {                        
                        startTime.add(startTime.SECOND, 1);   
                        Record = new RawDataRecord(logcounter+1,sdf.format(startTime.getTime()),"200","200");            
                        OneSurfData.addRawDataRecord(Record); 
                        logcounter++;
                    }
                    position +=3;
                    break;

                case 0x82:
                //stop
                    position = pointArray.length;
                    break;

                // Any other byte is a signed latitude delta followed by a signed longitude delta.
                // Tags 0x80 to 0x82 read as -128 to -126, so those deltas cannot occur.
                default:
                //delta from the previous point
                    if(8+position+1>=pointArray.length) { position = pointArray.length; break; }
                    // Deltas are multiplied by 10; for example a byte of -3 moves the coordinate
                    // by -30 units, -0.000003 degree.
                    latitude +=(pointArray[8+position]*10);  
                    longitude +=(pointArray[8+position+1]*10);						
                    startTime.add(startTime.SECOND, 1);   
                    Record = new RawDataRecord(logcounter+1,sdf.format(startTime.getTime()),(new DecimalFormat("#.0000000").format(longitude*0.0000001)),new DecimalFormat("#.0000000").format(latitude*0.0000001));            
                    OneSurfData.addRawDataRecord(Record); 
                    position += 2;	
                    logcounter++;
                    break;
            } 
        }
        // The decoded session is appended to the shared GPSdata list; nothing is written to a file
        // here.
        GPSdata.rawData.add(OneSurfData); 
    } 
}
