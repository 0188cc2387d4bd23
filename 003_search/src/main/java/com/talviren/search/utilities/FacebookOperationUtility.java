/*
 * Logs a user in with Facebook and then into the app's web service. showFacebookLoginScreen
 * registers the listener, opens a JavaFX window whose WebView loads the Facebook login dialog, and
 * starts a timer. When a loaded page's address holds a code, the document listener stores it in
 * codeSubstring and closes the window. The next timer tick exchanges the code for an access token
 * and reads email and ID from the profile; a separate thread then posts them to
 * auth/login_facebook and stores the authenticated user in LoginUtility. Each outcome, including
 * the user closing the window, is published as a FacebookLoginEvent that ends the login, and the
 * code, email, ID and token fields are shared by the JavaFX, timer and login threads.
 */
package com.talviren.search.utilities;

import com.talviren.search.constants.FacebookConstants;
import com.talviren.search.constants.JSONMappingConstants;
import com.talviren.search.custom_objects.AuthenticatedUser;
import com.talviren.search.web_service_objects.requests.WebServiceFacebookLoginRequest;
import com.talviren.search.web_service_objects.responses.WebServiceAuthCommonResponse;
import com.talviren.search.web_service_objects.responses.WebServiceErrorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;

/**
 * Singleton whose fields hold the state of a single login, so each new login reuses the same
 * fields as the last one.
 */
public class FacebookOperationUtility {

    //region IVARs
    private static FacebookOperationUtility sharedInstance = new FacebookOperationUtility();

    private Timer facebookPreLoginTimer;
    /**
     * Set on the JavaFX thread by the document listener and read by the timer thread; a non-null
     * value is what makes a tick start the token exchange.
     */
    private String codeSubstring;
    /**
     * These three are filled by respondToFacebookPreLoginEvent only when the profile has both a
     * non-empty email and ID, and are then passed to processFacebookLogin.
     */
    private String userEmail;
    private String userFacebookID;
    private String userAccessToken;

    public static FacebookOperationUtility getSharedInstance() { return sharedInstance; }
    //endregion

    //region URL Construction
    public static String facebookLoginURL() {
        // Constant values are joined as they stand, without URL encoding, so they must already be
        // valid inside a query string.
        return FacebookConstants.FacebookLoginDialogURL +
                "?client_id=" + FacebookConstants.FacebookAppID +
                "&redirect_uri=" + FacebookConstants.FacebookRedirectURL +
                "&scope=" + FacebookConstants.FacebookReadPermissions;
    }

    /**
     * Same parameters as the dialog URL plus the app secret and the code; facebookOAuthAccessToken
     * requests this URL to exchange the code for a token.
     */
    public static String facebookOAuthFullURLForLoginCode(String loginCode) {
        return FacebookConstants.FacebookLoginOAuthURL +
                "?client_id=" + FacebookConstants.FacebookAppID +
                "&redirect_uri=" + FacebookConstants.FacebookRedirectURL +
                "&scope=" + FacebookConstants.FacebookReadPermissions +
                "&client_secret=" + FacebookConstants.FacebookAppSecret +
                "&code=" + loginCode;
    }
    //endregion

