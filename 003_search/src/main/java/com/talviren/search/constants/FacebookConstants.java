/*
 * Holds the OAuth sign-in URLs and fixed login settings as constants; each URL is resolved once,
 * when the class loads, by signInURL.
 */
package com.talviren.search.constants;

/**
 * The social sign-in endpoints. The system property "facebook.base" puts all of them under one
 * other base URL (the sign-in stand-in on loopback).
 */
public class FacebookConstants {

    /**
     * This field must stay above the URL fields. Static fields initialise top to bottom, so below
     * them it would still be null when they are built, and each URL would keep its public form.
     */
    private static final String SignInBase = System.getProperty("facebook.base");

    public static final String FacebookLoginDialogURL = signInURL("https://www.facebook.com/v2.8/dialog/oauth", "/dialog/oauth");
    public static final String FacebookLoginOAuthURL = signInURL("https://graph.facebook.com/v2.8/oauth/access_token", "/oauth/access_token");
    public static final String FacebookUserProfileURL = signInURL("https://graph.facebook.com/v2.8/me?fields=id,email&access_token=", "/me?fields=id,email&access_token=");
    public static final String FacebookRedirectURL = signInURL("https://www.facebook.com/connect/login_success.html", "/connect/login_success.html");
    public static final String FacebookAppID = "FACEBOOK_APP_ID";
    public static final String FacebookAppSecret = "FACEBOOK_APP_SECRET";
    public static final String FacebookReadPermissions = "public_profile,email";
    public static final String FacebookLoginUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    /**
     * With no base, the full URL is kept. With base B, the result is B plus the path, e.g. B +
     * "/oauth/access_token" for the token URL, so the version segment is dropped.
     */
    private static String signInURL(String url, String path) {
        return SignInBase == null ? url : SignInBase + path;
    }
}
