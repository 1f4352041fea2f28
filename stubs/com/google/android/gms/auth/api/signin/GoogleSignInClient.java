/*
 * Stand-in for Google Play services' GoogleSignInClient (GoogleSignIn says how it signs in).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "standin.google.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The account-picker screen: it carries the named account and this client's options. */
    public Intent getSignInIntent() {
        Intent screen = new Intent(ACTION_SIGN_IN).putExtra("options", options);
        if (GoogleSignIn.namedId != null) {
            screen.putExtra("id", GoogleSignIn.namedId).putExtra("email", GoogleSignIn.namedEmail);
        }
        return screen;
    }

    /**
     * silentSignIn answers at once from the in-memory account, failing with SIGN_IN_REQUIRED when
     * none is signed in, where the Play services client can return a pending task.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.signedIn == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(GoogleSignIn.account(options));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
