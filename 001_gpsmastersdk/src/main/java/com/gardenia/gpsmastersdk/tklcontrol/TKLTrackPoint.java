/*
 * Holds one logged GPS fix: satellite count, time, position, speed, bearing, heart rate and
 * distances. It formats the fix for display, NMEA and GPX output. Position is stored in 10^-7
 * degrees, speed in 0.01 km/h and segment distance in 0.1 m, while totalDistance is read as
 * metres. Getters convert these to degrees, km/h, knots, feet and km. Time is held twice: dateTime
 * as epoch milliseconds for the display strings, and separate fields with a two-digit year for the
 * NMEA and GPX strings, so the two agree only when they describe the same moment.
 */
package com.gardenia.gpsmastersdk.tklcontrol;

import com.gardenia.gpsmastersdk.data.GPSdata;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TKLTrackPoint {

	private int satNumber;
	private long dateTime;
	private int month, day, hour, minute, second, year;
	private int longitude, latitude, altitude, bearing = 0; //Longitude and latitude in 10^-7 degrees
	private int speed; //Unit in 0.01km/h
	private int distance; //Unit in 0.1m
	private int heartRate;
	private float totalDistance;

	public TKLTrackPoint(int satNumber, int year, int month, int day, int hour, int minute, int second,	long dateTime,
			int longitude, int latitude, int altitude, int bearing, int speed, int distance, int heartRate, float totalDistance) {
		
		this.satNumber = satNumber;
		this.dateTime = dateTime;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.bearing = bearing;
		this.speed = speed;
		this.distance = distance;
		this.heartRate = heartRate;
		this.totalDistance = totalDistance;
	}

	public int getSatelliteNumber() {
        return satNumber;
    }

	public long getDateTime() {
        return dateTime;
    }

	public String getDurationString (long firstTime)
	{
		// Reads the elapsed milliseconds since firstTime through a UTC calendar, so the result
		// wraps at 24 hours.
		long duration = getDateTime() - firstTime;
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(duration);
        return String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}
	
	public String getDateTimeString ()
	{
		Calendar calendar = Calendar.getInstance();
		// Adds the raw offset of GPSdata.defaultTimeZone, which excludes daylight saving, then
		// formats with a default-zone calendar. Calendar.MONTH is zero-based, hence the +1 below.
		calendar.setTimeInMillis(dateTime + GPSdata.defaultTimeZone.getRawOffset());

		return String.format("%04d-%02d-%02d %02d:%02d:%02d", calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	public String getTimeString ()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateTime + GPSdata.defaultTimeZone.getRawOffset());

		return String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	public String getNMEATimeString(){return String.format("%02d%02d%02d", hour, minute, second);}
	/**
	 * NMEA order is day, month, two-digit year, so fields 9, 8, 21 give "090821".
	 */
	public String getNMEADateString(){return String.format("%02d%02d%02d", day, month, year);}
	/**
	 * Adds 2000 to the stored year and appends Z, treating the fields as UTC.
	 */
	public String getGPXDateTimeString(){return String.format("%04d-%02d-%02dT%02d:%02d:%02dZ", year + 2000, month, day, hour, minute, second);}

	public int getHeartRate ()
	{
		return heartRate;
	}

	public String getHeartRateString() {
		String retVal = "---";
		if (heartRate > 30 && heartRate < 240)
		{
			retVal = String.valueOf(heartRate);
		}

		return retVal;
	}

	public int getDistance()
	{
		return distance;
	}

	public int getHeading()
	{
		return bearing;
	}

	public double getLatitude()
	{
		// Converts 10^-7 degrees to degrees, so 225000000 gives 22.5.
		return latitude / (double) 10000000;
	}

	public double getLongitude()
	{
		return longitude/ (double) 10000000;
	}

	/**
	 * The feet value is truncated, so 100 m gives 328.
	 */
	public int getAltitude(boolean metric)
	{
		if (metric) // In meter
		{
			return altitude;
		}
		else
			return (int) (altitude * 3.28084);
	}

	public float getKnots()
	{
		// 0.54 approximates the km/h-to-knot factor, so 10 km/h gives 5.4.
		return getSpeed() * 0.54f;
	}

	public String getSpeedString(int digit) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digit);
		nf.setMinimumFractionDigits(digit);
		return nf.format(getSpeed());
	}

	public float getSpeed()
	{
		// Converts 0.01 km/h to km/h, so 1250 gives 12.5.
		return speed * (10)/ (float) (1000);
	}
	
	public float getPace()
	{
		float spd = getSpeed();
		if (spd <= 0)
			return 0f;
		// Minutes per km, so 12 km/h gives 5.0.
		return 60 / spd;
	}
	
	public String getPaceString() {
		if (getSpeed() <= 0)
		{
			return "00:00:00";
		}

		float pace = 3600 / getSpeed();

		int paceHr =  (int) (pace / 3600);
		int paceMin = (int) (pace % 3600 / 60);
		int paceSec = (int) (pace % 60);
		// The hour part is dropped below one hour: 12 km/h gives 300 s and "05:00", while 0.5 km/h
		// gives 7200 s and "02:00:00".
		if (paceHr <= 0)
		{
			return String.format("%02d:%02d", paceMin, paceSec);
		}
		else
			return String.format("%02d:%02d:%02d", paceHr, paceMin, paceSec);
	}


	public float getTotalDistance()
	{
		// Rounds the metres to one decimal place.
		return (float) Math.round(totalDistance * 10)/10;
	}

	public String getDistanceString(int digit) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digit);
		nf.setMinimumFractionDigits(digit);

		// 0.1 m divided by 10,000 gives km.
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

	/**
	 * Emits the low byte first; a size under 4 drops the high bytes.
	 */
	private static byte[] integerToByteArray(int s, int size) {
		byte[] bytes = new byte[size];
		for (int i=0; i<size; i++){
			bytes[i] = (byte)((s >> (i*8)) & 0xFF);
		}
		return bytes;
	}

	/**
	 * These casts keep only the low 8 bits of each field.
	 */
	public byte getYear(){return (byte)year;}
	public byte getMonth(){return (byte)month;}
	public byte getDay(){return(byte)day;}
	public byte getHour(){return (byte)hour;}
	public byte getMinute(){return (byte)minute;}
	public byte getSecond(){return (byte)second;}
}
