package com.galvano.platform.account.net;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;

import org.json.JSONException;

/**
 * A request whose answer is handed on as the server's JSON object; it goes as an API request
 * (with the access token) unless its type is set.
 */
public class JoypleAppRequest extends Request {
    /**
     * Starts as GET; get and post set the method again just before sending.
     */
    public JoypleAppRequest(String apiPath) {
        super(Method.GET, apiPath);
    }

    public void addParameter(String key, Object value) {
        appendParam(key, value);
    }

    public void get(JoypleAppResponse listener) {
        send(Method.GET, listener);
    }

    public void post(JoypleAppResponse listener) {
        send(Method.POST, listener);
    }

    /**
     * The method is set on the request itself, so it keeps the one used last.
     */
    private void send(Method method, final JoypleAppResponse listener) {
        setMethod(method);
        execute(new Listener() {
            @Override
            public void onResponse(Response response) {
                if (!response.isSuccess()) {
                    listener.onError(response);
                    return;
                }
                // A JSONException thrown by onComplete itself also lands here, so onError can
                // follow a partly run onComplete.
                try {
                    listener.onComplete(response.getJSONObject(), response);
                } catch (JSONException e) {
                    response.setException(new JoypleException(JoypleExceptionType.RESPONSE_PARSE_ERROR, e));
                    listener.onError(response);
                }
            }
        });
    }
}
