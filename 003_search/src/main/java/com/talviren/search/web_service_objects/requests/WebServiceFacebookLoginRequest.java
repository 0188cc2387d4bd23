/*
 * Carries an ID, email, access token and timezone as public fields.
 */
package com.talviren.search.web_service_objects.requests;

public class WebServiceFacebookLoginRequest {
	public String facebookID;
	public String email;
	public String accessToken;
	public String timezone;
}
