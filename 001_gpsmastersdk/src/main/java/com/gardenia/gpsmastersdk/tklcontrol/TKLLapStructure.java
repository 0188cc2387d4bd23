/*
 * Holds one lap split built from raw device fields and turns it into display values. The
 * constructor masks each field to its byte or word width and converts the packed millisecond byte.
 * It then derives lapTime by subtracting lastSplitTime from this split's absolute elapsed time, so
 * lastSplitTime must be in the same milliseconds that getTime() returns. Getters scale the stored
 * units (0.1 m, 0.1 km/h, metres) into metres, kilometres and km/h, and the string methods format
 * them with a default-locale NumberFormat.
 */
package com.gardenia.gpsmastersdk.tklcontrol;

import java.text.NumberFormat;

public class TKLLapStructure {

	private int spliteTimeHour = 0;
	private int spliteTimeMinute = 0;
	private int spliteTimeSecond = 0;
	private int spliteTimeMillis = 0;
	private int heartRate = 0;
	private long distance = 0; //Unit in 0.1m
	private int avgSpeed = 0; // Unit in 0.1km/h
	private float totalDistance = 0; //Unit in m
	private long lapTime = 0;

	public TKLLapStructure(int timeHours, int timeMin, int timeSec, int timeMillis, int heartrate, long splitDistance, int splitSpeed, float totalSplitDistance, long lastSplitTime) {
		this.spliteTimeHour = timeHours & 0xFF;
		this.spliteTimeMinute = timeMin & 0xFF;
		this.spliteTimeSecond = timeSec & 0xFF;
		// Millis byte holds two BCD digits: tenths and hundredths of a second
		this.spliteTimeMillis = ((timeMillis & 0xF0)>>4) * 100 + (timeMillis & 0x0F) * 10;
		this.heartRate = heartrate &0xFF;
		this.distance = splitDistance & 0xFFFFFFFF;
		this.avgSpeed = splitSpeed & 0xFFFF;
		this.totalDistance = totalSplitDistance;
		// An absolute split of 1:02:03.470 is 3,723,470 ms, and with lastSplitTime 3,600,000 the
		// lap lasts 123,470 ms. Hours of at most 255 keep this int arithmetic below 2^31.
		this.lapTime = (spliteTimeHour * 1000 * 3600) + (spliteTimeMinute *1000 * 60) + (spliteTimeSecond * 1000) + spliteTimeMillis - lastSplitTime;
	}

	public long getLapTime(){
		return this.lapTime;
	}
	public String getLapTimeString(){
		// Splits lapTime into hours, minutes, seconds and hundredths, so 123,470 ms gives
		// "00:02:03.47". The hundredths are truncated, not rounded.
		int paceHr =  (int) (lapTime / (1000 * 3600));
		int paceMin = (int) (lapTime % (1000 * 3600) / (1000 * 60));
		int paceSec = (int) (lapTime % (1000 * 60)/1000 );

		return String.format("%02d:%02d:%02d.%02d", paceHr, paceMin, paceSec, (lapTime % 1000)/10);
	}

	public long getTime(){
        return (spliteTimeHour * 1000 * 3600) + (spliteTimeMinute *1000 * 60) + (spliteTimeSecond * 1000) + spliteTimeMillis ;
    }

	/**
	 * Formats any millisecond count the same way as getLapTimeString, so 3,723,470 gives
	 * "01:02:03.47".
	 */
	public String convertTimeToString(long time){
		int hr = (int) (time / (1000 * 3600));
		int min = (int) (time % (1000 * 3600) / (1000 * 60));
		int sec = (int) (time % (1000 * 60) / 1000);
		int mill = (int) (time %1000);

		return String.format("%02d:%02d:%02d.%02d", hr, min, sec, mill/10);
	}

    public String getTimeString()
    {
        // Uses the stored fields directly, dividing millis by 10 to get hundredths.
        return String.format("%02d:%02d:%02d.%02d", spliteTimeHour, spliteTimeMinute, spliteTimeSecond, spliteTimeMillis/10);
    }

	/**
	 * Get split distance
	 * @return
	 * return in m
	 */
	public float getDistance() {
        return (distance / (float) 10);
    }

	/**
	 * Get total split distance
	 * @return
	 * return in m
	 */
	public float getTotalDistance() {
        return (float) Math.round(totalDistance * 10)/10;
    }

	public String getDistanceString(int digit) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digit);
		nf.setMinimumFractionDigits(digit);

		// Distance in 0.1 m divided by 10,000 gives km, so 12345 becomes 1.2345 and prints as
		// "1.23" with two digits.
		double temp = distance/ (100 * (double) 100);
		return nf.format(temp);
	}

	public String getTotalDistanceString(int digit) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digit);
		nf.setMinimumFractionDigits(digit);

		double temp = totalDistance/1000;
		return nf.format(temp);
	}

	public String getAverageSpeedString(int digit) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digit);
		nf.setMinimumFractionDigits(digit);

		// Gives speed over the whole elapsed split time, not the lap. Metres times 3,600,000 over
		// 1000 times elapsed ms gives km/h, so 5000 m at 1,800,000 ms gives 10. A zero getTime()
		// gives an infinite or NaN quotient.
		double temp = getTotalDistance() * (float) 3600000/(double) (1000 * getTime());
		return nf.format(temp);
	}

	public String getSpeedString(int digit) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digit);
		nf.setMinimumFractionDigits(digit);
		return nf.format(getSpeed());
	}

	/**
	 * Get average speed in split
	 * @return
	 * return in km/h
	 */
	public float getSpeed() {
        // Converts 0.1 km/h to km/h, so 125 becomes 12.5.
        return avgSpeed * (100)/ (float) (1000);
    }

    public int getHeartRate()
    {
        return heartRate;
    }
    
	public String getHeartRateString() {
		String retVal = "---";
		// Only readings from 31 to 239 are shown; any other value prints as "---".
		if (heartRate > 30 && heartRate < 240)
		{
			retVal = String.valueOf(heartRate);
		}
		
		return retVal;
	}


	/**
	 * Get pace
	 * @return
	 * return in minute/km
	 */
	public float getPace()
	{
		float spd = getSpeed();
		if (spd <= 0)
			return 0f;
		return (float) 60 / spd;
	}
	
	public String getPaceString() {
		if (getSpeed() <= 0)
		{
			return "00:00:00";
		}

		// Seconds per km: 12 km/h gives 300 s, which prints as "00:05:00".
		float pace = 3600 / getSpeed();

		int paceHr =  (int) (pace / 3600);
		int paceMin = (int) (pace % 3600 / 60);
		int paceSec = (int) (pace % 60);
        return String.format("%02d:%02d:%02d", paceHr, paceMin, paceSec);
	}

	/**
	 * Packs each pair of hex digits into one byte, high digit first, and bytes past len/2 stay
	 * zero. An odd-length string throws at charAt(i+1), and more than 2*size digits overrun the
	 * array.
	 */
	private static byte[] hexStringToByteArray(String s, int size) {
		int len = s.length();
		byte[] data = new byte[size];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}



}
