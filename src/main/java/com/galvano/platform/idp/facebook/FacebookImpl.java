/*
 * Wraps the Facebook SDK for sign-in, user info and app event logging. init must run first: it
 * clears cached state, reads the app id from the FACEBOOK auth provider, creates the callback
 * manager and starts the SDK. login and autoLogin reuse the current access token when it holds
 * both required permissions. Otherwise login opens the LoginManager flow, whose result comes back
 * through onActivityResult into the callback manager. After a successful sign-in, getUserInfo
 * fetches the email with a Graph "me" request. The getters prefer the live token over the cached
 * strings.
 */
package com.galvano.platform.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.AuthType;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.core.AuthProvider;
import com.galvano.platform.account.core.Joyple;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements IFacebookHelper {

    private static String TAG = "[FacebookHelper] ";
    private static final String PERMISSIONS_PUBLIC_PROFILE = "public_profile";
    private static final String PERMISSIONS_EMAIL = "email";
    /**
     * These are the read permissions requested at login and checked by isNeedPermission.
     */
    private static List<String> PERMISSIONS = new ArrayList<>();
    static {
        PERMISSIONS.add(PERMISSIONS_PUBLIC_PROFILE);
        PERMISSIONS.add(PERMISSIONS_EMAIL);
    }

    /**
     * The cached id and token are returned by the getters whenever _accessToken is null.
     */
    private String _facebookAppId;
    private String _facebookUserID;
    private String _facebookToken;
    private String _facebookEmail;

    private AccessToken _accessToken;
    private CallbackManager _callbackManager;

    @Override
    public void init(Activity activity, final JoypleResultCallback<Void> callback) {

        // Cached values are cleared before any early return, so a failed init leaves them empty.
        _accessToken = null;
        _facebookUserID = "";
        _facebookToken = "";
        _facebookEmail = "";

        AuthProvider authProvider = Joyple.getInstance().getAuthProvider(AuthType.FACEBOOK);
        if (authProvider == null) {
            callback.onResult(JoypleResult.<Void>getFailResult(-500, "Facebook authorization setting error."));
            return;
        }

        _facebookAppId = authProvider.getAuthProviderId();
        if(TextUtils.isEmpty(_facebookAppId)){
            callback.onResult(JoypleResult.<Void>getFailResult(-500, "Facebook authorization setting error.(facebookAppId is null)"));
            return;
        }

        // checkPermissionWithLogin registers its callback on this manager, and onActivityResult
        // skips forwarding while it is still null.
        _callbackManager = CallbackManager.Factory.create();

        FacebookSdk.setApplicationId(_facebookAppId);
        // Success is reported only once the SDK calls onInitialized.
        FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                callback.onResult(JoypleResult.<Void>getSuccessResult());
            }
        });
    }


    @Override
    public void autoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
        boolean requestPermissions = true;
        // autoLogin never shows login UI: if there is no token or a permission is missing, it
        // clears the token and fails with -500.
        _accessToken = AccessToken.getCurrentAccessToken();
        if(_accessToken != null)
            requestPermissions = isNeedPermission(_accessToken.getPermissions());

        JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + requestPermissions);

        if(!requestPermissions) {
            _facebookUserID = _accessToken.getUserId();
            _facebookToken = _accessToken.getToken();
            getUserInfo( new JoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    callback.onResult(result);
                }
            });
        } else {
            _accessToken = null;
            callback.onResult(JoypleResult.<Void>getFailResult(-500, "Facebook Auto Login Failed!"));
        }
    }

    @Override
    public void login(final Activity activity, final JoypleResultCallback<Void> callback) {
        // A failed permission check is passed on as it is; only success goes on to fetch user
        // info.
        checkPermissionWithLogin(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if(!result.isSuccess()) callback.onResult(result);
                else {
                    getUserInfo(new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void expires() {
        com.facebook.login.LoginManager.getInstance().logOut();
        // The signed-out account's token is forgotten, so it no longer wins in getToken.
        _accessToken = null;
        _facebookToken = "";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity != null && _callbackManager != null) _callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getFacebookUserID() {
        // After expires clears the token, this still returns the user id cached by the last login.
        return _accessToken != null ? _accessToken.getUserId() : _facebookUserID;
    }

    @Override
    public String getFacebookAccessToken() {
        return _accessToken != null ? _accessToken.getToken() : _facebookToken;
    }

    @Override
    public String getFacebookEmail() {
        // The email stays "" until getUserInfo succeeds with a response that contains an email.
        return _facebookEmail;
    }

    @Override
    public void setIsDebugEnabled(boolean enabled) {
        // The debug flag also turns the APP_EVENTS logging behavior on or off.
        FacebookSdk.setIsDebugEnabled(enabled);
        if (enabled) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        } else {
            FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }

    /**
     * This flag is static and shared by every instance, so app activation happens at most once per
     * process.
     */
    static private AtomicBoolean activateAppCalled = new AtomicBoolean(false);
    @Override
    public void activateApp(final Activity activity, String facebookAppId) {
        // The app id is set on every call, even when activation is skipped.
        FacebookSdk.setApplicationId(facebookAppId);

        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(activity.getApplication());

        // compareAndSet lets only the first caller move the flag from false to true and activate;
        // later calls only log.
        if (!activateAppCalled.compareAndSet(false, true)) {
            JoypleLogger.d(TAG + "Activite app only needs to be called once");
        } else {
            AppEventsLogger.activateApp(activity.getApplication());
            // The tracker calls are posted to the main looper, so they run on the main thread
            // whichever thread calls activateApp.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ActivityLifecycleTracker.onActivityCreated(activity);
                    ActivityLifecycleTracker.onActivityResumed(activity);
                }
            });
        }
    }

    @Override
    public void logEventWithType(Activity activity, String eventName, Double valueToSum, Bundle parameters) {

        // parameters may be null (the overloads without a Bundle), so it is logged without toString().
        JoypleLogger.d(TAG + "\neventName : " + eventName +
                "\nvalueToSum : " + valueToSum +
                "\nparameters : " + parameters);

        AppEventsLogger logger = AppEventsLogger.newLogger(activity);

        // A null valueToSum selects the logEvent overload without a sum.
        if (valueToSum == null)
            logger.logEvent(eventName, parameters);
        else
            logger.logEvent(eventName, valueToSum, parameters);

    }
    @Override
    public void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        // parameters may be null (the overload without a Bundle), so it is logged without toString().
        JoypleLogger.d(TAG + "\neventName : purchase" +
                "\npurchaseAmount : " + purchaseAmount +
                "\ncurrency : " + currency +
                "\nparameters : " + parameters);

        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logPurchase(purchaseAmount, currency, parameters);
    }

    private void checkPermissionWithLogin(final Activity activity, final JoypleResultCallback<Void> callback){
        boolean requestPermissions = true;
        // This uses the same permission test as autoLogin, but a missing permission opens the
        // login UI instead of failing.
        _accessToken = AccessToken.getCurrentAccessToken();
        if( _accessToken != null)
            requestPermissions = isNeedPermission(_accessToken.getPermissions());

        JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + requestPermissions);

        if(!requestPermissions) {
            _facebookUserID = _accessToken.getUserId();
            _facebookToken = _accessToken.getToken();
            callback.onResult(JoypleResult.<Void>getSuccessResult());
        }
        else {
            // The token is cleared so the getters fall back to the cached strings until the login
            // result arrives.
            _accessToken = null;
            LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
            LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The new token is kept, and its user id and token are cached for the getters.
                    _accessToken = loginResult.getAccessToken();
                    _facebookUserID = _accessToken.getUserId();
                    _facebookToken = _accessToken.getToken();
                    callback.onResult(JoypleResult.<Void>getSuccessResult());
                }

                @Override
                public void onCancel() {
                    JoypleLogger.e( TAG + "Facebook User Cancel");
                    // Cancel is reported as -501, unlike the -500 used for errors.
                    callback.onResult(JoypleResult.<Void>getFailResult(-501, "User canceled log in."));
                }

                @Override
                public void onError(FacebookException error) {
                    JoypleLogger.e(error, TAG + "Facebook error : %s", error.getMessage());
                    callback.onResult(JoypleResult.<Void>getFailResult(-500, error.getMessage()));
                }
            });
        }
    }

    /**
     * Counts down from the number of required permissions for each granted one that matches.
     * Granted {public_profile} leaves 2-1=1, so it returns true and login is needed. Granted
     * {public_profile, email, user_friends} leaves 0, so it returns false.
     */
    private boolean isNeedPermission(Set<String> userPermissions){
        int totalPermission = PERMISSIONS.size() ;
        for(String permission : userPermissions){
            for(String localPermission : PERMISSIONS){
                if(permission.equals(localPermission)){
                    totalPermission -- ;
                    break;
                }
            }
        }

        return 0 != totalPermission;
    }

    private void getUserInfo(final JoypleResultCallback<Void> callback){
        // The request uses _accessToken, which login and autoLogin set before calling here; the
        // result comes back asynchronously.
        GraphRequest request = GraphRequest.newMeRequest(_accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if(object != null) JoypleLogger.d("facebook object : %s", object.toString());

                FacebookRequestError requestError = response.getError();
                // A Graph error fails with -500 before the email is reset, so the earlier email
                // value stays.
                if (requestError != null) {
                    JoypleLogger.e(requestError.getException(), TAG + "Facebook error : %s", requestError.getErrorMessage());
                    callback.onResult(JoypleResult.<Void>getFailResult(-500, "Facebook authorization error."));
                    return;
                }

                _facebookEmail = "";
                // A response without an email key throws JSONException and leaves the email as "".
                // The finally block reports success either way.
                try {
                    _facebookEmail = object.getString("email");
                } catch (JSONException jsonException){
                    _facebookEmail = "";
                } finally {
                    callback.onResult(JoypleResult.<Void>getSuccessResult());
                }
            }
        });
        Bundle parameters = new Bundle();
        // Only id and email are requested; the fields are set before executeAsync sends the
        // request.
        parameters.putString("fields", "id, email");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
