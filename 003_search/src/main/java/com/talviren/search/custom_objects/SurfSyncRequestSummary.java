/*
 * Pairs a surf's local ID with its watch ID, identifying one surf in a sync request.
 */
package com.talviren.search.custom_objects;

public class SurfSyncRequestSummary {
	public String localID;
	public String watchSurfID;
}
