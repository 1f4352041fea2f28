/*
 * Turns one OkHttp answer, or its absence, into the result that Request hands its listener. read()
 * is used when an HTTP answer arrived and failure() when none did or the request could not be
 * built. A success keeps the parsed envelope in jsonObject, while a failure keeps apiError and
 * possibly an exception. joypleObject stays empty until a caller stores a parsed model with
 * setJoypleObject.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

import java.util.Map;

/**
 * The answer to an account request, read from the platform's envelope: {"status":1, ...fields} or
 * {"status":0,"error":{"errorCode","errorType"}}. Every failure has an API error: the server's, or
 * for a network failure or an unreadable body the SDK's own, with the exception behind it.
 */
public class Response {
    private final Request request;
    private final int responseCode;
    private final String responseBody;
    private JSONObject jsonObject;
    private JoypleObject joypleObject;
    private JoypleAPIError apiError;
    private JoypleException exception;

    private Response(Request request, int responseCode, String responseBody) {
        this.request = request;
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    static Response read(Request request, okhttp3.Response okResponse) {
        Response response;
        try {
            // The body is read in full once; the finally block closes the OkHttp response on every
            // path.
            String body = okResponse.body() == null ? "" : okResponse.body().string();
            response = new Response(request, okResponse.code(), body);
            JSONObject json = new JSONObject(body);
            // A missing or non-numeric status reads as 0 and takes the error branch.
            if (json.optInt("status") == 1) {
                response.jsonObject = json;
            } else {
                JSONObject error = json.optJSONObject("error");
                // A failure envelope without an error object becomes -500 UNKNOWN_ERROR.
                response.apiError = error == null
                        ? JoypleException.getApiErrorJoypleObject(-500, "UNKNOWN_ERROR")
                        : JoypleException.getApiErrorJoypleObject(error.optInt("errorCode"), error.optString("errorType"));
            }
        } catch (Exception e) {
            // Any throw, including an empty or non-JSON body, gives a fresh response with the HTTP
            // code kept, the body dropped and a parse-error exception attached.
            response = new Response(request, okResponse.code(), null);
            response.setException(new JoypleException(JoypleExceptionType.RESPONSE_PARSE_ERROR, e));
        } finally {
            okResponse.close();
        }
        return response;
    }

    static Response failure(Request request, Exception cause) {
        // A response code of 0 marks that no HTTP answer was received.
        Response response = new Response(request, 0, null);
        response.setException(new JoypleException(JoypleExceptionType.CONNECTION_ERROR, cause));
        return response;
    }

    void setException(JoypleException exception) {
        this.exception = exception;
        this.apiError = exception.getAPIError();
        // The JSON is cleared, so getJSONObject returns null once a failure is recorded, even
        // after a body that parsed.
        this.jsonObject = null;
    }

    public void setJoypleObject(JoypleObject joypleObject) {
        this.joypleObject = joypleObject;
    }

    public boolean isSuccess() {
        // Success means no API error: {"status":1} succeeds, and
        // {"status":0,"error":{"errorCode":-401}} fails with code -401.
        return apiError == null;
    }

    public Request getRequest() {
        return request;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public JoypleObject getJoypleObject() {
        return joypleObject;
    }

    public JoypleAPIError getAPIError() {
        return apiError;
    }

    public JoypleException getException() {
        return exception;
    }

    /**
     * The headers one a line, "name: value".
     */
    public static String getArrangeHeaders(Map<String, String> headers) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Example: game code 12 gives the line "X-Game-Code: 12" followed by a newline.
            builder.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "{code:" + responseCode + ", body:" + responseBody + ", error:" + apiError + "}";
    }
}
