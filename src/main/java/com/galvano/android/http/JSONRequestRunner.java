package com.galvano.android.http;

import org.json.JSONObject;

/**
 * A request whose answer is one JSON object.
 */
public class JSONRequestRunner extends RequestRunner<JSONObject> {
    public JSONRequestRunner(AbstractRequest.Builder builder) {
        super(builder);
    }

    @Override
    protected JSONObject parse(String body) throws Exception {
        // An empty or non-object body throws, and read turns that into an OkHttpException.
        return new JSONObject(body);
    }
}
