/*
 * Holds one wave as start and end point indexes, plus its distance and top speed.
 */
package com.talviren.search.custom_objects;

public class SurfRawWavePoint {
	public int startPoint;
	public int endPoint;
	public Float distance;
	public Float maximumSpeed;
}
