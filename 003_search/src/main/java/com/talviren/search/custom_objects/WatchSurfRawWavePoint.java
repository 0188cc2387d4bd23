/*
 * Holds one wave from the watch as start and end point indexes, plus distance and top speed.
 */
package com.talviren.search.custom_objects;

public class WatchSurfRawWavePoint {
	public int startPoint;
	public int endPoint;
    public Float distance;
    public Float maximumSpeed;
}
