/*
 * Holds one recorded point: a number, a time, and the longitude and latitude as strings, set once
 * by the constructor and only read afterwards.
 */
package com.gardenia.gpsmastersdk.data;

public class RawDataRecord {

    private int id;
    private String Time;
    private String Longitude;
    private String Latitude;

    public RawDataRecord(int num, String time, String longitude, String latitude) {
        this.id = num;
        this.Time = time;
        this.Longitude = longitude;
        this.Latitude = latitude;
    }

    public int getId() {
        return this.id;
    }

    public String getTime() {
        return this.Time;
    }

    public String getLongitude() {
        return this.Longitude;
    }

    public String getLatitude() {
        return this.Latitude;
    }

    @Override
    public String toString() {
        // Joins the four fields with commas, number first. For example, number 6, time T,
        // longitude "151.2801040" and latitude L give "6,T,151.2801040,L"; a null string field
        // prints as "null".
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(id));
        sb.append("," + Time);
        sb.append("," + Longitude);
        sb.append("," + Latitude);
        return sb.toString();
    }
}
