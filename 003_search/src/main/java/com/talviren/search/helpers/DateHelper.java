/*
 * Derives seconds-per-unit constants from one another and converts "HH:MM:SS" clock text into a
 * count of seconds.
 */
package com.talviren.search.helpers;

public class DateHelper {
	
	public static int secondsInOneMinute() {
		return 60;
	}
	public static int secondsInOneHour() {
		return 60 * secondsInOneMinute();
	}
	/**
	 * 24 * 60 * 60 = 86400.
	 */
	public static int secondsInOneDay() {
		return 24 * secondsInOneHour();
	}
	
	/**
	 * Reads fixed positions 0-1, 3-5 and 6-8, so the input needs two-digit fields with one
	 * separator character between them, and any text after index 8 is ignored. Input shorter than
	 * 8 characters throws StringIndexOutOfBoundsException, and non-digit fields make parseInt
	 * throw. Worked example: "07:05:09" gives 7*3600 + 5*60 + 9 = 25509.
	 */
	public static int secondsFromHoursMinutesSecondsString(String hoursMinutesSecondsString) {
		String hoursSubstring = hoursMinutesSecondsString.substring(0, 2);
		if (hoursSubstring.substring(0, 1).equals("0")) {
			hoursSubstring = hoursSubstring.substring(1, 2);
		}
		String minutesSubstring = hoursMinutesSecondsString.substring(3, 5);
		if (minutesSubstring.substring(0, 1).equals("0")) {
			minutesSubstring = minutesSubstring.substring(1, 2);
		}
		String secondsSubstring = hoursMinutesSecondsString.substring(6, 8);
		if (secondsSubstring.substring(0, 1).equals("0")) {
			secondsSubstring = secondsSubstring.substring(1, 2);
		}
		
		Integer hours = Integer.parseInt(hoursSubstring);
		Integer minutes = Integer.parseInt(minutesSubstring);
		Integer seconds = Integer.parseInt(secondsSubstring);
		
		return hours * secondsInOneHour() + minutes * secondsInOneMinute() + seconds;
	}
}
