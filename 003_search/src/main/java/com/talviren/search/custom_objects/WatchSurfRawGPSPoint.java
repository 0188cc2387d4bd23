/*
 * Holds one GPS fix read from the watch, with links to the nearest valid neighbouring fixes.
 */
package com.talviren.search.custom_objects;

public class WatchSurfRawGPSPoint {

	public int index;
	
	public String time;
	
	public String latitude;
	public String longitude;
	
	/**
	 * Each neighbour is given by two indexes, one in the original point sequence and one in the
	 * renumbered sequence.
	 */
	public int previousValidOriginalIndex;
	public int previousValidNewIndex;
	public int nextValidOriginalIndex;
	public int nextValidNewIndex;
}
