/*
 * Holds a surf as read from the watch: its IDs, times with a UTC offset, totals, typed raw GPS and
 * wave lists, a default location name and the surf's index on the watch.
 */
package com.talviren.search.custom_objects;

import java.util.List;

public class WatchSurf {
	public String watchSurfID;
	
	public String localID;
	
	public String startDateTime;
	public String endDateTime;
	public int utcOffset;

	public boolean isActivity;
	
	public Float totalDuration;
	public Float totalDistance;
	public Float topSpeed;
	public int waveCount;
	
	/**
	 * Typed lists of points, whereas Surf keeps the same data as JSON arrays.
	 */
	public List<WatchSurfRawGPSPoint> rawData;

	public List<WatchSurfRawWavePoint> rawWavePoints;
	
	public String defaultLocation;
	
	public int watchSurfIndex;
}
