/*
 * Turns one session downloaded from a device into a tab-separated text file, named after the
 * session start time and placed in GPSdata.TKLfileaddress. When GPSdata.device_is_logger is set,
 * it also writes an "xyz_" file of sample triples. The start time comes from bytes 4 to 9 of the
 * summary array, and isFileExists and getFileName compute the same name CreateFile writes, so a
 * caller can check or report it first. All three methods share one Calendar, startTime, and each
 * resets it from the summary before use. CreateFile writes the session summary and wave list, then
 * decodes the point array in one of two layouts chosen by the logger flag.
 */
package com.gardenia.gpsmastersdk.tklcontrol;

import com.gardenia.gpsmastersdk.data.GPSdata;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TKLCreator {
	
	/**
	 * Builds a pattern of separator, four-digit year, separator, two-digit month, separator.
	 */
	SimpleDateFormat sdfPath;
	/**
	 * The quoted ".txt" is printed as-is, so a start of 2024-03-05 10:15:30 gives
	 * "20240305101530.txt".
	 */
	SimpleDateFormat sdfFile;
	
	/**
	 * Shared by every method and reused inside CreateFile for the duration and then for per-point
	 * timestamps, so it is reset from the summary before each use.
	 */
	Calendar startTime;
	
	public TKLCreator(){
		sdfPath=new SimpleDateFormat(File.separatorChar + "yyyy"+File.separatorChar+"MM"+File.separatorChar);
		sdfFile=new SimpleDateFormat("yyyyMMddHHmmss'.txt'");
		startTime=Calendar.getInstance();
		
	}

	public boolean isFileExists(byte[] summaryArray){
		boolean flag=false;
		// Summary bytes 9 down to 4 hold year minus 2000, month counted from 1, day, hour, minute
		// and second; bytes 24,3,5,10,15,30 become 2024-03-05 10:15:30, the month lowered by one
		// because Calendar months start at 0.
		startTime.set(2000+(byte)(summaryArray[9]&0xFF),(byte)((summaryArray[8]&0xFF)-1),(byte)(summaryArray[7]&0xFF),(byte)(summaryArray[6]&0xFF),(byte)(summaryArray[5]&0xFF),(byte)(summaryArray[4]&0xFF));
		File filetest = new File(GPSdata.TKLfileaddress+File.separatorChar+sdfFile.format(startTime.getTime()));
		if (filetest.exists()){
			flag=true;
		}
		return flag;
	}
	
	public String getFileName(byte[] summaryArray){
		// Same decoding as isFileExists, so both give the name CreateFile would write.
		startTime.set(2000+(byte)(summaryArray[9]&0xFF),(byte)((summaryArray[8]&0xFF)-1),(byte)(summaryArray[7]&0xFF),(byte)(summaryArray[6]&0xFF),(byte)(summaryArray[5]&0xFF),(byte)(summaryArray[4]&0xFF));
		return sdfFile.format(startTime.getTime());
	}
	
	public void CreateFile(byte[] watchVersion, byte[] summaryArray, byte[] pointArray) throws IOException{

		PrintWriter fos;
		
		startTime.set(2000+(byte)(summaryArray[9]&0xFF),(byte)((summaryArray[8]&0xFF)-1),(byte)(summaryArray[7]&0xFF),(byte)(summaryArray[6]&0xFF),(byte)(summaryArray[5]&0xFF),(byte)(summaryArray[4]&0xFF));
		
		/*check to see whether the file exists*/
		File filecrete = new File(GPSdata.TKLfileaddress+File.separatorChar+sdfFile.format(startTime.getTime()));
		// An existing file is left untouched and nothing is written, so a session already exported
		// is not exported again.
		if (filecrete.exists()) return;
		
		/*creating all needed streams to input data*/
		FileWriter outFile = new FileWriter(GPSdata.TKLfileaddress+File.separatorChar+sdfFile.format(startTime.getTime()));
		fos = new PrintWriter(outFile);

		FileWriter xyzoutFile;
		// Stays null unless the device is a logger; every later use sits inside a logger-only
		// branch.
		PrintWriter xyzfos = null;
		if (GPSdata.device_is_logger) {
			xyzoutFile = new FileWriter(GPSdata.TKLfileaddress+File.separatorChar+"xyz_"+sdfFile.format(startTime.getTime()));
			xyzfos = new PrintWriter(xyzoutFile);
		}
		
		//parsing the data to readable format 
		//Date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		fos.println("Date: "+sdf.format(startTime.getTime()));
		//Time
		sdf = new SimpleDateFormat("HH:mm:ss");
		fos.println("Time: "+sdf.format(startTime.getTime()));
		byte[] header = new byte[256];

		//Version Operator
		String headerString = GPSdata.TDEHeader;
		System.arraycopy(headerString.getBytes(), 0, header, 0, headerString.length());
		header[48] = (byte)0x90;
		header[52] = (byte)0x80;
		
		//Version + SKU
		System.arraycopy(watchVersion, 3, header, 56, watchVersion.length-3);
		
		//lap
		int noOfTP = (((summaryArray[25]&0xFF)<<8) + (summaryArray[24]&0xFF));
		// Bytes 22-23 of the summary are the wave count, little-endian like the other multi-byte
		// summary fields.
		int noOfWave = (((summaryArray[23]&0xFF)<<8)+ (summaryArray[22]&0xFF));
		int blockSizeForLap = noOfWave * 16;
		header[192] = summaryArray[24];
		header[193] = summaryArray[25];
		
		//Summary
		System.arraycopy(summaryArray, 0, header, 13*16, 48);
		
		//Trackpoint
		int lastposition = 0;
		// Finds the index of the first 0x82 byte, the tag that ends the compact track layout, and
		// stores it big-endian in the last two header bytes; it stays 0 if none is found.
		for (int i = 0; i < pointArray.length; i += 1) {
			if ((pointArray[i]&0xFF) == 130) {
				lastposition = i;
				break;
			}
		}
		header[254] = (byte)((lastposition>>8)&0xFF);
		header[255] = (byte)(lastposition&0xFF);
		
		// The first 25 bytes describe point one: two little-endian coordinate pairs in 1e-7 degree
		// units, a satellite byte, HDOP in tenths, speed, distance and average speed, then the
		// count of sample triples that follow.
		int latitude = ((pointArray[3]&0xFF)<<24) + ((pointArray[2]&0xFF)<<16) + ((pointArray[1]&0xFF)<<8)+ ((pointArray[0]&0xFF));
		int longitude = ((pointArray[7]&0xFF)<<24) + ((pointArray[6]&0xFF)<<16) + ((pointArray[5]&0xFF)<<8)+ ((pointArray[4]&0xFF));
		int latitude1 = ((pointArray[11]&0xFF)<<24) + ((pointArray[10]&0xFF)<<16) + ((pointArray[9]&0xFF)<<8)+ ((pointArray[8]&0xFF));
		int longitude1 = ((pointArray[15]&0xFF)<<24) + ((pointArray[14]&0xFF)<<16) + ((pointArray[13]&0xFF)<<8)+ ((pointArray[12]&0xFF));
		byte sat = pointArray[16];
		int hdop = pointArray[17]&0xFF;
		int speed = ((pointArray[19]&0xFF)<<8)+ ((pointArray[18]&0xFF));
		int distance = ((pointArray[21]&0xFF)<<8)+ ((pointArray[20]&0xFF));
		int average_speed = ((pointArray[23]&0xFF)<<8)+ ((pointArray[22]&0xFF));
		int sample = pointArray[24]&0xFF;
		
		int timer = 1;
		int total_time = 1;
		
		int offset = 0;
		
		int calculatedTPNumber = ((summaryArray[25]&0xFF)<<8)+ (summaryArray[24]&0xFF);
		
		//Export Session Summary
		//session duration
		startTime.set(0, 0, 0, (byte)(summaryArray[12]&0xFF), (byte)(summaryArray[11]&0xFF), (byte)(summaryArray[10]&0xFF));
		// startTime now carries only hour, minute and second from bytes 12, 11, 10, and sdf is
		// already "HH:mm:ss", so bytes 1,5,30 print "Duration: 01:05:30".
		fos.println("Duration: "+sdf.format(startTime.getTime()));
		fos.println("Activity Type: "+(summaryArray[13]&0xFF));
		fos.println("Beach Code: "+(((summaryArray[15]&0xFF)<<8)+(summaryArray[14]&0xFF)));
		// The four-byte distance is divided by 10000 and shown as km: 123456 prints "12.3456km".
		fos.println("Distance: "+(((summaryArray[19]&0xFF)<<24)+((summaryArray[18]&0xFF)<<16)+((summaryArray[17]&0xFF)<<8)+(summaryArray[16]&0xFF))/10000.0+"km");
		fos.println("Top Speed: "+(((summaryArray[21]&0xFF)<<8)+(summaryArray[20]&0xFF))/10.0+"km/h");
		fos.println("Average Speed: "+(((summaryArray[27]&0xFF)<<8)+(summaryArray[26]&0xFF))/10.0+"km/h");
		fos.println("Paddles: "+(((summaryArray[30]&0xFF)<<16)+((summaryArray[29]&0xFF)<<8)+(summaryArray[28]&0xFF)));
		fos.println("Paddle Distance: "+(((summaryArray[33]&0xFF)<<16)+((summaryArray[32]&0xFF)<<8)+(summaryArray[31]&0xFF))/10000.0+"km");
		fos.println(" ");
		fos.println("Waves: "+noOfWave);
		// Each wave is a 12-byte record from summary offset 36: start and end wave (2 bytes each),
		// surf distance in tenths of a metre (4 bytes), surf speed in tenths of km/h (2 bytes);
		// the loop stops early if a record's tenth byte falls outside the array.
		for(int i=0;i<noOfWave&&36+12*i+9<summaryArray.length;i=i+1){
			fos.println("Start Wave: "+(((summaryArray[36+12*i+1] & 0xFF) << 8) + (summaryArray[36+12*i] & 0xFF)) + " End Wave: " + (((summaryArray[36+12*i+3]& 0xFF)<<8)+(summaryArray[36+12*i+2]&0xFF)) +" Surf Distance: "+String.format("%.1f",(((summaryArray[36+12*i+7]&0xFF)<<24)+((summaryArray[36+12*i+6]&0xFF)<<16)+((summaryArray[36+12*i+5]&0xFF)<<8)+(summaryArray[36+12*i+4]&0xFF))/10.0)+"m Surf Speed: "+(((summaryArray[36+12*i+9]&0xFF)<<8)+(summaryArray[36+12*i+8]&0xFF))/10.0+"km/h");
		}
		
		fos.println();
		fos.println();
		// Restores the session start, overwritten by the duration, so point times count on from
		// it.
		startTime.set(2000+(byte)(summaryArray[9]&0xFF),(byte)((summaryArray[8]&0xFF)-1),(byte)(summaryArray[7]&0xFF),(byte)(summaryArray[6]&0xFF),(byte)(summaryArray[5]&0xFF),(byte)(summaryArray[4]&0xFF));

		if (!GPSdata.device_is_logger) {
			fos.println("TrackPoint\tTime\tLongitude\tLatitude");
		} else {
			fos.println("Point\tLon\tLat\tSat\tHdop\tGps\tS.lon\tS.lat\tPaddle\tWave\tSpeed");
		}
		
		//First Track Point
		if (!GPSdata.device_is_logger) {
			fos.println("1"+"\t"+"\t"+sdf.format(startTime.getTime())+"\t"+new DecimalFormat("#.0000000").format(longitude*1e-7)+"\t"+new DecimalFormat("#.0000000").format(latitude*1e-7));
		} else {
			// Logger values follow the header by position: Sat is the low nibble of the satellite
			// byte, Gps its high nibble, and the Paddle, Wave and Speed columns hold distance/10,
			// speed/10 and average speed/100.
			fos.println("1"+"\t"+new DecimalFormat("#.0000000").format(longitude*1e-7)+"\t"+new DecimalFormat("#.0000000").format(latitude*1e-7)+"\t"+(sat&0xf)+"\t"+new DecimalFormat("#.0").format(hdop*1e-1)+"\t"+((sat>>4)&0xf)+"\t"+new DecimalFormat("#.0000000").format(longitude1*1e-7)+"\t"+new DecimalFormat("#.0000000").format(latitude1*1e-7)+"\t"+new DecimalFormat("#.0").format(distance*1e-1)+"\t"+new DecimalFormat("#.0").format(speed*1e-1)+"\t"+new DecimalFormat("#.00").format(average_speed*1e-2));
			
			// offset marks where the second record begins: 25 bytes of point one plus three bytes
			// per sample, unless the count is 255, which adds none; with 4 samples offset becomes
			// 37.
			offset = 25;
			if (sample != 255) {
				int sample_count = 1;
				for (int k = 0; k < sample && 25+3*k+2 < pointArray.length; k++) {
					// Each xyz line gives the running sample number over the session, the record
					// number, the sample number within the record, then the three signed bytes.
					xyzfos.print(total_time+"\t"+timer+"\t"+sample_count+"\t");

					xyzfos.print(pointArray[25+3*k]+"\t"+pointArray[25+3*k+1]+"\t"+pointArray[25+3*k+2]+"\t");
					xyzfos.println();
					sample_count++;
					total_time++;
				}
				offset += (sample*3);
				timer++;
			}
		}

		// The loop ends once logcounter, which already counts point one, reaches the summary's
		// point count, or when the data runs out.
		int totalinwatch = ((summaryArray[25]&0xFF)<<8)+ (summaryArray[24]&0xFF);
		int logcounter = 1;
		//Parsing and Adding the Track Points
		
		for(int i=0;i<pointArray.length&&totalinwatch!=logcounter;){
			if (GPSdata.device_is_logger) {
				// A logger record needs 25 bytes from offset+i; a shorter tail ends the loop.
				if (offset+i+24 >= pointArray.length) break;
				latitude = ((pointArray[offset+i+3]&0xFF)<<24) + ((pointArray[offset+i+2]&0xFF)<<16) + ((pointArray[offset+i+1]&0xFF)<<8)+ ((pointArray[offset+i+0]&0xFF));
				longitude = ((pointArray[offset+i+7]&0xFF)<<24) + ((pointArray[offset+i+6]&0xFF)<<16) + ((pointArray[offset+i+5]&0xFF)<<8)+ ((pointArray[offset+i+4]&0xFF));
				latitude1 = ((pointArray[offset+i+11]&0xFF)<<24) + ((pointArray[offset+i+10]&0xFF)<<16) + ((pointArray[offset+i+9]&0xFF)<<8)+ ((pointArray[offset+i+8]&0xFF));
				longitude1 = ((pointArray[offset+i+15]&0xFF)<<24) + ((pointArray[offset+i+14]&0xFF)<<16) + ((pointArray[offset+i+13]&0xFF)<<8)+ ((pointArray[offset+i+12]&0xFF));
				sat = pointArray[offset+i+16];
				hdop = pointArray[offset+i+17]&0xFF;
				speed = ((pointArray[offset+i+19]&0xFF)<<8)+ ((pointArray[offset+i+18]&0xFF));
				distance = ((pointArray[offset+i+21]&0xFF)<<8)+ ((pointArray[offset+i+20]&0xFF));
				average_speed = ((pointArray[offset+i+23]&0xFF)<<8)+ ((pointArray[offset+i+22]&0xFF));
				
				// The clock still advances per record even though logger lines have no time
				// column.
				startTime.add(Calendar.SECOND, 1);
				fos.println((logcounter+1)+"\t"+new DecimalFormat("#.0000000").format(longitude*1e-7)+"\t"+new DecimalFormat("#.0000000").format(latitude*1e-7)+"\t"+(sat&0xf)+"\t"+new DecimalFormat("#.0").format(hdop*1e-1)+"\t"+((sat>>4)&0xf)+"\t"+new DecimalFormat("#.0000000").format(longitude1*1e-7)+"\t"+new DecimalFormat("#.0000000").format(latitude1*1e-7)+"\t"+new DecimalFormat("#.0").format(distance*1e-1)+"\t"+new DecimalFormat("#.0").format(speed*1e-1)+"\t"+new DecimalFormat("#.00").format(average_speed*1e-2));
				sample = pointArray[offset+i+24]&0xFF;
				int offset1 = 25;
				if (sample != 255) {
					int sample_count = 1;
					for (int k = 0; k < sample && offset+i+25+3*k+2 < pointArray.length; k++) {
						xyzfos.print(total_time+"\t"+timer+"\t"+sample_count+"\t");
						
						xyzfos.print(pointArray[offset+i+25+3*k]+"\t"+pointArray[offset+i+25+3*k+1]+"\t"+pointArray[offset+i+25+3*k+2]+"\t");
						xyzfos.println();
						sample_count++;
						total_time++;
					}
					offset1 += (sample*3);
					timer++;
				}
				// Moves on by this record's length, 25 plus three bytes per sample; with sample 2
				// the next record starts 31 bytes on.
				i += offset1;
				logcounter++;
				continue;
			}

			// In the compact layout the first 8 bytes are point one, so each tag is read at i+8
			// and i counts bytes consumed after that point.
			if (i+8 >= pointArray.length) break;
			switch (pointArray[i+8]&0xFF) {
			
				// 0x80 is a full point: the tag, then little-endian latitude and longitude, nine
				// bytes in all.
				case 0x80:
					if (i+8+8 >= pointArray.length) {
						i = pointArray.length;
						break;
					}
					latitude = ((pointArray[i+8+4]&0xFF)<<24) + ((pointArray[i+8+3]&0xFF)<<16) + ((pointArray[i+8+2]&0xFF)<<8)+ ((pointArray[i+8+1]&0xFF));
					longitude = ((pointArray[i+8+8]&0xFF)<<24) + ((pointArray[i+8+7]&0xFF)<<16) + ((pointArray[i+8+6]&0xFF)<<8)+ ((pointArray[i+8+5]&0xFF));
					startTime.add(Calendar.SECOND, 1);
					fos.println((logcounter+1)+"\t"+"\t"+sdf.format(startTime.getTime())+"\t"+new DecimalFormat("#.0000000").format(longitude*1e-7)+"\t"+new DecimalFormat("#.0000000").format(latitude*1e-7));
					
					i+=9;
					logcounter++;
					break;
					
				// 0x81 is followed by a two-byte count; that many lines are written, each one
				// second later, with 200 in both coordinate columns.
				case 0x81:
					if (i+8+2 >= pointArray.length) {
						i = pointArray.length;
						break;
					}
					int repeat = ((pointArray[i+8+2]&0xFF)<<8)+ ((pointArray[i+8+1]&0xFF));
					for(int j=0;j<repeat;j++){
						startTime.add(Calendar.SECOND, 1);
						fos.println((logcounter+1)+"\t"+"\t"+sdf.format(startTime.getTime())+"\t"+
								200+"\t"+"\t"+200);
						logcounter++;
					}
					i+=3;
					break;
					
				// 0x82 ends the data; setting i to the length stops the loop.
				case 0x82:
					i = pointArray.length;
					break;
					
				default:
					// Any other tag byte is itself a signed latitude step and the next byte a
					// longitude step, each times 10 in 1e-7 degree units: bytes 0x05 and 0xFE add
					// 50 and -20. Step bytes 0x80 to 0x82 are read as tags, so they cannot occur
					// as latitude steps.
					if (i+8+1 >= pointArray.length) {
						i = pointArray.length;
						break;
					}
					//delta-encoded point relative to the previous position
					latitude+=pointArray[i+8]*10;
					longitude+=pointArray[i+8+1]*10;
					startTime.add(Calendar.SECOND, 1);
					fos.println((logcounter+1)+"\t"+"\t"+sdf.format(startTime.getTime())+"\t"+new DecimalFormat("#.0000000").format(longitude*1e-7)+"\t"+new DecimalFormat("#.0000000").format(latitude*1e-7));
					i+=2;
					logcounter++;
			}
		}

		fos.println("End");
		int waveblock = 0;
		// Worked sizes: 10 waves give 16+16=32 bytes, 8 waves give 31, and none give 15.
		waveblock = 16 + ((noOfWave/8)*16);
		if (noOfWave%8 == 0){
			waveblock -= 1;
		}
		byte[] wavelocation = new byte[waveblock];
		// Copies the wave records from summary offset 36, clipped to what the summary holds.
		if (summaryArray.length > 36) {
			System.arraycopy(summaryArray, 36, wavelocation, 0, Math.min(wavelocation.length, summaryArray.length-36));
		}

		fos.close();
		// xyzfos was opened only in logger mode, so it is closed under the same test.
		if (GPSdata.device_is_logger) xyzfos.close();

	}
}
