/*
 * Wraps a single JSON array of sync request summaries as a public field.
 */
package com.talviren.search.web_service_objects.requests;

import org.json.simple.JSONArray;

public class WebServiceSyncRequest {
	public JSONArray syncRequestSummaries;
}
