/*
 * Stand-in for Google Play services' GoogleSignIn. The device account that sign-in screens pick is
 * the one a test or the example names with signInAs. A screen answered with RESULT_OK and its own
 * Intent signs that account in to the app, which silent sign-in then finds until a client signs
 * out; an id token (holding the email when the client asked for it) comes from
 * standin.IdentityProviders when the client asked for one. Any other answer, or a screen that
 * named no account, is the user cancelling.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.IdentityProviders;

public final class GoogleSignIn {
    static volatile String namedId;
    static volatile String namedEmail;
    /** The account signed in to the app (id and email), or null. */
    static volatile String[] signedIn;

    /** Names the Google account the next sign-in screen picks; a null id names none. */
    public static void signInAs(String id, String email) {
        namedId = id;
        namedEmail = email;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        signedIn = new String[]{id, data.getStringExtra("email")};
        return Tasks.forResult(account((GoogleSignInOptions) data.getSerializableExtra("options")));
    }

    /** The signed-in account as a client with these options sees it. */
    static GoogleSignInAccount account(GoogleSignInOptions options) {
        String id = signedIn[0];
        String idToken = options.serverClientId == null ? null
                : IdentityProviders.issueGoogleIdToken(id, options.email ? signedIn[1] : null);
        return new GoogleSignInAccount(id, idToken);
    }
}
