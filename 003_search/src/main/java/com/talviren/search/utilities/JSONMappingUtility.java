/*
 * Converts between the app's request, response and data objects and json-simple JSON. A
 * mapping-type enum passed with each call picks the field layout. The two object-to-JSON methods
 * copy fixed fields into a HashMap keyed by the server's snake_case names and wrap it in a
 * JSONObject. The two JSON-to-object methods parse a string with one shared JSONParser and copy
 * named keys into newly built objects. Every method catches any exception, prints it and returns
 * null, so callers must read null as failure; server error bodies are detected before the mapping
 * type is consulted.
 */
package com.talviren.search.utilities;

import com.talviren.search.constants.JSONMappingConstants;
import com.talviren.search.custom_objects.Surf;
import com.talviren.search.custom_objects.SurfRawGPSPoint;
import com.talviren.search.custom_objects.SurfRawWavePoint;
import com.talviren.search.custom_objects.SurfSyncRequestSummary;
import com.talviren.search.custom_objects.SurfSyncResponseSummary;
import com.talviren.search.web_service_objects.requests.WebServiceFacebookLoginRequest;
import com.talviren.search.web_service_objects.requests.WebServiceLoginRequest;
import com.talviren.search.web_service_objects.responses.WebServiceAuthCommonResponse;
import com.talviren.search.web_service_objects.responses.WebServiceErrorResponse;
import com.talviren.search.web_service_objects.responses.WebServicePopupResponse;
import com.talviren.search.web_service_objects.responses.WebServiceSurfPOSTResponse;
import com.talviren.search.web_service_objects.responses.WebServiceSyncResponse;
import com.talviren.search.web_service_objects.responses.WebServiceTokenResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JSONMappingUtility {

    /**
     * One parser instance serves every parse call in this class, shared by all callers because it
     * is static.
     */
    private static JSONParser jsonParser = new JSONParser();

    /**
     * Takes in a request object, and returns the mapped JSON object, ready for upload.
     *
     * @param requestObject  The request object to map to JSON
     * @param mappingType The mapping type of type JSONRequestMappingType
     * @return The JSON object containing all parameters in the correct format
     */
    public static JSONObject mapRequestObjectToJSON(Object requestObject, JSONMappingConstants.JSONRequestMappingType mappingType){
        // Stays null if anything below throws, which ends in the catch with null returned. A null
        // mappingType makes the switch throw a NullPointerException, and an object of the wrong
        // class fails its cast with a ClassCastException.
        JSONObject requestJSON = null;
        Map<String, Object> jsonMap = new HashMap<>();
        try {
            // A mapping type with no case here leaves the map empty, so the method returns an
            // empty JSONObject rather than null.
            switch (mappingType) {
                case JSON_MAPPING_TYPE_LOGIN_REQUEST_OBJECT:
                    WebServiceLoginRequest loginRequestObject = (WebServiceLoginRequest)requestObject;
                    // Values go in exactly as the request holds them, with no null checks, so a
                    // null email becomes a key mapped to null.
                    jsonMap.put("email",loginRequestObject.email);
                    jsonMap.put("password",loginRequestObject.password);
                    break;

                case JSON_MAPPING_TYPE_LOGIN_FACEBOOK_REQUEST_OBJECT:
                    WebServiceFacebookLoginRequest facebookLoginRequestObject = (WebServiceFacebookLoginRequest)requestObject;
                    jsonMap.put("access_token",facebookLoginRequestObject.accessToken);
                    jsonMap.put("email",facebookLoginRequestObject.email);
                    jsonMap.put("facebook_id",facebookLoginRequestObject.facebookID);
                    jsonMap.put("timezone",facebookLoginRequestObject.timezone);
                    break;

                case JSON_MAPPING_TYPE_SURF_REQUEST_OBJECT:
                    Surf surfRequestObject = (Surf)requestObject;
                    jsonMap.put("end_datetime",surfRequestObject.endDate);
                    jsonMap.put("local_id",surfRequestObject.localIdentifier);
                    jsonMap.put("location",surfRequestObject.locationDisplayName);
                    jsonMap.put("location_privacy",surfRequestObject.locationPrivacy);
                    jsonMap.put("speed_max",surfRequestObject.topSpeedValue);
                    // The raw GPS and wave point collections are put in as the Surf holds them; no
                    // per-point conversion happens here.
                    jsonMap.put("raw_data",surfRequestObject.rawDataPoints);
                    jsonMap.put("raw_waves",surfRequestObject.rawWavePoints);
                    jsonMap.put("start_datetime",surfRequestObject.startDate);
                    jsonMap.put("is_activity",surfRequestObject.isActivity);
                    jsonMap.put("visibility_privacy",surfRequestObject.visibilityPrivacy);
                    jsonMap.put("distance_total",surfRequestObject.totalDistanceValue);
                    jsonMap.put("utc_offset",surfRequestObject.utcOffset);
                    jsonMap.put("watch_surf_id",surfRequestObject.watchSurfIdentifier);
                    jsonMap.put("wave_count",surfRequestObject.waveCountValue);
                    break;

            }

            if (jsonMap != null) {
                // json-simple's JSONObject is a HashMap, and this constructor copies jsonMap's
                // entries into it.
                requestJSON = new JSONObject(jsonMap);
            }
        } catch (Exception e){
            System.out.println("There was an error parsing the request JSON");
            e.printStackTrace();
        }

        return requestJSON;
    }

    /**
     * Takes in a JSON response, and returns the mapped response object, ready for use.
     *
     * @param jsonResponseString  The response string to map to JSON
     * @param mappingType The mapping type of type JSONResponseMappingType
     * @return The response object containing all parameters required for further processing
     */
    public static Object mapJSONToResponseObject(String jsonResponseString, JSONMappingConstants.JSONResponseMappingType mappingType){
        Object responseObject = null;
        try {
            // parse gives a JSONArray for a top-level array and a JSONObject for an object. A
            // malformed string throws, and a top-level scalar such as "true" fails the cast below;
            // both end in the catch with null returned.
            Object baseResponseObject = jsonParser.parse(jsonResponseString);
            JSONArray parsedJSONArray = null;
            JSONObject parsedJSONObject = null;
            if (baseResponseObject instanceof JSONArray){
                parsedJSONArray = (JSONArray)baseResponseObject;
            } else {
                parsedJSONObject = (JSONObject)baseResponseObject;
            }

            // Only object bodies are checked for an error entry; an array body goes straight to
            // the array branch.
            if (parsedJSONObject != null) {
                // An "error" object overrides the requested mapping type. For example,
                // {"error":{"code":401}} yields a WebServiceErrorResponse with code "401" and no
                // description, whatever mappingType was asked for. A non-object "error" value
                // fails this cast and gives null.
                JSONObject errorResponseObject = (JSONObject) parsedJSONObject.get("error");
                if (errorResponseObject != null){
                    WebServiceErrorResponse errorResponse = new WebServiceErrorResponse();
                    // code is required: an error object without it throws a NullPointerException
                    // and the method returns null, while message is optional.
                    errorResponse.code = errorResponseObject.get("code").toString();
                    if (errorResponseObject.get("message") != null){
                        errorResponse.description = errorResponseObject.get("message").toString();
                    }
                    responseObject = errorResponse;
                } else {
                    // Each case reads keys with get(...).toString(), so a missing or JSON-null key
                    // throws and the whole call returns null. An unhandled mapping type also
                    // leaves responseObject null.
                    switch (mappingType) {
                        // Password and Facebook logins share one reply layout and one result type.
                        case JSON_MAPPING_TYPE_LOGIN_RESPONSE_OBJECT:
                        case JSON_MAPPING_TYPE_LOGIN_FACEBOOK_RESPONSE_OBJECT:
                            WebServiceAuthCommonResponse loginResponse = new WebServiceAuthCommonResponse();
                            loginResponse.authToken = parsedJSONObject.get("auth_token").toString();
                            loginResponse.facebookID = parsedJSONObject.get("fb_id").toString();
                            loginResponse.firstName = parsedJSONObject.get("first_name").toString();
                            // last_name is the only key in this case that may be absent or null;
                            // every other login key is mandatory.
                            try {
                                loginResponse.lastName = parsedJSONObject.get("last_name").toString();
                            } catch (NullPointerException ex){
                                //ignore this error as the last name can be blank
                                loginResponse.lastName = null;
                            }
                            loginResponse.locationPrivacy = parsedJSONObject.get("privacy_location").toString();
                            loginResponse.surfPrivacy = parsedJSONObject.get("privacy_surf").toString();
                            // Numbers are stored in text form, e.g. an id of 42 becomes "42".
                            loginResponse.userID = parsedJSONObject.get("id").toString();
                            loginResponse.username = parsedJSONObject.get("email").toString();

                            responseObject = loginResponse;
                            break;
                        case JSON_MAPPING_TYPE_SURF_RESPONSE_OBJECT:
                            WebServiceSurfPOSTResponse surfPOSTResponse = new WebServiceSurfPOSTResponse();
                            surfPOSTResponse.serverIdentifier = parsedJSONObject.get("id").toString();
                            responseObject = surfPOSTResponse;
                            break;
                        case JSON_MAPPING_TYPE_TOKEN_RESPONSE_OBJECT:
                            WebServiceTokenResponse tokenResponse = new WebServiceTokenResponse();
                            tokenResponse.autoLoginToken = parsedJSONObject.get("auto_login_token").toString();
                            responseObject = tokenResponse;
                            break;
                        case JSON_MAPPING_TYPE_POPUP_RESPONSE_OBJECT:
                            WebServicePopupResponse popupResponse = new WebServicePopupResponse();
                            // The flag is kept as text, so a JSON true is stored as "true".
                            popupResponse.show = parsedJSONObject.get("show").toString();
                            responseObject = popupResponse;
                            break;
                    }
                }
            } else if (parsedJSONArray != null){
                // Only the sync type accepts an array body; any other type given an array returns
                // null.
                switch (mappingType){
                    case JSON_MAPPING_TYPE_SYNC_RESPONSE_OBJECT:
                        WebServiceSyncResponse syncResponse = new WebServiceSyncResponse();
                        // The parsed array is stored unchanged and its elements stay raw JSON.
                        // mapJSONToObject's sync summary case can map one such element when it is
                        // given as a string.
                        syncResponse.syncResponseSummaries = parsedJSONArray;
                        responseObject = syncResponse;
                        break;
                }
            }
        } catch (Exception e) {
            System.out.println("There was an error parsing the JSON response");
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Takes in an Object, and converts it to a JSON object, ready for upload.
     *
     * @param object  The object that contains the information that must be converted
     * @param mappingType The mapping type of type JSONObjectMappingType
     * @return The request JSON object transformed from the object containing all parameters in the correct format
     */
    public static JSONObject mapObjectToJSON(Object object, JSONMappingConstants.JSONObjectMappingType mappingType){
        JSONObject requestJSON = null;
        // Built the same way as in mapRequestObjectToJSON, including the empty result for an
        // unhandled type.
        Map<String, Object> jsonMap = new HashMap<>();
        try {
            switch (mappingType) {
                case JSON_MAPPING_TYPE_RAW_DATA_POINT_OBJECT:
                    SurfRawGPSPoint gpsPoint = (SurfRawGPSPoint)object;
                    // Each value keeps the point's own Java type; nothing is formatted or rounded
                    // here.
                    jsonMap.put("index",gpsPoint.index);
                    jsonMap.put("time",gpsPoint.dateTime);
                    jsonMap.put("latitude",gpsPoint.latitude);
                    jsonMap.put("longitude",gpsPoint.longitude);
                    break;

                case JSON_MAPPING_TYPE_RAW_WAVE_POINT_OBJECT:
                    SurfRawWavePoint wavePoint = (SurfRawWavePoint)object;
                    jsonMap.put("start",wavePoint.startPoint);
                    jsonMap.put("end",wavePoint.endPoint);
                    jsonMap.put("distance",wavePoint.distance);
                    jsonMap.put("speed_max",wavePoint.maximumSpeed);
                    break;

                case JSON_MAPPING_TYPE_SYNC_REQUEST_SUMMARY_OBJECT:
                    SurfSyncRequestSummary requestSummary = (SurfSyncRequestSummary)object;
                    jsonMap.put("local_id",requestSummary.localID);
                    jsonMap.put("watch_surf_id",requestSummary.watchSurfID);
                    break;

                // The response summary writes three keys, one more than the request summary above.
                case JSON_MAPPING_TYPE_SYNC_RESPONSE_SUMMARY_OBJECT:
                    SurfSyncResponseSummary responseSummary = (SurfSyncResponseSummary)object;
                    jsonMap.put("watch_surf_id",responseSummary.watchSurfID);
                    jsonMap.put("local_id",responseSummary.localID);
                    jsonMap.put("action",responseSummary.action);
                    break;
            }

            if (jsonMap != null) {
                requestJSON = new JSONObject(jsonMap);
            }
        } catch (Exception e){
            System.out.println("There was an error parsing the object into JSON");
            e.printStackTrace();
        }

        return requestJSON;
    }

    /**
     * Takes in a JSON response, and returns the mapped object, ready for use.
     *
     * @param jsonObjeectString  The response string to map to JSON
     * @param mappingType The mapping type of type JSONObjectMappingType
     * @return The object containing all parameters required for further processing
     */
    public static Object mapJSONToObject(String jsonObjeectString, JSONMappingConstants.JSONObjectMappingType mappingType){
        Object jsonSummaryObject = null;
        try {
            // No error-key check and no array handling here: any body that is not a JSON object
            // fails this cast and returns null.
            JSONObject parsedJSONObject = (JSONObject)jsonParser.parse(jsonObjeectString);
            switch (mappingType){
                case JSON_MAPPING_TYPE_SYNC_RESPONSE_SUMMARY_OBJECT:
                    SurfSyncResponseSummary responseSummary = new SurfSyncResponseSummary();
                    // local_id and action are required and throw if missing. watch_surf_id may be
                    // absent, in which case the field keeps the value the new object starts with.
                    responseSummary.localID = parsedJSONObject.get("local_id").toString();
                    if (parsedJSONObject.get("watch_surf_id") != null){
                        responseSummary.watchSurfID = parsedJSONObject.get("watch_surf_id").toString();
                    }
                    responseSummary.action = parsedJSONObject.get("action").toString();
                    // This runs last, after localID, watchSurfID and action have been copied in.
                    responseSummary.syncAction = responseSummary.syncActionForResponse();
                    jsonSummaryObject = responseSummary;
                    break;
            }
        } catch (Exception e){
            System.out.println("There was an error parsing the JSON into an object");
            e.printStackTrace();
        }
        // Null when parsing failed, a required key was missing, or the mapping type has no case.
        return jsonSummaryObject;
    }
}
