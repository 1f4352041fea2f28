/*
 * Stand-in for the Facebook SDK's LoginManager. The login screen is an Intent started for a
 * result; it carries the account a test or the example named with signInAs. Answered with
 * RESULT_OK and that Intent, the login issues a token for the account through
 * standin.IdentityProviders and makes it the current token; any other answer, or a screen that
 * named no account, is the user cancelling.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import standin.IdentityProviders;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "standin.facebook.LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();

    private static volatile String namedUserId;
    private static volatile String namedEmail;

    /** Names the Facebook account the next login screen signs in; a null id names none. */
    public static void signInAs(String userId, String email) {
        namedUserId = userId;
        namedEmail = email;
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent screen = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        if (namedUserId != null) screen.putExtra("id", namedUserId).putExtra("email", namedEmail);
        activity.startActivityForResult(screen, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String userId = data == null ? null : data.getStringExtra("id");
                if (resultCode != Activity.RESULT_OK || userId == null) {
                    callback.onCancel();
                    return true;
                }
                String email = data.getStringExtra("email");
                AccessToken token = new AccessToken(IdentityProviders.issueFacebookToken(userId, email), userId,
                        new HashSet<>(data.getStringArrayListExtra("permissions")));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
                return true;
            }
        });
    }

    public void logOut() {
        // Clears only the token; the real logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
