package com.galvano.platform.account.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of a JoypleAppRequest: the server's result object, or the failed response.
 */
public interface JoypleAppResponse {
    /**
     * May throw JSONException while reading result; the request then calls onError with a parse
     * error.
     */
    void onComplete(JSONObject result, Response response) throws JSONException;

    void onError(Response response);
}
