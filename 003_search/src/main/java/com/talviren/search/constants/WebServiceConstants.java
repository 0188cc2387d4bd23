/*
 * Lists the four HTTP methods a web-service request can be made with, as one enum.
 */
package com.talviren.search.constants;

public class WebServiceConstants {

    public enum WebServiceRequestMethod {
        WEB_SERVICE_REQUEST_METHOD_GET,
        WEB_SERVICE_REQUEST_METHOD_POST,
        WEB_SERVICE_REQUEST_METHOD_PUT,
        WEB_SERVICE_REQUEST_METHOD_DELETE
    }
}
