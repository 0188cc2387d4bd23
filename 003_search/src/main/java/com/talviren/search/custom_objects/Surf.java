/*
 * Holds one surf session for upload or display: start and end text with a UTC offset, raw GPS and
 * wave points kept as JSON arrays, summary totals, activity and weather flags, and the location
 * name with its privacy settings.
 */
package com.talviren.search.custom_objects;

import org.json.simple.JSONArray;

public class Surf {
    public String watchSurfIdentifier;
    public String localIdentifier;

    public String startDate;
    public String endDate;
    public int utcOffset;

    /**
     * Both raw arrays are kept as simple-json values rather than typed lists.
     */
    public JSONArray rawDataPoints;
    public JSONArray rawWavePoints;
    public int waveCountValue;
    public float totalDistanceValue;
    public float topSpeedValue;
    public boolean isActivity;
    public boolean hasOverriddenWeather;
    public boolean isAboveMinimumThreshhold;

    public String locationDisplayName;
    public String locationPrivacy;
    public String visibilityPrivacy;
}
