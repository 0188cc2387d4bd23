/*
 * Holds the signed-in user and drives the login flows around it. A password login maps an email
 * and password to JSON and posts it to the auth/login endpoint through
 * WebServiceOperationsUtility. It then maps the reply back and, on success, copies its fields into
 * an AuthenticatedUser kept in loggedInUser. The auto-login token request reads that user's
 * userID, and logout clears the user and resets the Facebook credentials. Facebook login is handed
 * to FacebookOperationUtility together with the caller's listener.
 */
package com.talviren.search.utilities;

import com.talviren.search.constants.JSONMappingConstants;
import com.talviren.search.custom_objects.AuthenticatedUser;
import com.talviren.search.web_service_objects.requests.WebServiceLoginRequest;
import com.talviren.search.web_service_objects.responses.WebServiceAuthCommonResponse;
import com.talviren.search.web_service_objects.responses.WebServiceErrorResponse;
import com.talviren.search.web_service_objects.responses.WebServiceTokenResponse;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.json.simple.JSONObject;

public class LoginUtility {

    /**
     * Returns the shared instance of the Login Utility (singleton)
     *
     * @return The shared instance of this class
     */
    public static LoginUtility getSharedInstance() {
        // The instance is built when the class is initialised, before any call can reach this
        // method.
        return sharedInstance;
    }

    private static LoginUtility sharedInstance = new LoginUtility();

    /**
     * Set in this class only by a successful processManualLogin and cleared by logout; because it
     * is public, other code can also assign it.
     */
    public AuthenticatedUser loggedInUser;

    public void executeFacebookLogin(final FacebookOperationUtility.FacebookLoginListener listener){
        // The outcome goes to the listener, not to this method, and loggedInUser is not touched
        // here.
        FacebookOperationUtility.getSharedInstance().showFacebookLoginScreen(listener);
    }

    public boolean processManualLogin(String emailString, String passwordString){
        boolean loginStatus = false;
        WebServiceLoginRequest loginRequest = new WebServiceLoginRequest();
        loginRequest.email = emailString;
        loginRequest.password = passwordString;
        try {
            JSONObject loginRequestJSON = JSONMappingUtility.mapRequestObjectToJSON(loginRequest, JSONMappingConstants.JSONRequestMappingType.JSON_MAPPING_TYPE_LOGIN_REQUEST_OBJECT);
            String jsonResponseString = WebServiceOperationsUtility.getSharedInstance().submitWebServicePOSTRequest(loginRequestJSON,null,"auth/login",false,10);
            // The string "TIMEOUT" marks a failed request. A null reply would throw on equals, be
            // caught below and also return false.
            if (jsonResponseString.equals("TIMEOUT")){
                // JavaFX dialogs must be created on the application thread, so the alert is queued
                // with runLater and false is returned without waiting for it.
                Platform.runLater(() -> {
                    Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                    errorAlert.setContentText("Internet connection is required!");
                    errorAlert.show();
                });
                return false;
            }

            Object responseObject = JSONMappingUtility.mapJSONToResponseObject(jsonResponseString,JSONMappingConstants.JSONResponseMappingType.JSON_MAPPING_TYPE_LOGIN_RESPONSE_OBJECT);
            // A null result, which the mapper returns for unparseable or incomplete replies,
            // leaves loginStatus false and prints nothing.
            if (responseObject != null) {
                if (responseObject instanceof WebServiceErrorResponse) {
                    WebServiceErrorResponse errorResponse = (WebServiceErrorResponse) responseObject;
                    System.out.println("An error occurred during login. Code: " + errorResponse.code + ". Description: " + errorResponse.description);
                    loginStatus = false;
                } else if (responseObject instanceof WebServiceAuthCommonResponse) {
                    WebServiceAuthCommonResponse successLoginResponse = (WebServiceAuthCommonResponse) responseObject;
                    AuthenticatedUser authenticatedUser = new AuthenticatedUser();
                    authenticatedUser.authToken = successLoginResponse.authToken;
                    authenticatedUser.userID = successLoginResponse.userID;
                    authenticatedUser.username = successLoginResponse.username;
                    authenticatedUser.firstName = successLoginResponse.firstName;
                    authenticatedUser.lastName = successLoginResponse.lastName;
                    authenticatedUser.facebookID = successLoginResponse.facebookID;
                    authenticatedUser.locationPrivacy = successLoginResponse.locationPrivacy;
                    authenticatedUser.surfPrivacy = successLoginResponse.surfPrivacy;
                    // The stored user is replaced only on success, so a failed attempt leaves any
                    // earlier loggedInUser in place.
                    this.loggedInUser = authenticatedUser;
                    loginStatus = true;
                } else {
                    loginStatus = false;
                    System.out.println("Unknown error occurred during login");
                }
            }
        } catch (Exception e){
            System.out.println("An exception occurred during login.");
            e.printStackTrace();
            loginStatus = false;
        }
        return loginStatus;
    }

    public String requestAutoLoginToken(){
        String autoLoginTokenString = null;
        try {
            // With nobody logged in, loggedInUser is null and reading userID throws; the catch
            // then makes the method return null.
            String jsonResponseString = WebServiceOperationsUtility.getSharedInstance().submitWebServiceGETRequest("account/request_auto_token",sharedInstance.loggedInUser.userID,true);
            Object responseObject = JSONMappingUtility.mapJSONToResponseObject(jsonResponseString, JSONMappingConstants.JSONResponseMappingType.JSON_MAPPING_TYPE_TOKEN_RESPONSE_OBJECT);
            if (responseObject != null) {
                if (responseObject instanceof WebServiceErrorResponse) {
                    WebServiceErrorResponse errorResponse = (WebServiceErrorResponse) responseObject;
                    System.out.println("An error occurred during token refresh. Code: " + errorResponse.code + ". Description: " + errorResponse.description);
                } else if (responseObject instanceof WebServiceTokenResponse) {
                    WebServiceTokenResponse tokenResponse = (WebServiceTokenResponse) responseObject;
                    autoLoginTokenString = tokenResponse.autoLoginToken;
                } else {
                    System.out.println("Unknown error occurred during token refresh");
                }
            }
        } catch (Exception e){
            System.out.println("An exception occurred during token refresh.");
            e.printStackTrace();
        }
        // Null unless the reply mapped to a WebServiceTokenResponse.
        return autoLoginTokenString;
    }

    public void logout(){
        // The local user is cleared before the Facebook credentials are reset.
        loggedInUser = null;
        FacebookOperationUtility.getSharedInstance().resetFacebookCredentials();
    }

}
