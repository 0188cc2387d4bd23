/*
 * Holds a single show value, kept as a string rather than a boolean.
 */
package com.talviren.search.web_service_objects.responses;

public class WebServicePopupResponse {
	public String show;
}
