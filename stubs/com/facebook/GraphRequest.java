/*
 * Stand-in for the Facebook SDK's GraphRequest, the "me" request only: it answers, on the main
 * thread, with the fields asked for of the account that standin.IdentityProviders issued the
 * token for, or with an error for a token it did not issue.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import standin.IdentityProviders;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IdentityProviders.Account account = accessToken == null ? null : IdentityProviders.lookup(accessToken.getToken());
                if (account == null || !IdentityProviders.FACEBOOK.equals(account.provider)) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Invalid OAuth access token.")));
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    // Only id and email are answered, and any other field asked for is left out,
                    // where the Graph API would return it.
                    for (String field : parameters.getString("fields", "id").split(",")) {
                        field = field.trim();
                        if (field.equals("id")) me.put("id", account.userId);
                        if (field.equals("email") && account.email != null) me.put("email", account.email);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }
}
