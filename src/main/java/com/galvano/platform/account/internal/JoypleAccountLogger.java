/*
 * Formats SDK log output for HTTP responses and errors and reports client-side exceptions to a
 * remote log endpoint. httpErrorLog picks between a server-error log and a client-error log
 * depending on whether the response carries an API error. The client-error path also posts the
 * exception's stack frames to SERVER_LOG_URI through clientErrorToServer. A static log level,
 * shared by every caller, is read by isDebug and isRelease.
 */
package com.galvano.platform.account.internal;

import android.annotation.SuppressLint;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoypleAccountLogger {

	/**
	 * Built once, when the class loads, from the configured contents server, so a later config
	 * change does not move it; both clientErrorToServer overloads post here.
	 */
	static final String SERVER_LOG_URI = GalvanoConfig.getContentsServer() + "/logs/client/add";
	
    /**
     * Stack frames are kept when their class name contains this text anywhere, so sub-packages
     * match too.
     */
    static final String JOYPLE_PKG = "com.galvano";
    static final String TAG = "JoypleLog";
    
    /**
     * Static and mutable, so setLogLevel affects every caller; it starts as RELEASE.
     */
    protected static LogLevel logLevel = LogLevel.RELEASE;
    
    /**
     * Client errors with this code are still logged locally but are never reported to the server.
     */
    private static final int NETWORK_ERROR_CODE = -400;
    
    @SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
	public static boolean isDebug()
	{
		// True for DEBUG and for any level declared before it in the LogLevel enum, because the
		// comparison uses ordinals.
		return logLevel.ordinal() <= LogLevel.DEBUG.ordinal();
	}
	
	public static boolean isRelease() {
		return logLevel.ordinal() == LogLevel.RELEASE.ordinal();
	}
	
	public static LogLevel getLogLevel() {
		return logLevel;
	}
	
	public static void setLogLevel(LogLevel logLevel) {
		JoypleAccountLogger.logLevel = logLevel;
	}
    
    public static void httpResponseLog(Response response) {
    	StringBuilder tag = new StringBuilder();
		tag.append("[ HTTP Request/Response Log ]");
		tag.append("\n - URI : %s");
		tag.append("\n - Parameter : %s");
		tag.append("\n - HTTP responseCode : %d");
		tag.append("\n - STATE : %s");
		tag.append("\n\n\n");
		
		// The arguments fill the four placeholders in order: API path, params, HTTP response code,
		// then the parsed object.
		JoypleLogger.i(tag.toString(), response.getRequest().getApiPath(), response.getRequest().getParams().toString(), response.getResponseCode(), response.getJoypleObject().toString());
    }
    
    public static void httpErrorLog(Response response) {
    	// A missing API error object means the failure happened on the client side, for example
    	// before a usable server reply arrived.
    	if(response.getAPIError() == null)
    	{
    		clientExceptionLog(response);
    	}else {
    		serverExceptionLog(response);
    	}
    }
    
    private static void serverExceptionLog(Response response) {
    	StringBuilder httpTag = new StringBuilder();
		httpTag.append("[ Joyple API Server ErrorLog ]");
		httpTag.append("\n - URI : %s");
		httpTag.append("\n - RequestBody : %s");
		httpTag.append("\n - HTTP responseCode : %d");
		httpTag.append("\n - HTTP responseBody : %s");
		httpTag.append("\n - API errorCode : %d");
		httpTag.append("\n - API errorType : %s");
		
		 // If there is no request, empty strings take the place of the path and params; the API
		 // error is non-null here because httpErrorLog only routes to this method in that case.
		 Request request = response.getRequest();
		 JoypleLogger.e(response.getException(), httpTag.toString(),
				 			request != null? request.getApiPath():"",
				 			request != null? request.getParams().toString() : "",
				 			response.getResponseCode(),
				 			response.getResponseBody(), 
				 			response.getAPIError().getErrorCode(),
							response.getAPIError().getErrorType());
    }
    
    private static void clientExceptionLog(Response response) {
    	StringBuilder exceptionTag = new StringBuilder();
    	exceptionTag.append("[ Joyple Client ErrorLog, time:%s ]");
		exceptionTag.append("\n - Exception: %s");
		exceptionTag.append("\n - errorCode: %d");
		exceptionTag.append("\n - errorMessage: %s");
		exceptionTag.append("\n[ HTTP Request Logs ]\n%s");
		
		Request request = response.getRequest();
    	StringBuilder httpLogTag = new StringBuilder();
    	// Any exception while gathering request details is swallowed, and the lines already
    	// appended are kept; if getHeaders throws, only URL and Method appear.
    	try {
			httpLogTag.append("\n - API URL: " + request.getApiPath());
			httpLogTag.append("\n - Method: " + request.getMethod());
			httpLogTag.append("\n - Headers: \n" + Response.getArrangeHeaders(request.getHeaders()));
			httpLogTag.append("\n - RequestBody: " + request.getRequestBody());
		} catch (Exception e) {
			
		}
    	
    	JoypleException exception = response.getException();
    	// The arguments fill the placeholders as the current time, the exception, its code, its
    	// message and the HTTP request block.
    	JoypleLogger.e(exception, exceptionTag.toString(), sdf.format(new Date()), exception, exception.getErrorCode(), exception.getMessage(), httpLogTag.toString());
    	
    	// With an error code of -400 the report stays local, while any other code, for example -1,
    	// is also sent to the server.
    	if(exception.getErrorCode() != NETWORK_ERROR_CODE) {
    		clientErrorToServer(exception);
			JoypleLogger.d(" clientErrorToServer(), exception:%s", exception.getMessage());
    	}

    }
    
    public static void clientErrorToServer( Exception e) {
    	
    	JSONArray errorInfo = new JSONArray();
		
    	String className;
        String methodName;
        int lineNumber;
        String errorMessage;
        int errorIndex = 0;
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        // errorIndex counts only the frames that are kept, so for frames [android.X,
        // com.galvano.A, java.Y, com.galvano.B] the entries get indexes 0 and 1. Every entry
        // repeats the same exception message.
        for (StackTraceElement element : stackTraceElements) {
            className = element.getClassName();
            methodName = element.getMethodName();
			errorMessage = e.getMessage();
            lineNumber = element.getLineNumber();

            if(className.contains(JOYPLE_PKG)){
                JSONObject errInfo = new JSONObject();				
				
				try {
					errInfo.put("errorIndex", errorIndex );
					errInfo.put("errorMessage", errorMessage);
					errInfo.put("className", className);
					errInfo.put("methodName", methodName);
					errInfo.put("lineNumber", lineNumber);
				} catch (JSONException e1) {
				
				}
				
				errorInfo.put(errInfo);
				errorIndex++;
            } 
        }//for
		
		// Posted as a guest request with a JSON body; both callbacks only write a debug line, so a
		// failed report is neither retried nor surfaced to the caller.
		JoypleAppRequest request = new JoypleAppRequest(SERVER_LOG_URI);
		request.setRequestType(Request.RequestType.GUEST);
		request.setBodyType(Request.BodyType.JSON);
		request.addParameter("errorInfo", errorInfo);
		
		request.post(new JoypleAppResponse() {			
			
			@Override
			public void onError(Response errorResponse) {
				JoypleLogger.d(TAG + " :%s", "clientErrorToServer() - onFailed");
			}
			@Override
			public void onComplete(JSONObject jsonObject, Response response) throws JSONException {
				JoypleLogger.d(TAG + " :%s", "clientErrorToServer() - onSuccess");
			}
		});
    }
    
    
    /**
     * Works like the single-argument overload, but also sends an apiInfo object that describes the
     * failed request.
     */
    public static void clientErrorToServer( Request apiRequest, Exception e) {
    	
    	// API Request infomation 
    	JSONObject jsonObjectApiInfo = new JSONObject();
        // If reading the request throws, apiInfo keeps whichever of path, method and requestBody
        // were put before the failure.
        try {
        	jsonObjectApiInfo.put("path", apiRequest.getApiPath());
        	jsonObjectApiInfo.put("method", apiRequest.getMethod());
        	jsonObjectApiInfo.put("requestBody", apiRequest.getRequestBody());
        } catch (Exception ex) {
        	
        }
        
        int errorIndex = 0;
		// Error Message Stack Information
		JSONArray errorInfo = new JSONArray();
    	String className;
        String methodName;
        int lineNumber;
        String errorMessage;
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        for (StackTraceElement element : stackTraceElements) {
            className = element.getClassName();
            methodName = element.getMethodName();
			errorMessage = e.getMessage();
            lineNumber = element.getLineNumber();

            if(className.contains(JOYPLE_PKG)){
                JSONObject errInfo = new JSONObject();
				try {
					errInfo.put("errorIndex", errorIndex );
					errInfo.put("errorMessage", errorMessage);
					errInfo.put("className", className);
					errInfo.put("methodName", methodName);
					errInfo.put("lineNumber", lineNumber);
				} catch (JSONException e1) {
					
				}
				
				errorInfo.put(errInfo);
				errorIndex++;
            } 
        }//for
		
		JoypleAppRequest request = new JoypleAppRequest(SERVER_LOG_URI);
		request.setRequestType(Request.RequestType.GUEST);
		request.setBodyType(Request.BodyType.JSON);
		request.addParameter("errorInfo", errorInfo);
		// apiInfo is sent alongside errorInfo, even when it is empty.
		request.addParameter("apiInfo", jsonObjectApiInfo);
		
		request.post(new JoypleAppResponse() {			
			
			@Override
			public void onError(Response errorResponse) {
				JoypleLogger.d(TAG + " :%s", "clientErrorToServer() - onFailed");
			}
			@Override
			public void onComplete(JSONObject jsonObject, Response response) throws JSONException {
				JoypleLogger.d(TAG + " :%s", "clientErrorToServer() - onSuccess");
			}
		});
    
    }
  
}
