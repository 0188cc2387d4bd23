/*
 * Holds one waypoint: latitude and longitude in degrees, a timestamp stored as byte fields with a
 * two-digit year, and a name. It converts between these fields and a 24-byte packed record. The
 * three constructors build a point from decoded fields, from a packed record, or from coordinates
 * stamped with the current local time. getPthPointStream writes the same byte layout that the
 * byte-array constructor reads. The string getters add 2000 to the year.
 */
package com.gardenia.gpsmastersdk.data;

import java.util.Calendar;

public class PthPoint {
    private double latitude;
    private double longitude;
    /**
     * year counts years since 2000, and month runs from 1 to 12; every constructor and formatter
     * follows this convention.
     */
    private byte year, month, day, hour, minute, second;
    private String name = "";
    
    public PthPoint(byte y, byte M, byte d, byte h, byte m, byte s, double lo, double la, String nm) {
        year = y;
        month = M;
        day = d;
        hour = h;
        minute = m;
        second = s;
        longitude = lo;
        latitude = la;
        name = nm;
    }
    
    public PthPoint(byte[] pthLine) {
        // bytes 0-7: latitude, longitude; 8-13: date and time; 14-23: name
        year = pthLine[8];
        month = pthLine[9];
        day = pthLine[10];
        hour = pthLine[11];
        minute = pthLine[12];
        second = pthLine[13];
        // Uses the same little-endian assembly as the writer below, then divides by 10^7.
        latitude = getInt(pthLine, 0, 4)/1.0e7;
        longitude = getInt(pthLine, 4, 4)/1.0e7;
        byte[] nm = new byte[10];
        System.arraycopy(pthLine, 14, nm, 0, 10);
        // Decodes with the platform default charset and cuts the name at the first NUL. A 3-byte
        // name followed by zeros therefore becomes just those 3 characters.
        String testName = new String(nm);
        if (testName.indexOf(0) >= 0) {
            name = testName.substring(0, testName.indexOf(0));
        } else {
            name = testName;
        }
    }
    
    public PthPoint(double lo, double la, String nm) {
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        // Stores the year relative to 2000, so 2031 becomes 31. Calendar months are 0-based, which
        // is why 1 is added below.
        year = (byte) (y - 2000);
        month = (byte) (cal.get(Calendar.MONTH) + 1);
        day = (byte) cal.get(Calendar.DATE);
        hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        minute = (byte) cal.get(Calendar.MINUTE);
        second = (byte) cal.get(Calendar.SECOND);
        longitude = lo;
        latitude = la;
        name = nm;
    }
    
    public String getTKLDateTimeString() {
        // Gives 14 digits in the order year, month, day, hour, minute, second, with the year
        // widened back to four digits.
        return String.format("%04d%02d%02d%02d%02d%02d", year + 2000, month, day, hour, minute, second);
    }
    
    public String getDateString() {
        return String.format("%04d-%02d-%02d", year + 2000, month, day);
    }
    
    public String getTimeString() {
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
    
    public double getLatitude() {
        return latitude;
    }
    
    public double getLongitude() {
        return longitude;
    }
    
    public byte getYear() {
        return year;
    }
    
    public byte getMonth() {
        return month;
    }
    
    public byte getDay() {
        return day;
    }
    
    public byte getHour() {
        return hour;
    }
    
    public byte getMinute() {
        return minute;
    }
    
    public byte getSecond() {
        return second;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String newName) {
        name = newName;
    }
    
    private int getInt(byte[] dat, int position, int len) {
        int n = 0;
        for (int a = 0; a < len; a++) {
            n += (dat[position + a] & 0xff)<<a*8;
        }
        return n;
    }
    
    public byte[] getPthPointStream() {
        byte[] data = new byte[24];
        // The cast truncates toward zero, so 12.34567899 becomes 123456789.
        int la = (int)(latitude * 1.0e7);
        int lo = (int)(longitude * 1.0e7);
        // Bytes 0 to 3 hold latitude and bytes 4 to 7 hold longitude, each low byte first,
        // matching getInt.
        data[0] = (byte)(la&0xff);
        data[1] = (byte)((la>>8)&0xff);
        data[2] = (byte)((la>>16)&0xff);
        data[3] = (byte)((la>>24)&0xff);
        data[4] = (byte)(lo&0xff);
        data[5] = (byte)((lo>>8)&0xff);
        data[6] = (byte)((lo>>16)&0xff);
        data[7] = (byte)((lo>>24)&0xff);
        data[8] = year;
        data[9] = month;
        data[10] = day;
        data[11] = hour;
        data[12] = minute;
        data[13] = second;
        // Uses the default charset and copies at most 10 bytes. A shorter name leaves the bytes
        // after it at zero, which the byte-array constructor treats as its end.
        byte[] nameBytes = name.getBytes();
        System.arraycopy(nameBytes, 0, data, 14, nameBytes.length>10 ? 10 : nameBytes.length);
        return data;
    }
}
