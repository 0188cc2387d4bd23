/*
 * Mutable value holding an id, start and end integers, a distance and a speed, with a
 * comma-separated text form. RawData keeps these in its wave list and prints each one through
 * toString.
 */
package com.gardenia.gpsmastersdk.data;

public class RawHWaveRecord {

    private int id;
    private int Start;
    private int End;
    private double Distance;
    private double Speed;

    public RawHWaveRecord(int num, int start, int end, double dist, double speed) {
        this.id = num;
        this.Start = start;
        this.End = end;
        this.Distance = dist;
        this.Speed = speed;
    }

    public void setId(int num) {
        this.id = num;
    }

    public void setStart(int start) {
        this.Start = start;
    }

    public void setEnd(int end) {
        this.End = end;
    }

    public void setDistance(double dist) {
        this.Distance = dist;
    }

    public void setSpeed(double spd) {
        this.Speed = spd;
    }

    public int getId() {
        return this.id;
    }

    public int getStart() {
        return this.Start;
    }

    public int getEnd() {
        return this.End;
    }

    public double getDistance() {
        return this.Distance;
    }

    public double getSpeed() {
        return this.Speed;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(id));
        sb.append("," + Start);
        sb.append("," + End);
        // Distance is rounded to one decimal, while speed is printed in full. For example, id 3,
        // start 10, end 20, distance 12.345 and speed 4.5 give "3,10,20,12.3,4.5".
        sb.append("," + String.format("%.1f", Distance));
        sb.append("," + Speed);
        return sb.toString();
    }
}
