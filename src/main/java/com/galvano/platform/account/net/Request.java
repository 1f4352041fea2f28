/*
 * Builds, sends and answers account-server calls over one shared OkHttp client. A caller fills the
 * parameters and chooses the type and body, then execute() builds the headers from the active
 * session and turns the request into a GET with query parameters or a POST with body(). It
 * enqueues the call, wraps the outcome in a Response and posts it to the main thread, where
 * deliver() decides between handing it over and a single replay. The header map and the replayed
 * flag belong to the instance and persist across that replay.
 */
package com.galvano.platform.account.net;

import android.os.Looper;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * A request to the account or content server. Its type says which credentials go with it in the
 * headers: the client secret always, the access token for API, and both tokens for AUTHORIZATION.
 * The answer reaches the handler on the main thread; an API request whose access token has
 * expired has the tokens reissued (AuthClientRetryAPI) and is sent again once.
 */
public class Request {
    /**
     * The method can be changed after construction through setMethod, so JoypleAppRequest picks
     * GET or POST only when it sends.
     */
    public enum Method { GET, POST }

    /**
     * COMMON and GUEST send only the secret, game code and device id headers.
     */
    public enum RequestType { COMMON, GUEST, API, AUTHORIZATION }

    /**
     * Only matters for POST; a GET always carries its parameters in the URL.
     */
    public enum BodyType { FORM, JSON }

    /** The server's error code for an expired access token. */
    public static final int EXPIRED_ACCESS_TOKEN = -401;

    /**
     * All requests share this client: 15 seconds to connect, 30 to read.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /** Gets the answer of a request, on the main thread. */
    interface Listener {
        void onResponse(Response response);
    }

    private final String apiPath;
    private Method method;
    private RequestType requestType = RequestType.API;
    private BodyType bodyType = BodyType.FORM;
    /**
     * Insertion order is kept, so query and form fields go out in the order they were appended.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Set when the first expired-token answer starts a reissue; it stays true, so a second expiry
     * is delivered rather than retried again.
     */
    private boolean replayed;

    public Request(Method method, String apiPath) {
        this.method = method;
        this.apiPath = apiPath;
    }

    /**
     * Appending an existing key replaces its value but keeps its first position in the order.
     */
    public void appendParam(String key, Object value) {
        params.put(key, value);
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    void setMethod(Method method) {
        this.method = method;
    }

    public String getApiPath() {
        return apiPath;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getRequestBody() {
        // A GET gives an empty string; a JSON body gives the JSON text; a form body gives the
        // map's text, e.g. {id=7, name=a}.
        return method == Method.GET ? "" : (bodyType == BodyType.JSON ? new JSONObject(params).toString() : params.toString());
    }

    private void putHeaders() {
        // Cleared and rebuilt on every execute, so a replay after a reissue carries the new access
        // token, not the expired one.
        headers.clear();
        headers.put("X-Client-Secret", Galvano.getClientSecret());
        headers.put("X-Game-Code", String.valueOf(Galvano.getGameCode()));
        headers.put("X-Device-Id", DeviceUtilsManager.getInstance().getJoypleDeviceId());
        JoypleSession session = JoypleSession.getActiveSession();
        if (requestType == RequestType.API || requestType == RequestType.AUTHORIZATION) {
            // A missing token still sends the header, as "Bearer " with nothing after it.
            headers.put("Authorization", "Bearer " + nonNull(session.getAccessToken()));
        }
        if (requestType == RequestType.AUTHORIZATION) {
            headers.put("X-Refresh-Token", nonNull(session.getRefreshToken()));
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** The request's body for OkHttp; a multipart request gives its own. */
    RequestBody body() {
        if (bodyType == BodyType.JSON) {
            return RequestBody.create(MediaType.get("application/json; charset=utf-8"), new JSONObject(params).toString());
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Parameters whose value is null are left out of the form.
            if (param.getValue() != null) form.add(param.getKey(), String.valueOf(param.getValue()));
        }
        return form.build();
    }

    void execute(final Listener handler) {
        // Bound to the main looper, so every outcome, including a local build failure, reaches the
        // handler on the main thread.
        final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
        okhttp3.Request okRequest;
        try {
            putHeaders();
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            if (method == Method.GET) {
                HttpUrl.Builder url = HttpUrl.get(apiPath).newBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (param.getValue() != null) url.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
                }
                okRequest = builder.url(url.build()).get().build();
            } else {
                okRequest = builder.url(HttpUrl.get(apiPath)).post(body()).build();
            }
        } catch (IllegalArgumentException e) {
            // HttpUrl.get rejects a malformed address with IllegalArgumentException; the failure
            // is posted rather than called directly, so the caller is still answered later and on
            // the main thread.
            final Response response = Response.failure(this, e);
            main.post(() -> handler.onResponse(response));
            return;
        }
        // The call runs asynchronously; the body is read on OkHttp's thread inside Response.read,
        // and only the finished Response is posted to the main thread.
        CLIENT.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final Response response = Response.failure(Request.this, e);
                main.post(() -> handler.onResponse(response));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response okResponse) {
                final Response response = Response.read(Request.this, okResponse);
                main.post(() -> deliver(response, handler));
            }
        });
    }

    private void deliver(final Response response, final Listener handler) {
        // All four conditions are needed: a failure, an API-type request, no earlier replay, and
        // the server's -401 code. getAPIError is non-null here because isSuccess is false.
        if (!response.isSuccess() && requestType == RequestType.API && !replayed
                && response.getAPIError().getErrorCode() == EXPIRED_ACCESS_TOKEN) {
            replayed = true;
            AuthClient.getInstance(AuthType.RETRY_API.getLoginType()).authorize(Joyple.getInstance().getMainActivity(), 0,
                    new JoypleSession.JoypleStatusCallback() {
                        @Override
                        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                            if (exception == null) {
                                // The same handler is used for the replay, and execute rebuilds
                                // the headers from the session, which now holds the reissued
                                // tokens.
                                execute(handler);
                            } else {
                                // If the reissue fails, the caller gets the original expired-token
                                // response.
                                handler.onResponse(response);
                            }
                        }
                    });
            return;
        }
        handler.onResponse(response);
    }
}
