/*
 * Reads a whole session file into memory and decodes its fixed little-endian layout: a 256-byte
 * header, then one 16-byte record per lap from offset 256, then 32-byte track point records.
 * getSessionSummary fills noOfTrackPoints and noOfLaps from the header, and the list methods read
 * them from the header themselves when still zero, so they can be called in any order.
 * getTrackPointList also widens the coordinate bounds and counts valid points, which the getters
 * report afterwards.
 */
package com.gardenia.gpsmastersdk.tklcontrol;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class TKLHandler {
	
	byte[] input;
	FileInputStream fis;
	
	private int noOfTrackPoints;
	private int noOfLaps;
	
	/**
	 * Bounds start inverted, in 1e-7 degree units, so the first valid point sets both ends; with
	 * no valid points the getters return these values, such as 90.0 for the minimum latitude.
	 */
	private int minLatitude = 90*10000000;
	private int maxLatitude = -90*10000000;
	private int minLongitude = 180*10000000;
	private int maxLongitude = -180*10000000;
	
	private int validPointSize = 0;
	
	public TKLHandler(String filename) throws FileNotFoundException{
		try{
			fis = new FileInputStream(filename);
			// available() is taken as the file size. A file that cannot be opened throws; a read
			// failure is only printed.
			input = new byte[ fis.available()];
			fis.read( input);
		}catch(FileNotFoundException e){
			throw e;
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try{
				if(fis != null)
					fis.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	public TKLSessionSummary getSessionSummary(){
		
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.set(Calendar.MILLISECOND, 0);
		// Header bytes 211 to 216 hold second, minute, hour, day, month and year minus 2000;
		// MILLISECOND is cleared so equal bytes give equal millis.
		startCalendar.set(2000+getInt(216), getInt(215)-1, getInt(214), getInt(213), getInt(212), getInt(211));
		
		
		noOfTrackPoints = getInt(192,4);
		noOfLaps = getInt(210);
		
		long totalDistance = getInt(224,4);
		
		
		int averageSpeed = getInt(228,2);
		int maxSpeed = getInt(230,2);
		
		
		int heartRate = getInt(236);
		int maxHR = getInt(237);
		int minHR = getInt(238);
		
		
		long calories = getInt(240,4);
		
		// Each zone time is three bytes stored second, minute, hour and printed hour first: bytes
		// 9,5,1 give "01:05:09".
		String belowT = String.format("%02d:%02d:%02d",getInt(254),getInt(253),getInt(252));
		String inT = String.format("%02d:%02d:%02d",getInt(250),getInt(249),getInt(248));
		String aboveT = String.format("%02d:%02d:%02d",getInt(246),getInt(245),getInt(244));
		
		// Duration in seconds comes from bytes 217-219: second 3, minute 2, hour 1 give 3723.
		return new TKLSessionSummary(noOfTrackPoints,noOfLaps, startCalendar.getTimeInMillis(), getInt(219)*3600+getInt(218)*60+getInt(217), totalDistance, averageSpeed, maxSpeed, heartRate, maxHR, minHR, calories, belowT, inT, aboveT);
		
		
	}
	
	public ArrayList<TKLLapStructure> getLapList(){
		ArrayList<TKLLapStructure> list = new ArrayList<TKLLapStructure>();
		int h,m,s,ms,hr,spd;
		long dist;
		float totalDistance = 0;
		if(noOfLaps == 0)
			noOfLaps = getInt(210);
		long time = 0;
		// Each lap record holds hour, minute, second and millisecond, heart rate at +4, distance
		// at +8 (4 bytes) and speed at +12 (2 bytes); laps that do not fit in the file are
		// skipped.
		for(int i=0;i<noOfLaps && 256+i*16+16<=input.length;i++){
			int baseAddress = 256+i*16;
			h = getInt(baseAddress);
			m = getInt(baseAddress+1);
			s = getInt(baseAddress+2);
			ms = getInt(baseAddress+3);
			
			hr = getInt(baseAddress+4);
			dist = getInt(baseAddress+8,4);
			spd = getInt(baseAddress+12,2);
			totalDistance += (float)dist/10;
			// totalDistance is the running sum of dist/10, and time passes the previous lap's
			// getTime(), starting at 0.
			TKLLapStructure newLap = new TKLLapStructure(h,m,s,ms,hr,dist,spd,totalDistance,time);
			list.add(newLap);
			time = newLap.getTime();
		}
		return list;
	}
	
	public ArrayList<TKLTrackPoint> getTrackPointList(){
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		
		ArrayList<TKLTrackPoint> list = new ArrayList<TKLTrackPoint>();
		if(noOfLaps == 0)
			noOfLaps = getInt(210);
		
		if(noOfTrackPoints ==0)
			noOfTrackPoints = getInt(192,4);
		
		float totalDist = 0;
		// validPointSize restarts on each call but the bounds are not reset, so repeated calls
		// keep widening the same extent.
		validPointSize = 0;
		// Record i sits after the header and the lap block; the loop stops at the first record
		// that would pass the end of the file.
		for(int i=0;i<noOfTrackPoints && 256+16*noOfLaps+32*(i+1)<=input.length;i++){
			int baseAddress = 256+16*noOfLaps+32*i;
			int satNo = getInt(1+baseAddress) & 0xF;
			int longitude = getInt(8+baseAddress,4);
			int latitude = getInt(12+baseAddress,4);
			// Points with at least 3 satellites and in-range coordinates extend the bounds and
			// are counted.
			if(satNo>=3 && Math.abs(latitude)<90*10000000 && Math.abs(longitude)<180*10000000){
				if(longitude<minLongitude){
					minLongitude = longitude;
				}
				if(longitude>maxLongitude){
					maxLongitude = longitude;
				}
				if(latitude<minLatitude){
					minLatitude = latitude;
				}
				if(latitude>maxLatitude){
					maxLatitude = latitude;
				}
				validPointSize++;
			}
			// The short cast makes altitude signed: bytes 0xFE, 0xFF give 65534, then -2.
			short altitude = (short)getInt(16+baseAddress,2);
			int heading = getInt(18+baseAddress,2);
			int speed = getInt(20+baseAddress,2);
			int distance = getInt(22+baseAddress,2);
			int heartrate = getInt(24+baseAddress);
			totalDist += (float)distance/10;
			// Bytes 2 to 7 are year minus 2000, month from 1, day, hour, minute and second.
			calendar.set(2000+getInt(2+baseAddress), getInt(3+baseAddress)-1, getInt(4+baseAddress), getInt(5+baseAddress), getInt(6+baseAddress), getInt(7+baseAddress));
			list.add(new TKLTrackPoint(satNo,getInt(2+baseAddress),getInt(3+baseAddress),getInt(4+baseAddress),getInt(5+baseAddress),getInt(6+baseAddress),getInt(7+baseAddress),calendar.getTimeInMillis(), longitude, latitude, altitude, heading, speed, distance, heartrate,totalDist));	
		}
		return list;
	}
	
	public double getMinLatitude(){
		// Converts from 1e-7 degree units: 515000000 gives 51.5.
		return (double)minLatitude/10000000;
	}
	
	public double getMaxLatitude(){
		return (double)maxLatitude/10000000;
	}
	
	public double getMinLongitude(){
		return (double)minLongitude/10000000;
	}
	
	public double getMaxLongitude(){
		return (double)maxLongitude/10000000;
	}
	
	public int getValidPointSize(){
		return validPointSize;
	}
	
	private int getInt( int position) {
		return input[position] & 0xFF;
	}
	/**
	 * Bytes are added least significant first: 0x10, 0x27 give 0x2710 = 10000. With four bytes the
	 * top byte lands in the sign bit, so negative coordinates decode as negative ints.
	 */
	private int getInt( int position, int noOfBytes) {//noOfBytes 1~4, little-endian
		int value=0;
		for(int i=0;i<noOfBytes;i++){
			value += (input[position+i] & 0xFF)<<(i*8);
		}
		return value;
	}
}
