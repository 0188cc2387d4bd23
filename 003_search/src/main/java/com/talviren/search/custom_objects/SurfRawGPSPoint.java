/*
 * Holds one GPS fix of a surf: its position index, coordinates and timestamp, all as text apart
 * from the index.
 */
package com.talviren.search.custom_objects;

public class SurfRawGPSPoint {
	public int index;
	public String latitude;
	public String longitude;
	public String dateTime;
}
