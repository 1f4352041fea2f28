/*
 * Signs a user in to Google on an Android activity and keeps the signed-in account for later
 * reads. A sign-in client is built once from the Google auth provider's web client id, asking for
 * an ID token and the email. That client is cached in a field that autoLogin and logIn share.
 * autoLogin tries a silent sign-in, while logIn starts the interactive sign-in intent through
 * ActivityResultHelper. Both pass the resulting task to handleGoogleSignInAccount, which stores
 * the account and reports success, or clears it and reports -500, or -501 when the user cancels.
 * getUserId and getIdToken read that stored account and return "" while none is held.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.AuthType;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.core.AuthProvider;
import com.galvano.platform.account.core.Joyple;

public class GoogleSignService {
    private static String TAG = "[GoogleSignService] ";
    /**
     * Request code under which logIn starts the sign-in intent through ActivityResultHelper.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGNIN_ID_TOKEN = 9001;
    /**
     * Built on the first autoLogin or logIn and reused after that. It stays null when the provider
     * setup check fails, so the next call repeats the lookup.
     */
    private GoogleSignInClient _googleSignInClient;
    /**
     * Result of the last sign-in attempt. It is set on success and reset to null by a failed
     * attempt or by logOut, and the two getters read it.
     */
    private GoogleSignInAccount _googleAccount;

    public GoogleSignService() {
    }

    public void init() {
    }

    /**
     * When the client cannot be built, the callback gets the setup error and no sign-in is tried.
     * A silent sign-in shows no UI, and if it fails the failure goes through the same handler as
     * an interactive one.
     */
    public void autoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
        if (_googleSignInClient == null) {
            JoypleResult<GoogleSignInClient> googleSignInClientResult = getGoogleSignInClient(activity);
            if (!googleSignInClientResult.isSuccess()) {
                callback.onResult(JoypleResult.getFailResult(googleSignInClientResult.getErrorCode(), googleSignInClientResult.getErrorMessage()));
                return;
            }
            //init GoogleSignInClient
            _googleSignInClient = googleSignInClientResult.getContent();
        }

        // The listener runs whether the task succeeded or failed; handleGoogleSignInAccount tells
        // the two apart.
        _googleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                handleGoogleSignInAccount(activity, task, callback);
            }
        });
    }

    public void logIn(final Activity activity, final JoypleResultCallback<Void> callback) {
        if (_googleSignInClient == null) {
            JoypleResult<GoogleSignInClient> googleSignInClientResult = getGoogleSignInClient(activity);
            if (!googleSignInClientResult.isSuccess()) {
                callback.onResult(JoypleResult.getFailResult(googleSignInClientResult.getErrorCode(), googleSignInClientResult.getErrorMessage()));
                return;
            }
            //init GoogleSignInClient
            _googleSignInClient = googleSignInClientResult.getContent();
        }

        //start GoogleSignInClient
        Intent signInIntent = _googleSignInClient.getSignInIntent();
        ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_SIGNIN_ID_TOKEN, signInIntent, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Success or cancellation is read from the returned intent data, not from
                // resultCode, because getSignedInAccountFromIntent turns that data into a task.
                handleGoogleSignInAccount(activity, GoogleSignIn.getSignedInAccountFromIntent(data), callback);
            }
        });
    }

    /**
     * Takes the Google auth provider from the Joyple singleton and uses its provider id as the web
     * client id. Both setup failures return -500. For example, a provider with a null or "" id
     * fails TextUtils.isEmpty and yields the "webClientId is null" message.
     */
    private JoypleResult<GoogleSignInClient> getGoogleSignInClient(Activity activity) {
        //get google webClient id
        AuthProvider googleAuthProvider = Joyple.getInstance().getAuthProvider(AuthType.GOOGLE);
        if (googleAuthProvider == null) {
            // The type argument is given, since a cast cannot pick it.
            return JoypleResult.<GoogleSignInClient>getFailResult(-500, "Google authorization setting error.");
        }

        String webClientId = googleAuthProvider.getAuthProviderId();
        if (TextUtils.isEmpty(webClientId)) {
            return JoypleResult.<GoogleSignInClient>getFailResult(-500, "Google authorization setting error.(webClientId is null)");
        }

        //init GoogleSignInClient
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();


        return JoypleResult.getSuccessResult(GoogleSignIn.getClient(activity, gso));
    }

    /**
     * getResult(ApiException.class) rethrows a failed task as ApiException, and its status code
     * picks the error. A cancelled picker gives SIGN_IN_CANCELLED, which maps to -501 "User
     * canceled log in.". Any other status maps to -500 with the code in the message, such as
     * "Google Auth Error (7)".
     */
    private void handleGoogleSignInAccount(final Activity activity, Task<GoogleSignInAccount> task, JoypleResultCallback<Void> callback) {
        try {
            _googleAccount = task.getResult(ApiException.class);
            JoypleLogger.d(TAG + "Google SignIn Success!!");

            callback.onResult(JoypleResult.getSuccessResult());
        } catch (ApiException e) {
            JoypleLogger.d(TAG + "Google SignInResult : failed code = " + e.getStatusCode());
            // Clearing the account here means a failed retry also drops an account that signed in
            // earlier.
            _googleAccount = null;

            int errorResponse = -500;
            String errorMsg = "Google Auth Error (" + e.getStatusCode() + ")";

            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                errorResponse = -501;
                errorMsg = "User canceled log in.";
            }

            callback.onResult(JoypleResult.getFailResult(errorResponse, errorMsg));
        }
    }

    /**
     * Signs the Google client out and forgets the signed-out account, so the getters return "".
     */
    public void logOut() {
        if (_googleSignInClient != null) {
            // signOut is not awaited, so the account below is cleared right away whatever the
            // sign-out outcome.
            _googleSignInClient.signOut();
        }
        _googleAccount = null;
    }

    public String getUserId() {
        // Returns the Google account id, or "" when no account is stored.
        return _googleAccount != null ? _googleAccount.getId() : "";
    }

    public String getIdToken() {
        // Returns the ID token requested through requestIdToken, or "" when no account is stored.
        return _googleAccount != null ? _googleAccount.getIdToken() : "";
    }
}
