/*
 * Holds the auth token, user identity, names, privacy settings and external ID, all as plain
 * strings.
 */
package com.talviren.search.web_service_objects.responses;

public class WebServiceAuthCommonResponse {
	public String authToken;
	public String userID;
	public String username;
	public String firstName;
	public String lastName;
	public String surfPrivacy;
	public String locationPrivacy;
	public String facebookID;
}