    //region Show Facebook Login
    public void showFacebookLoginScreen(FacebookLoginListener facebookLoginListener) {
        //region Listener
        addFacebookLoginListener(facebookLoginListener);
        //endregion

        //region Screen IVARs
        String windowTitle = LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationFacebookLoginScreenTitleText");
        double windowWidth = 500.0;
        double windowHeight = 500.0;
        //endregion

        //region Create Window
        final Stage secondaryStage = new Stage();
        secondaryStage.setTitle(windowTitle);
        secondaryStage.setWidth(windowWidth);
        secondaryStage.setHeight(windowHeight);
        secondaryStage.setResizable(false);

        // Fires when the user closes the window; Stage.close() called from code raises no close
        // request, so closing the window after a code arrives does not cancel the login.
        secondaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent t) {
                onCancel();
            }
        });
        //endregion

        //region Create Web Browser ViewController
        Scene scene  = new Scene(new Group());
        VBox root = new VBox();

        final WebView browser = new WebView();
        WebEngine webEngine = browser.getEngine();
        // Set before load so the login page is requested with this user agent.
        webEngine.setUserAgent(FacebookConstants.FacebookLoginUserAgent);
        //endregion

        //region Load Facebook Login URL
        webEngine.load(facebookLoginURL());
        //endregion

        //region Run Web Browser
        root.getChildren().addAll(browser);

        scene.setRoot(root);

        secondaryStage.setScene(scene);
        secondaryStage.show();
        //endregion

        //region Facebook Login Response Checker
        webEngine.documentProperty().addListener(new ChangeListener<Document>() {
            @Override
            public void changed(ObservableValue<? extends Document> observableValue, Document oldDocument, Document newDocument) {
                // Runs on every document change. The text after the last "code=" is taken up to any
                // further parameter or fragment, so "...?code=abc#_=_" yields "abc".
                if ((newDocument != null) && (newDocument.getBaseURI() != null) && (newDocument.getBaseURI().contains("code="))) {
                    //region Code substring
                    String codeQuery = "code=";
                    String codeSubstring = newDocument.getBaseURI().substring(newDocument.getBaseURI().lastIndexOf(codeQuery) + codeQuery.length()).split("[&#]")[0];
                    //endregion

                    //region Store code for the timer
                    FacebookOperationUtility.this.codeSubstring = codeSubstring;
                    //endregion

                    //region Close Window
                    secondaryStage.close();
                    //endregion
                }
            }
        });
        //endregion

        //region Run Timer
        facebookPreLoginTimer = new Timer();
        // The first check runs 500 ms after the window is shown and then every 500 ms on the
        // Timer's thread, apart from the JavaFX thread that sets codeSubstring.
        facebookPreLoginTimer.schedule(new FacebookLoginCheckTimerTask(), 500, 500);
        //endregion
    }

    /**
     * Runs on the JavaFX thread; stops the checks and publishes CANCELED, which also clears the
     * listeners, while codeSubstring is left as it is.
     */
    private void onCancel() {
        facebookPreLoginTimer.cancel();
        publishFacebookLoginEvent(new FacebookLoginEvent(FacebookLoginStatus.FACEBOOK_LOGIN_CANCELED, null), true);
    }
    //endregion

    //region Facebook Statuses
    public enum FacebookPreLoginStatus {
        FACEBOOK_PRE_LOGIN_CODE_OBTAINED,
        FACEBOOK_PRE_LOGIN_FAILED_ERROR
    }

    /**
     * Each of these is published with the end flag, so every published event clears the listeners
     * and ends the login.
     */
    public enum FacebookLoginStatus {
        FACEBOOK_LOGIN_SUCCESSFUL,
        FACEBOOK_LOGIN_FAILED_ERROR,
        FACEBOOK_LOGIN_FAILED_UNKNOWN,
        FACEBOOK_LOGIN_CANCELED
    }
    //endregion

    //region Facebook Action
    private class FacebookLoginCheckTimerTask extends TimerTask {

        /**
         * While codeSubstring is null a tick does nothing; a code left from an earlier login is
         * used at once unless resetFacebookCredentials has cleared it.
         */
        @Override
        public void run() {
            //region Check codeSubstring
            if (codeSubstring != null) {

                try {
                    // Runs the token exchange and profile request on the timer thread and cancels
                    // the timer. The result only says whether email and ID were found. When it is
                    // false, the login ends as failed.
                    boolean preLoginSuccessful = respondToFacebookPreLoginEvent(new FacebookPreLoginEvent(FacebookPreLoginStatus.FACEBOOK_PRE_LOGIN_CODE_OBTAINED, codeSubstring, null));
                    if (preLoginSuccessful) {

                        // The web-service login runs on its own thread using the fields the
                        // pre-login filled, and its result event is published from that thread.
                        Thread facebookLoginThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean processFacebookLoginSuccess = processFacebookLogin(userFacebookID, userEmail, userAccessToken);
                                if (processFacebookLoginSuccess) {
                                    publishFacebookLoginEvent(new FacebookLoginEvent(FacebookLoginStatus.FACEBOOK_LOGIN_SUCCESSFUL, null), true);
                                }
                                else {
                                    publishFacebookLoginEvent(new FacebookLoginEvent(FacebookLoginStatus.FACEBOOK_LOGIN_FAILED_UNKNOWN, null), true);
                                }
                            }
                        });
                        facebookLoginThread.start();
                    }
                    else {
                        // The timer is already cancelled here, since
                        // respondToFacebookPreLoginEvent cancels it for CODE_OBTAINED.
                        publishFacebookLoginEvent(new FacebookLoginEvent(FacebookLoginStatus.FACEBOOK_LOGIN_FAILED_UNKNOWN, null), true);
                    }
                }
                catch (Exception e) {
                    // The exception may come before the timer is cancelled, so it is cancelled here.
                    facebookPreLoginTimer.cancel();
                    publishFacebookLoginEvent(new FacebookLoginEvent(FacebookLoginStatus.FACEBOOK_LOGIN_FAILED_ERROR, e), true);
                    e.printStackTrace();
                }
            }
            //endregion
        }
    }


    /**
     * Returns true only when the code yields a token and the profile holds a non-empty email and
     * ID, which are then stored with the token. Both statuses cancel the timer, but only after the
     * requests finish, so an exception from them skips the cancel and reaches the task's catch.
     * For FAILED_ERROR the event's exception is printed, so it must not be null, and the result is
     * false.
     */
    private boolean respondToFacebookPreLoginEvent(FacebookPreLoginEvent facebookPreLoginEvent) {
        boolean processFacebookPreLoginSuccess = false;

        boolean shouldCancelTimer = false;

        if (facebookPreLoginEvent.facebookPreLoginStatus == FacebookPreLoginStatus.FACEBOOK_PRE_LOGIN_CODE_OBTAINED) {
            //region Kill timer
            shouldCancelTimer = true;
            //endregion

            //region Get Facebook OAuth Access Token
            String facebookOAuthAccessToken = facebookOAuthAccessToken(facebookPreLoginEvent.loginCode);
            //endregion

            //region Get User Details from Facebook
            if (facebookOAuthAccessToken != null) {

                //region Facebook User Profile URL
                String facebookUserProfileURL = FacebookConstants.FacebookUserProfileURL + facebookOAuthAccessToken;
                //endregion

                //region Facebook Web Service Request
                String facebookUserProfileResponse = WebServiceOperationsUtility.getSharedInstance().submitFacebookWebServiceGETRequest(facebookUserProfileURL);
                // JSONValue.parse gives null for text it cannot parse, and a reply that is not a
                // JSON object fails the cast; either way an exception reaches the timer task's
                // catch and ends the login with FAILED_ERROR.
                JSONObject facebookUserProfileJSONObject = (JSONObject)JSONValue.parse(facebookUserProfileResponse);

                Object facebookEmailObj = facebookUserProfileJSONObject.get("email");
                Object facebookIDObj = facebookUserProfileJSONObject.get("id");
                //endregion

                //region Validate Facebook Email and Facebook ID
                if (((facebookEmailObj == null) || (facebookEmailObj.equals("")))||
                        (facebookIDObj == null) || (facebookIDObj.equals(""))) {
                    // A missing or empty email or ID leaves the earlier field values untouched.
                    processFacebookPreLoginSuccess = false;
                }
                else {
                    //region User Email
                    userEmail = facebookEmailObj.toString();
                    //endregion

                    //region User Facebook ID
                    userFacebookID = facebookIDObj.toString();
                    //endregion

                    //region User Access Token
                    userAccessToken = facebookOAuthAccessToken;
                    //endregion

                    //region Set Success
                    processFacebookPreLoginSuccess = true;
                    System.out.println("Facebook pre-login was successful. Sending to web service.");
                    //endregion
                }
                //endregion
            }
            //endregion
            else {
                processFacebookPreLoginSuccess = false;
            }

        }
        else if (facebookPreLoginEvent.facebookPreLoginStatus == FacebookPreLoginStatus.FACEBOOK_PRE_LOGIN_FAILED_ERROR) {
            //region Kill timer
            shouldCancelTimer = true;
            //endregion

            //region Print Exception
            System.out.println("An error occurred during Facebook login.");
            facebookPreLoginEvent.thrownException.printStackTrace();
            //endregion
        }


        if (shouldCancelTimer) {
            // cancel only prevents later ticks; the current tick still goes on to start the login
            // thread.
            facebookPreLoginTimer.cancel();
        }

        return processFacebookPreLoginSuccess;
    }
    //endregion

    //region Facebook OAuth Access Token
    private String facebookOAuthAccessToken(String loginCode) {
        // Returns the token only when the raw reply contains both "access_token" and "expires" as
        // text, which a key such as "expires_in" also satisfies; otherwise, or when the reply is
        // not valid JSON, it returns null. A null reply would throw in contains and reach the
        // timer task's catch.
        String facebookOAuthFullURLForLoginCode = facebookOAuthFullURLForLoginCode(loginCode);

        String facebookOAuthResponse = WebServiceOperationsUtility.getSharedInstance().submitFacebookWebServiceGETRequest(facebookOAuthFullURLForLoginCode);

        if (facebookOAuthResponse.contains("access_token") && facebookOAuthResponse.contains("expires")) {

            //region Get 'access_token' from Facebook OAuth response
            JSONParser parser = new JSONParser();
            JSONObject jsonAccessToken = null;
            try {
                jsonAccessToken = (JSONObject) parser.parse(facebookOAuthResponse);
                // A non-string access_token value throws ClassCastException here, which is not a
                // ParseException and so leaves this method.
                return (String)jsonAccessToken.get("access_token");
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
            //endregion

        }
        else {
            return null;
        }
    }

    /**
     * loginCode is read for CODE_OBTAINED and thrownException for FAILED_ERROR.
     */
    private class FacebookPreLoginEvent {
        public FacebookPreLoginStatus facebookPreLoginStatus;
        public String loginCode;
        public Exception thrownException;

        public FacebookPreLoginEvent(FacebookPreLoginStatus facebookPreLoginStatus, String loginCode, Exception thrownException) {
            this.facebookPreLoginStatus = facebookPreLoginStatus;
            this.loginCode = loginCode;
            this.thrownException = thrownException;
        }
    }
    //endregion

    //region Facebook Login Listener
    private List<FacebookLoginListener> facebookLoginListeners = new ArrayList<>();

    /**
     * thrownException is set only for FAILED_ERROR, from the timer task's catch; the other
     * statuses carry null.
     */
    public class FacebookLoginEvent {
        public FacebookLoginStatus loginStatus;
        public Exception thrownException;

        public FacebookLoginEvent(FacebookLoginStatus loginStatus, Exception thrownException) {
            this.loginStatus = loginStatus;
            this.thrownException = thrownException;
        }
    }

    private void addFacebookLoginListener(FacebookLoginListener listener) {
        facebookLoginListeners.add(listener);
    }

    private void removeAllFacebookLoginListeners() {
        facebookLoginListeners = new ArrayList<>();
    }

    /**
     * Listeners are called synchronously on whichever thread publishes: the JavaFX thread for a
     * cancel, the timer thread for pre-login failures and errors, or the login thread for the
     * web-service result.
     */
    private void publishFacebookLoginEvent(FacebookLoginEvent facebookLoginEvent, boolean shouldEndFacebookLogin) {
        for (FacebookLoginListener listener : facebookLoginListeners) {
            listener.onFacebookLoginEvent(facebookLoginEvent);
        }
        if (shouldEndFacebookLogin) {
            removeAllFacebookLoginListeners();
        }
    }

    public static interface FacebookLoginListener {
        public void onFacebookLoginEvent(FacebookLoginEvent facebookLoginEvent);
    }
    //endregion

    //region Process Facebook Login
    public void resetFacebookCredentials() {
        codeSubstring = null;
        userEmail = null;
        userFacebookID = null;
        userAccessToken = null;
    }

    /**
     * Posts email, token and ID to auth/login_facebook and returns true only when the reply maps
     * to a WebServiceAuthCommonResponse, after copying it into an AuthenticatedUser. An error
     * response, an unknown object, a null mapping or any exception returns false, and only the
     * null mapping goes unlogged.
     */
    private boolean processFacebookLogin(String userFacebookID, String userEmail, String userAccessToken) {
        boolean processFacebookLoginSuccess = false;

        WebServiceFacebookLoginRequest facebookLoginRequestObject = new WebServiceFacebookLoginRequest();

        facebookLoginRequestObject.email = userEmail;
        facebookLoginRequestObject.accessToken = userAccessToken;
        facebookLoginRequestObject.facebookID = userFacebookID;

        try {
            JSONObject facebookLoginJSONRequest = JSONMappingUtility.mapRequestObjectToJSON(facebookLoginRequestObject, JSONMappingConstants.JSONRequestMappingType.JSON_MAPPING_TYPE_LOGIN_FACEBOOK_REQUEST_OBJECT);
            String loginResponseJSON = WebServiceOperationsUtility.getSharedInstance().submitWebServicePOSTRequest(facebookLoginJSONRequest, null, "auth/login_facebook", false);

            Object facebookLoginResponseObject = JSONMappingUtility.mapJSONToResponseObject(loginResponseJSON, JSONMappingConstants.JSONResponseMappingType.JSON_MAPPING_TYPE_LOGIN_FACEBOOK_RESPONSE_OBJECT);
            if (facebookLoginResponseObject != null) {
                if (facebookLoginResponseObject instanceof WebServiceErrorResponse) {
                    WebServiceErrorResponse errorResponse = (WebServiceErrorResponse)facebookLoginResponseObject;

                    System.out.println("An error occurred during Facebook login. Code: " + errorResponse.code + ". Description: " + errorResponse.description);
                    processFacebookLoginSuccess = false;
                }
                else if (facebookLoginResponseObject instanceof WebServiceAuthCommonResponse) {
                    WebServiceAuthCommonResponse loginResponse = (WebServiceAuthCommonResponse)facebookLoginResponseObject;

                    AuthenticatedUser authenticatedUser = new AuthenticatedUser();

                    authenticatedUser.authToken = loginResponse.authToken;
                    authenticatedUser.userID = loginResponse.userID;
                    authenticatedUser.username = loginResponse.username;
                    authenticatedUser.firstName = loginResponse.firstName;
                    authenticatedUser.lastName = loginResponse.lastName;
                    authenticatedUser.facebookID = loginResponse.facebookID;
                    authenticatedUser.locationPrivacy = loginResponse.locationPrivacy;
                    authenticatedUser.surfPrivacy = loginResponse.surfPrivacy;

                    // Storing the user on LoginUtility's shared instance is the lasting effect
                    // behind the success event that listeners receive.
                    LoginUtility.getSharedInstance().loggedInUser = authenticatedUser;

                    processFacebookLoginSuccess = true;
                }
                else {
                    System.out.println("Unknown error occurred during Facebook login");
                    processFacebookLoginSuccess = false;
                }
            }
        }
        catch (Exception e) {
            System.out.println("An exception occurred during Facebook login.");
            e.printStackTrace();
            processFacebookLoginSuccess = false;
        }

        return processFacebookLoginSuccess;
    }
    //endregion
}
