/*
 * Holds one server identifier string, with no behaviour beyond the field.
 */
package com.talviren.search.web_service_objects.responses;

public class WebServiceSurfPOSTResponse {
	public String serverIdentifier;
}
