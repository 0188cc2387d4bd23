/*
 * Asks the web service whether a popup should be shown for a code and returns the show value of
 * the mapped response; "" means an empty reply, and null means an error response, an unknown
 * object or an exception.
 */
package com.talviren.search.utilities;

import com.talviren.search.constants.JSONMappingConstants;
import com.talviren.search.web_service_objects.responses.WebServiceErrorResponse;
import com.talviren.search.web_service_objects.responses.WebServicePopupResponse;

public class ClubUtility {
    //region IVARs
    private static ClubUtility sharedInstance = new ClubUtility();

    public static ClubUtility getSharedInstance() { return sharedInstance; }
    //endregion

    //region Popup Check
    public String checkPopup(String code) {
        String to_return = null;

        try {

            String endpoint = "antavo/popup/" + code;
            System.out.println("Club endpoint: " + endpoint);
            String popupJSONResponse = WebServiceOperationsUtility.getSharedInstance().submitWebServiceGETRequest(endpoint, null, true);
            System.out.println("Club response: " + popupJSONResponse);
            // A null reply or any two-character body, such as "{}", counts as no popup and returns
            // "" before any mapping.
            if (popupJSONResponse == null || popupJSONResponse.length() == 2) {
                return "";
            }

            // Only a WebServicePopupResponse yields a value; an error response or any other object
            // is logged and falls through to the null result.
            Object popupResponseObject = JSONMappingUtility.mapJSONToResponseObject(popupJSONResponse, JSONMappingConstants.JSONResponseMappingType.JSON_MAPPING_TYPE_POPUP_RESPONSE_OBJECT);
            if (popupResponseObject != null) {
                if (popupResponseObject instanceof WebServiceErrorResponse) {
                    WebServiceErrorResponse errorResponse = (WebServiceErrorResponse)popupResponseObject;

                    System.out.println("An error occurred during token refresh. Code: " + errorResponse.code + ". Description: " + errorResponse.description);
                }
                else if (popupResponseObject instanceof WebServicePopupResponse) {
                    WebServicePopupResponse popupResponse = (WebServicePopupResponse)popupResponseObject;
                    return popupResponse.show;
                }
                else {
                    System.out.println("Unknown error occurred during token refresh");
                }
            }
        }
        catch (Exception e) {
            // Any exception from the request or the mapping is printed and also ends with null.
            System.out.println("An exception occurred during token refresh.");
            e.printStackTrace();
        }

        return to_return;
    }
    //endregion

}
