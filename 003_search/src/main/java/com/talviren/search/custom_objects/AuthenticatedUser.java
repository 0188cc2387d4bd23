/*
 * Holds the signed-in account's token, identity, display names, privacy settings and linked
 * social-network ID as plain public fields.
 */
package com.talviren.search.custom_objects;

public class AuthenticatedUser {
	public String authToken;
	public String userID;
	public String username;
	public String firstName;
	public String lastName;
	public String surfPrivacy;
	public String locationPrivacy;
	public String facebookID;
}
