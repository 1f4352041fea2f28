package com.galvano.platform.account;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;

import java.util.Map;

/**
 * Content server endpoints (built once from the configured server when the class loads, like
 * GalvanoAccounts) and the requests whose answers become models: each model answer is kept in
 * JoypleData before its callback runs.
 */
public class JoypleAPI {
    public static final String PROFILE_URI = GalvanoConfig.getContentsServer() + "/v2/users/profile";
    public static final String FRIENDS_URI = GalvanoConfig.getContentsServer() + "/v2/friends";
    public static final String ADD_FRIENDS_URI = GalvanoConfig.getContentsServer() + "/v2/friends/add";
    public static final String UPDATE_FRIENDS_STATUS_URI = GalvanoConfig.getContentsServer() + "/v2/friends/status";
    public static final String SEARCH_FRIENDS_URI = GalvanoConfig.getContentsServer() + "/v2/users/search";
    public static final String INVITED_USER_COUNT_URI = GalvanoConfig.getContentsServer() + "/v2/friends/invited-count";

    /**
     * A signed-in request whose answer becomes a model of the given type. The session argument
     * names whose tokens go with it; they are the active session's.
     */
    public static <T extends JoypleObject> Request getAbstractRequest(Request.Method method, JoypleSession session, String uri,
                                                                      ObjectCallback<T> callback, Class<T> type) {
        ModelRequest<T> request = new ModelRequest<>(uri, callback, type);
        // The method is set after construction. Left unset, send posts.
        request.method = method;
        request.setRequestType(Request.RequestType.API);
        return request;
    }

    /**
     * A sign-in request (with both tokens when a session has them) whose answer is the tokens.
     */
    public static Request getAuthorizationRequest(String uri, Map<String, Object> params, ObjectCallback<JoypleToken> callback) {
        ModelRequest<JoypleToken> request = new ModelRequest<>(uri, callback, JoypleToken.class);
        request.method = Request.Method.POST;
        // Sent as AUTHORIZATION, unlike the API type of getAbstractRequest.
        request.setRequestType(Request.RequestType.AUTHORIZATION);
        // Null params sends the request with no parameters of its own.
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                request.addParameter(param.getKey(), param.getValue());
            }
        }
        return request;
    }

    /**
     * Only requests built by the two factories above can go here; any other Request throws
     * ClassCastException on the cast.
     */
    public static void requestAPI(Request request) {
        ((ModelRequest<?>) request).send();
    }

    /**
     * Carries the model type so the JSON answer can become a T, and the method that picks GET or
     * POST.
     */
    private static final class ModelRequest<T extends JoypleObject> extends JoypleAppRequest {
        private final ObjectCallback<T> callback;
        private final Class<T> type;
        private Request.Method method;

        ModelRequest(String uri, ObjectCallback<T> callback, Class<T> type) {
            super(uri);
            this.callback = callback;
            this.type = type;
        }

        void send() {
            JoypleAppResponse listener = new JoypleAppResponse() {
                @Override
                public void onComplete(JSONObject result, Response response) {
                    T object = JoypleObject.Factory.create(result, type);
                    JoypleData.getInstance().save(object);
                    // The model is set on the response before the callback too, so holders of the
                    // response see the same object.
                    response.setJoypleObject(object);
                    callback.onComplete(object, response);
                }

                @Override
                public void onError(Response response) {
                    callback.onError(response);
                }
            };
            // Anything but GET, an unset method included, is posted.
            if (method == Request.Method.GET) {
                get(listener);
            } else {
                post(listener);
            }
        }
    }
}
