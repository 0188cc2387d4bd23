/*
 * Holds totals for one recorded session and renders them as display strings or as a 16-byte binary
 * lap record. Values are stored in device units: distance in 0.1 m, average speed in 0.1 km/h, max
 * speed in 0.01 km/h, calories in hundredths and duration in seconds. Each getter scales back to
 * metres, km/h or calories. The float constructor scales plain units up, while the int constructor
 * takes values already in device units, so the two expect different inputs. Number strings use a
 * default-locale NumberFormat with HALF_UP rounding.
 */
package com.gardenia.gpsmastersdk.tklcontrol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class TKLSessionSummary {
	
	private int noOfTrackPoints = 0;
	private int noOfLaps = 1;
	private long activityStartTime = System.currentTimeMillis();
	private long activityDuration = 0;
	private float totalDistance = 0; // Unit in 0.1m
	private float averageSpeed = 0; // Unit in 0.1km/h
	private float maxSpeed = 0;
	private int heartRate = 0;
	private int maxHeartRate = 0;
	private int minHeartRate = 255;

	private float calories = 0;
	private String belowZoneTime;
	private String inZoneTime ;
	private String aboveZoneTime;
	
	/**
	 * Ignores all its arguments, so the object keeps the field initializers: one lap, the current
	 * time as start, zero totals, min heart rate 255 and null zone times.
	 */
	public TKLSessionSummary(ArrayList<TKLTrackPoint> trackpoints, long duration, long totalDistance, long totalCalories)
	{
		
	}
	
	/**
	 * Expects device units: totalDistance in 0.1 m, averageSpeed and maxSpeed in 0.1 km/h
	 * (maxSpeed is scaled by 10 to 0.01 km/h), calories in hundredths and duration in seconds.
	 */
	public TKLSessionSummary(int noOfTrackPoints, int noOfLaps, long activityStartTime, long duration , 
			long totalDistance, int averageSpeed, int maxSpeed, int averageHR, int maxHR, int minHR,  long calories, String belowZoneTime, String inZoneTime, String aboveZoneTime)
	{
		this.noOfTrackPoints = noOfTrackPoints;
		this.noOfLaps = noOfLaps;
		this.activityStartTime = activityStartTime;
		this.activityDuration = duration;
		this.totalDistance = totalDistance;
		this.averageSpeed = averageSpeed;
		this.maxSpeed = maxSpeed * 10;
		this.heartRate = averageHR;
		this.maxHeartRate = maxHR;
		this.minHeartRate = minHR;
		this.calories = calories;
		this.belowZoneTime = belowZoneTime;
		this.inZoneTime = inZoneTime;
		this.aboveZoneTime = aboveZoneTime;
	}

	/**
	 * Takes metres, km/h and whole calories and scales them up. The counts are set to zero and the
	 * zone times to null, so the zone getters return null.
	 */
	public TKLSessionSummary(long activityStartTime, long duration,
			float totalDistance, float averageSpeed, float maxSpeed, int averageHR, int maxHR, int minHR, float calories){
		this.noOfTrackPoints = 0;
		this.noOfLaps = 0;
		this.activityStartTime = activityStartTime;
		this.activityDuration = duration;
		this.totalDistance = totalDistance * 10; // Set unit in 0.1m
		this.averageSpeed = averageSpeed * 10; // Set unit in 0.1km/h
		this.maxSpeed = maxSpeed * 100; // Set unit in 0.01km/h
		this.heartRate = averageHR;
		this.maxHeartRate = maxHR;
		this.minHeartRate = minHR;
		this.calories = calories * 100;
		this.belowZoneTime = null;
		this.inZoneTime = null;
		this.aboveZoneTime = null;

	}

	/**
	 * Writes 16 bytes, with multi-byte fields little-endian: hour, minute, second, a zero millis
	 * byte, average heart rate, 3 padding bytes, a 4-byte distance in 0.1 m, a 2-byte speed in 0.1
	 * km/h and 2 padding bytes. The catch exists because write(byte[]) declares IOException; on
	 * failure the trace is printed and the partial stream is returned.
	 */
	public ByteArrayOutputStream getLapStructureStream(){

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(16);

		try{

			// A UTC calendar so the fields read the duration itself, which is held in seconds
			Calendar durationCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// HOUR_OF_DAY wraps at 24 hours: 90,061 s gives 1, 1, 1, so whole days are lost from
			// the record.
			durationCalendar.setTimeInMillis(activityDuration * 1000);

			byteStream.write((byte)durationCalendar.get(Calendar.HOUR_OF_DAY));
			byteStream.write((byte)durationCalendar.get(Calendar.MINUTE));
			byteStream.write((byte)durationCalendar.get(Calendar.SECOND));
			byteStream.write(0);
			byteStream.write((byte)heartRate);
			byteStream.write(new byte[3]); //padding bytes
			// The cast truncates the float fraction, so 12345.7 becomes 12345.
			byteStream.write(integerToByteArray((int)totalDistance, 4));
			byteStream.write(integerToByteArray((int)averageSpeed,2));
			byteStream.write(new byte[2]);//padding bytes

		}
		catch (IOException e){
			e.printStackTrace();
		}
		return byteStream;
	}

	/**
	 * Emits the low byte first, so 0x01020304 with size 4 gives 04 03 02 01, and size 2 keeps only
	 * the low 16 bits.
	 */
	private static byte[] integerToByteArray(int s, int size) {
		byte[] bytes = new byte[size];
		for (int i=0; i<size; i++){
			bytes[i] = (byte)((s >> (i*8)) & 0xFF);
		}
		return bytes;
	}
	
	public long getStartTime()
	{
		return activityStartTime;
	}
	
	public String getStartTimeString()
	{
		// Formats with the default time zone and shows only the time of day, not the date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(activityStartTime);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(calendar.getTime());
	}
	
	public long getWorkoutTime()
	{
		return activityDuration;
	}

    public int getNumberOfLaps(){return noOfLaps;}

	public String getPaceString() {
		if (averageSpeed <= 0)
		{
			return "00:00:00";
		}

		// With averageSpeed in 0.1 km/h this is 36000/averageSpeed seconds per km, so 100 (10
		// km/h) gives 360 s and "00:06:00".
		float pace = (float) 36000000 / (averageSpeed *  1000);

		int paceHr =  (int) (pace / 3600);
		int paceMin = (int) (pace % 3600 / 60);
		int paceSec = (int) (pace % 60);
        return String.format("%02d:%02d:%02d", paceHr, paceMin, paceSec);
	}

    public String getMaxPaceString() {
        if (maxSpeed <= 0)
        {
            return "00:00:00";
        }

        // With maxSpeed in 0.01 km/h this is 360000/maxSpeed seconds per km, so 1000 (10 km/h)
        // gives "00:06:00".
        float pace = (float) 36000000 / (maxSpeed *  100);

        int paceHr =  (int) (pace / 3600);
        int paceMin = (int) (pace % 3600 / 60);
        int paceSec = (int) (pace % 60);
        return String.format("%02d:%02d:%02d", paceHr, paceMin, paceSec);
    }

	public String getAverageSpeedString(int digit) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digit);
		nf.setMinimumFractionDigits(digit);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		
		return nf.format(getAverageSpeed());
	}

    public String getMaxSpeedString(int digit) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(digit);
        nf.setMinimumFractionDigits(digit);
        nf.setRoundingMode(RoundingMode.HALF_UP);

        return nf.format(getMaxSpeed());
    }

	public float getAverageSpeed()
	{
		// The *1000 and /1000 cancel, so averageSpeed 123.6 rounds to 124 and returns 12.4 km/h.
		return (float) Math.round(averageSpeed * 1000 / (float) 1000)/10;
	}

    public float getMaxSpeed()
    {
        // Rounds 0.01 km/h to whole 0.1 km/h and then scales, so 1234 gives round(123.4) = 123,
        // which returns 12.3.
        return (float) Math.round(maxSpeed * 100 / (float) 1000)/10;
    }

	public float getDistance()
	{
		return totalDistance/(float)10;
	}
	
	public String getDistanceString(int digit) {
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digit);
		nf.setMinimumFractionDigits(digit);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		
		// 0.1 m divided by 10,000 gives km, so 52345 prints as "5.23" with two digits.
		double temp = totalDistance/(10*(double)1000);
		return nf.format(temp);
	}

	public String getCaloriesString(int digit) {
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digit);
		nf.setMinimumFractionDigits(digit);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		
		return nf.format(getCalories());
	}

	
	public float getCalories()
	{
		// Calories are held in hundredths, so 12345 returns 123.45.
		return (float) Math.round(calories)/100;
	}

	public boolean isHeartRateValid()
	{
		return true;
	}
	
	public int getHeartRate()
	{
		return heartRate;
	}

	public int getMaxHR()
	{
		return maxHeartRate;
	}

	public int getMinHR()
	{
		return minHeartRate;
	}
	
	public String getHeartRateString() {
		String retVal = "---";
		if (heartRate > 30 && heartRate < 240)
		{
			retVal = String.valueOf(heartRate);
		}

		return retVal;
	}

	public String getMaxHRString() {
		String retVal = "---";
		// The max and min strings are gated on the average heartRate being 31 to 239; the max or
		// min value itself is not range-checked.
		if (heartRate > 30 && heartRate < 240)
		{
			retVal = String.valueOf(maxHeartRate);
		}

		return retVal;
	}

	public String getMinHRString() {
		String retVal = "---";
		if (heartRate > 30 && heartRate < 240)
		{
			retVal = String.valueOf(minHeartRate);
		}

		return retVal;
	}

	public long getDuration() { return activityDuration; }

	public String getWorkoutTimeString(){
		// activityDuration is in seconds and hours are not wrapped here, so 90,061 s gives
		// "25:01:01", unlike the lap record.
		int durationHr = (int) (activityDuration / 3600);
		int durationMin = (int) (activityDuration % 3600 / 60);
		int durationSec = (int) (activityDuration % 60);
		return String.format("%02d:%02d:%02d", durationHr, durationMin, durationSec);
	}

	public String getAboveZoneTime()
	{
		return aboveZoneTime;
	}
	
	public String getInZoneTime()
	{
		return inZoneTime;
	}
	
	public String getBelowZoneTime()
	{
		return belowZoneTime;
	}

}
