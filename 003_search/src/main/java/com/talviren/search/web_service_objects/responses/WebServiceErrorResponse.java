/*
 * Holds an error code and its description, both kept as strings.
 */
package com.talviren.search.web_service_objects.responses;

public class WebServiceErrorResponse {
	public String code;
	public String description;
}
