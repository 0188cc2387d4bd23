/*
 * Holds only the email and password fields of a login request.
 */
package com.talviren.search.web_service_objects.requests;

public class WebServiceLoginRequest {
	public String email;
	public String password;
}
