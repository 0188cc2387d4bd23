/*
 * Wraps a single JSON array of sync response summaries as a public field.
 */
package com.talviren.search.web_service_objects.responses;

import org.json.simple.JSONArray;

public class WebServiceSyncResponse {
	public JSONArray syncResponseSummaries;
}
