/*
 * Sends HTTP requests to a JSON web service and returns each response body as a string. The public
 * submit methods build the full URL, method and headers through constructWebServiceRequest, then
 * pass the request to submitWebServiceRequest. That method opens a fresh HttpClient per call,
 * optionally applies a timeout in seconds via setTimeout, reads the body and re-serializes it as
 * JSON. The raw GET for absolute URLs is the exception: it skips the base URL, the headers and the
 * JSON step. Failures are printed to standard output and become return values, either null or the
 * string TIMEOUT for I/O errors, and a single eagerly created instance is shared through
 * getSharedInstance.
 */
package com.talviren.search.utilities;

import com.talviren.search.constants.WebServiceConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class WebServiceOperationsUtility {
	
	/**
	 * Created when the class is initialised, so getSharedInstance never returns null.
	 */
	private static WebServiceOperationsUtility sharedInstance = new WebServiceOperationsUtility();
	
	public static WebServiceOperationsUtility getSharedInstance() {
		return sharedInstance;
	}
	
	/**
	 * Fetches an absolute URL as given, with no base prefix, custom headers, timeout or JSON
	 * parsing. Each body line is returned followed by a newline, so a body "a\r\nb" becomes
	 * "a\nb\n". Any exception yields null, including a response that carries no entity.
	 */
	public String submitFacebookWebServiceGETRequest(String webServiceURL) {
		String responseString;
		HttpGet facebookRequest = new HttpGet(webServiceURL);
		
		// Both client and response are closed by try-with-resources once the body is read, even on
		// failure, so no client is reused between calls.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse webServiceResponse = httpClient.execute(facebookRequest)) {
			
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(webServiceResponse.getEntity().getContent(), "UTF-8"));
			
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			
			responseString = stringBuilder.toString();
		} catch (Exception e) {
			responseString = null;
			System.out.println("An error occurred whilst sending Facebook web service request");
			e.printStackTrace();
		}
		
		return responseString;
	}
	
	/**
	 * Appends the parameter as an extra path segment, e.g. path "surfs" with parameter "17"
	 * becomes "surfs/17". A null parameter leaves the path unchanged, and the default timeouts
	 * apply.
	 */
	public String submitWebServiceGETRequest(String webServicePath, String getParameter, boolean requiresAuthToken) {
		if (getParameter != null) {
			webServicePath += ("/" + getParameter);
		}
		
		HttpRequestBase getRequest = constructWebServiceRequest(null, null, webServicePath, WebServiceConstants.WebServiceRequestMethod.WEB_SERVICE_REQUEST_METHOD_GET, requiresAuthToken);
		return submitWebServiceRequest(getRequest);
	}
	
	public String submitWebServicePOSTRequest(JSONObject jsonObjectBody, JSONArray jsonArrayBody, String webServicePath, boolean requiresAuthToken) {
		// Passing -1 tells setTimeout to keep the client's default timeouts.
		return submitWebServicePOSTRequest(jsonObjectBody, jsonArrayBody, webServicePath, requiresAuthToken, -1);
	}
	
	/**
	 * The timeout is in seconds. If neither body is given, constructWebServiceRequest returns null
	 * and that null is passed on to submitWebServiceRequest.
	 */
	public String submitWebServicePOSTRequest(JSONObject jsonObjectBody, JSONArray jsonArrayBody, String webServicePath, boolean requiresAuthToken, int timeout) {
		HttpRequestBase postRequest = constructWebServiceRequest(jsonObjectBody, jsonArrayBody, webServicePath, WebServiceConstants.WebServiceRequestMethod.WEB_SERVICE_REQUEST_METHOD_POST, requiresAuthToken);
		return submitWebServiceRequest(postRequest, timeout);
	}
	
	public String submitWebServicePUTRequest(JSONObject jsonObjectBody, JSONArray jsonArrayBody, String webServicePath, boolean requiresAuthToken) {
		HttpRequestBase putRequest = constructWebServiceRequest(jsonObjectBody, jsonArrayBody, webServicePath, WebServiceConstants.WebServiceRequestMethod.WEB_SERVICE_REQUEST_METHOD_PUT, requiresAuthToken);
		return submitWebServiceRequest(putRequest);
	}
	
	/**
	 * Mirrors the GET variant: an optional trailing path segment, no body and default timeouts.
	 */
	public String submitWebServiceDELETERequest(String webServicePath, String deleteParameter, boolean requiresAuthToken) {
		if (deleteParameter != null) {
			webServicePath += ("/" + deleteParameter);
		}
		
		HttpRequestBase deleteRequest = constructWebServiceRequest(null, null, webServicePath, WebServiceConstants.WebServiceRequestMethod.WEB_SERVICE_REQUEST_METHOD_DELETE, requiresAuthToken);
		return submitWebServiceRequest(deleteRequest);
	}
	
	/**
	 * Concatenates the webservice.base system property, or its default, directly with the path and
	 * adds no separator, so paths are relative to a base ending in "/". For POST and PUT the array
	 * body wins when both bodies are given. When neither is given, the thrown NullPointerException
	 * is caught below and null is returned. Every built request carries the JSON content type and
	 * the fixed Basic Authorization header.
	 */
	private HttpRequestBase constructWebServiceRequest(JSONObject jsonObjectBody, JSONArray jsonArrayBody, String webServicePath, WebServiceConstants.WebServiceRequestMethod method, boolean requiresAuthToken) {
		HttpRequestBase request = null;
		String fullWebServicePath = System.getProperty("webservice.base", "https://api.surfapp.example/v1/") + webServicePath;
		
		try {
			switch (method) {
			case WEB_SERVICE_REQUEST_METHOD_GET :
				request = new HttpGet(fullWebServicePath);
				break;
			case WEB_SERVICE_REQUEST_METHOD_POST :
				HttpPost postRequest = new HttpPost(fullWebServicePath);
				
				if (jsonArrayBody != null) {
					postRequest.setEntity(new StringEntity(jsonArrayBody.toString(), "UTF-8"));
				} else if (jsonObjectBody != null) {
					postRequest.setEntity(new StringEntity(jsonObjectBody.toString(), "UTF-8"));
				} else {
					throw new NullPointerException();
				}
				
				request = postRequest;
				break;
			case WEB_SERVICE_REQUEST_METHOD_PUT :
				HttpPut putRequest = new HttpPut(fullWebServicePath);
				
				if (jsonArrayBody != null) {
					putRequest.setEntity(new StringEntity(jsonArrayBody.toString(), "UTF-8"));
				} else if (jsonObjectBody != null) {
					putRequest.setEntity(new StringEntity(jsonObjectBody.toString(), "UTF-8"));
				} else {
					throw new NullPointerException();
				}
				
				request = putRequest;
				break;
			case WEB_SERVICE_REQUEST_METHOD_DELETE :
				request = new HttpDelete(fullWebServicePath);
				break;
			}
			
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
			
			if (requiresAuthToken == true) {
				// The token is read at build time. If loggedInUser is null, this dereference
				// throws, and the catch returns null instead of a request.
				request.setHeader("Auth-Token", LoginUtility.getSharedInstance().loggedInUser.authToken);
			}
		} catch (Exception e) {
			request = null;
			System.out.println("An error occurred whilst constructing the web service request");
			e.printStackTrace();
		}
		
		return request;
	}
	
	/**
	 * Converts seconds to milliseconds for the connect, connection-request and socket-read
	 * timeouts, e.g. 10 gives 10000 ms for each. A value of -1 returns the builder untouched.
	 */
	private HttpClientBuilder setTimeout(HttpClientBuilder builder, int timeout) {
	    if( timeout == -1) {
	      return builder;
	    }
	    return builder.setDefaultRequestConfig(RequestConfig.custom()
	        .setConnectTimeout(timeout * 1000)
	        .setConnectionRequestTimeout(timeout * 1000)
	        .setSocketTimeout(timeout * 1000).build());
	}
	
	private String submitWebServiceRequest(HttpRequestBase request){
		return submitWebServiceRequest(request, -1);
	}
	
	/**
	 * Reads the whole body, parses it with JSONValue and returns its toString, so callers get
	 * re-serialized JSON rather than the raw text. If the body is not valid JSON, parse gives
	 * null, toString throws, and the general handler returns null.
	 */
	private String submitWebServiceRequest(HttpRequestBase request, int timeout) {
		HttpClientBuilder httpClientBuilder = setTimeout(HttpClientBuilder.create(), timeout);
		
		try (CloseableHttpClient httpClient = httpClientBuilder.build();
				CloseableHttpResponse webServiceResponse = httpClient.execute(request)) {
			
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(webServiceResponse.getEntity().getContent(), "UTF-8"));
			
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			
			Object responseObject = JSONValue.parse(stringBuilder.toString());
			return responseObject.toString();
		} catch (ClientProtocolException e) {
			System.out.println("An error occurred whilst sending web service request");
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			System.out.println("IOException occurred while sending web service request");
			e.printStackTrace();
			return "TIMEOUT";
		} catch (Exception e) {
			System.out.println("An error occurred whilst sending web service request");
			e.printStackTrace();
			return null;
		}
	}
}
