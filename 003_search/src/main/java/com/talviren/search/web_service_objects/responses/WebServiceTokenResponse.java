/*
 * Holds one auto-login token string, with no behaviour beyond the field.
 */
package com.talviren.search.web_service_objects.responses;

public class WebServiceTokenResponse {
	public String autoLoginToken;
}
