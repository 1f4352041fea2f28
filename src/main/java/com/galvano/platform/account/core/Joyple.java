/*
 * Singleton behind the game's account calls. Sign-in picks an AuthClient by login type, inits it
 * and authorizes it with a service type, and keeps it in signingIn so activity results reach it.
 * Links reuse that path after setting a ThirdConnectServiceCallback. Logout and withdraw post to
 * the server, then clear local data and expire the session. Most server calls share one blocking
 * progress dialog built on mainActivity, which most entry points overwrite with the activity they
 * get. Login state lives in shared preferences (login type, guest flag, tokens, agreement), while
 * the advertising id, providers and customer-service fields are held in memory.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.JoypleAccountLogger;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.account.ui.view.GalvanoAgreementView;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.platform.webview.JoypleWebViewListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The account singleton: sign-in in every form, links, the session's end, the agreement, the
 * account screens and the account server calls that the Unity plugins make.
 */
public class Joyple {
    private static final String TAG = "[Joyple] ";

    /**
     * Holder class: the instance is created when the holder class loads on the first getInstance
     * call, and class loading makes that creation happen once.
     */
    private static final class JoypleHolder {
        static final Joyple instance = new Joyple();
    }

    public static Joyple getInstance() {
        return JoypleHolder.instance;
    }

    public static Context getContext() {
        return Galvano.getStaticContext();
    }

    /** The advertising id info that GoogleAdvertisingInfoAsyncTask read last. */
    public volatile AdvertisingIdClient.Info advertisingInfo;

    /**
     * The activity last handed to an entry point; showProgress builds its dialog on it when given
     * null.
     */
    private Activity mainActivity;
    /** The client of the last sign-in or link started, which the provider's screen answers. */
    private AuthClient signingIn;
    /**
     * At most one progress dialog at a time, shared by every call that uses showProgress and
     * hideProgress.
     */
    private ProgressDialog progress;
    /**
     * Kept in memory only, so it resets when the process restarts, unlike the saved agreement
     * status.
     */
    private boolean ignoreEULA;
    /**
     * Replaced as a whole by registerAuthProviders and searched in order by getAuthProvider.
     */
    private final List<AuthProvider> authProviders = new ArrayList<>();
    /**
     * The three customer-service fields start as "" and setCustomerServiceInfo never stores null
     * in them.
     */
    private String nickName = "";
    private String serverName = "";
    private String userFields = "";

    public void initialize(Activity activity) {
        mainActivity = activity;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public String getClientSecret() {
        return Galvano.getClientSecret();
    }

    /**
     * A null activity keeps the previous one. If a dialog is already showing, this returns without
     * making a second one, so concurrent calls share it and the first hideProgress closes it for
     * all of them.
     */
    public void showProgress(Activity activity) {
        mainActivity = activity == null ? mainActivity : activity;
        if (progress != null && progress.isShowing()) return;
        progress = new ProgressDialog(mainActivity);
        // Not cancelable, so the user cannot dismiss it while a request runs; only hideProgress
        // closes it.
        progress.setCancelable(false);
        progress.show();
    }

    public void hideProgress() {
        // Calling this again, or with no dialog shown, does nothing because the field is cleared
        // after dismiss.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    public boolean isLoading() {
        return progress != null && progress.isShowing();
    }

    // ----- agreement (EULA)

    public void setIgnoreEULA(boolean ignore) {
        ignoreEULA = ignore;
    }

    /** True when sign-in goes on without the agreement: it is ignored, or already agreed. */
    public boolean isIgnoreEULA() {
        return ignoreEULA || JoypleSharedPreferenceManager.getAgreementStatus(getContext());
    }

    public void setAllowedEULA(boolean allowed) {
        // Saved to preferences, so isIgnoreEULA stays true across restarts once it is set to true.
        JoypleSharedPreferenceManager.setAgreementStatus(getContext(), allowed);
    }

    /**
     * Shows the agreement over the activity; once both terms are agreed it closes and the listener
     * gets SUCCESS_AGREEMENT. The status receiver hears its start, showing and end.
     */
    public void showClickWrap(final Activity activity, final GalvanoViewEventListener listener) {
        mainActivity = activity;
        // The status receiver hears START before the dialog is built and SHOW only after it is on
        // screen.
        JoypleStatusManager.getInstance().notifyStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        GalvanoAgreementView view = new GalvanoAgreementView(activity);
        view.setOnGalvanoViewEvent(new GalvanoViewEventListener() {
            @Override
            public void onReceiveEvent(GalvanoViewEvent event) {
                // Any event from the agreement view closes the dialog and sends END before the
                // caller's listener runs, so the listener sees the agreement already closed.
                dialog.dismiss();
                JoypleStatusManager.getInstance().notifyStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
                listener.onReceiveEvent(event);
            }
        });
        dialog.setContentView(view);
        // Not cancelable, so the back key cannot close it; only a view event does.
        dialog.setCancelable(false);
        dialog.show();
        JoypleStatusManager.getInstance().notifyStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);
    }

    // ----- providers

    public void registerAuthProviders(AuthProvider[] providers) {
        // Replaces the earlier providers rather than merging with them; duplicates of a type are
        // kept, and lookups return the first one.
        authProviders.clear();
        for (AuthProvider provider : providers) authProviders.add(provider);
    }

    public List<AuthProvider> getAuthProviders() {
        // Returns the list itself, not a copy, so changes by callers change the registered
        // providers.
        return authProviders;
    }

    public AuthProvider getAuthProvider(AuthType authType) {
        // Linear search in registration order; returns null when no provider of that type is
        // registered, which enableAuthProvider turns into false.
        for (AuthProvider provider : authProviders) {
            if (provider.getAuthType() == authType) return provider;
        }
        return null;
    }

    public boolean enableAuthProvider(AuthType authType) {
        return getAuthProvider(authType) != null;
    }

    // ----- session

    /** Writes the login type of the session, which JoypleSession and billing read. */
    public void setAuthType(AuthType authType) {
        JoypleSharedPreferenceManager.setLoginType(getContext(), authType);
        // The guest flag is derived from the same type, so the two preferences always agree after
        // this call.
        JoypleSharedPreferenceManager.setIsGuest(getContext(), authType == AuthType.GUEST);
    }

    /** The stored login type, NONE when none is stored. */
    public AuthType getAuthType() {
        String loginType = JoypleSharedPreferenceManager.getLoginType(getContext());
        // The stored string is turned back into the enum by constant name, so it has to be a name
        // of an AuthType constant.
        return loginType == null ? AuthType.NONE : AuthType.valueOf(loginType);
    }

    /** The login type of the open session, null when none is open. */
    public AuthType getCurrentAuthType() {
        // Returns the stored type only while the active session is open; a stored type with a
        // closed session gives null.
        return JoypleSession.getActiveSession().isOpened() ? getAuthType() : null;
    }

    public boolean hasPreferencesToken() {
        // Both the access and the refresh token have to be stored and non-empty; one alone counts
        // as no token.
        return !TextUtils.isEmpty(JoypleSharedPreferenceManager.getAccessToken(getContext()))
                && !TextUtils.isEmpty(JoypleSharedPreferenceManager.getRefreshToken(getContext()));
    }

    public boolean isAlreadyLogin() {
        return JoypleSharedPreferenceManager.getAlreadyLoginStatus(getContext());
    }

    public String getAccessToken() {
        return JoypleSession.getActiveSession().getAccessToken();
    }

    public String getRefreshToken() {
        return JoypleSession.getActiveSession().getRefreshToken();
    }

    public boolean isGuestUser() {
        return JoypleSharedPreferenceManager.getIsGuest(getContext());
    }

    // ----- sign-in

    /**
     * Signs in again with the stored tokens; without them the sign-in screen opens.
     */
    public void login(Activity activity, JoypleSession.JoypleStatusCallback callback) {
        mainActivity = activity;
        // With stored tokens, the refresh-token client signs in silently with service type 1;
        // otherwise the login screen opens.
        if (hasPreferencesToken()) {
            // Saved in signingIn so onActivityResult reaches this client during sign-in.
            signingIn = AuthClient.getInstance(AuthType.REFRESH_TOKEN.getLoginType());
            signingIn.authorize(activity, 1, callback);
        } else {
            loginByUI(activity, JoypleUIType.LOGIN_UI, callback);
        }
    }

    public void loginWithType(Activity activity, AuthType authType, JoypleSession.JoypleStatusCallback callback) {
        // Service type 1: the client signs in through the provider itself.
        authorize(activity, authType, null, 1, callback);
    }

    public void loginWithType(Activity activity, AuthType authType, String snsAccessToken, JoypleSession.JoypleStatusCallback callback) {
        Bundle extra = new Bundle();
        extra.putString("sns_access_token", snsAccessToken);
        // Service type 2: the client signs in with the token the game supplies, which is passed as
        // extra data under sns_access_token.
        authorize(activity, authType, extra, 2, callback);
    }

    public void loginWithEmail(Activity activity, String email, String password, JoypleSession.JoypleStatusCallback callback) {
        // E-mail sign-in uses the JOYPLE client, and loginWithJoin below uses the JOIN client;
        // both pass the credentials under the keys email and pw.
        authorize(activity, AuthType.JOYPLE, credentials(email, password), 1, callback);
    }

    public void loginWithJoin(Activity activity, String email, String password, JoypleSession.JoypleStatusCallback callback) {
        authorize(activity, AuthType.JOIN, credentials(email, password), 1, callback);
    }

    public void loginWithKakao(Activity activity, String kakaoAccessToken, String kakaoPlayerId, JoypleSession.JoypleStatusCallback callback) {
        Bundle extra = new Bundle();
        extra.putString("sns_access_token", kakaoAccessToken);
        extra.putString("kakao_player_id", kakaoPlayerId);
        // Kakao always uses service type 2, with the player id beside the token.
        authorize(activity, AuthType.KAKAO, extra, 2, callback);
    }

    private static Bundle credentials(String email, String password) {
        Bundle extra = new Bundle();
        extra.putString("email", email);
        extra.putString("pw", password);
        return extra;
    }

    /**
     * Inits the client of the login type, hands it the extra data and authorizes with the service
     * type; an init failure answers ACCESS_FAILED with its error.
     */
    private void authorize(final Activity activity, AuthType authType, final Bundle extra, final int serviceType,
                           final JoypleSession.JoypleStatusCallback callback) {
        mainActivity = activity;
        // Saved before init, so an activity result that arrives during init or the provider screen
        // reaches this client.
        signingIn = AuthClient.getInstance(authType.getLoginType());
        signingIn.init(activity, new JoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> result) {
                // An init failure never reaches authorize. Its code and message are turned into a
                // JoypleException with an API error, so callers can read getAPIError() on it.
                if (!result.isSuccess()) {
                    JoypleException exception = new JoypleException(result.getErrorMessage());
                    exception.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));
                    callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                    return;
                }
                // The extra data is handed over before authorize, so the client has it when it
                // starts; with null, the client keeps whatever it had.
                if (extra != null) result.getContent().setExtraData(extra);
                result.getContent().authorize(activity, serviceType, callback);
            }
        });
    }

    // ----- links

    public void linkServiceWithAuthType(Activity activity, AuthType authType, AuthClient.ThirdConnectServiceCallback callback) {
        // Service type 3 links through the provider, and linkServiceWithAuthType with a token
        // below uses type 4 with a supplied token.
        link(activity, authType, null, 3, callback);
    }

    public void linkServiceWithAuthType(Activity activity, AuthType authType, String snsAccessToken, AuthClient.ThirdConnectServiceCallback callback) {
        Bundle extra = new Bundle();
        extra.putString("sns_access_token", snsAccessToken);
        link(activity, authType, extra, 4, callback);
    }

    private void link(Activity activity, AuthType authType, Bundle extra, int serviceType, final AuthClient.ThirdConnectServiceCallback callback) {
        // The callback is set before authorize starts, because thirdPartyAccountLink reads it once
        // when the link request begins.
        AuthClient.getInstance(authType.getLoginType()).setThirdConnectServiceCallback(callback);
        authorize(activity, authType, extra, serviceType, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                // Only failures that come with an exception are forwarded here; link answers from
                // the server reach the callback through thirdPartyAccountLink instead.
                if (exception != null) {
                    callback.failed(exception.getAPIError().getErrorCode(), exception.getAPIError().getErrorType());
                }
            }
        });
    }

    /**
     * The account that the last refused link found already holding the service: userkey,
     * account_id and dup_type.
     */
    public void requestVerifyAccount(Activity activity, GalvanoEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.VERIFY_ACCOUNT_SEARCH_URI);
        request.setRequestType(Request.RequestType.API);
        // GET; success sends VERIFY_ACCOUNT with the server's JSON, failure sends
        // VERIFY_ACCOUNT_FAILED with the API error.
        send(activity, request, false, GalvanoEvent.VERIFY_ACCOUNT, GalvanoEvent.VERIFY_ACCOUNT_FAILED, receiver);
    }

    /**
     * Switches to the duplicate account: the session continues with the tokens the server gives
     * for it.
     */
    public void requestMergeAccount(Activity activity, String userkey, final GalvanoEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.MERGE_ACCOUNT_URI);
        request.setRequestType(Request.RequestType.API);
        request.addParameter("userkey", userkey);
        send(activity, request, true, GalvanoEvent.MERGE_ACCOUNT, GalvanoEvent.MERGE_ACCOUNT_FAILED, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
                // Order: cached data of the old account is cleared, the session switches to the
                // new tokens and the user key is updated, and only then is the caller told.
                // optString gives "" for any missing field.
                JoypleData.getInstance().clear();
                JoypleSession.restoreSessionByTokenInfo(json.optString("access_token"), json.optString("refresh_token"));
                Galvano.getInstance().setLoginedUserKey(json.optString("userkey"));
                receiver.onSuccessEvent(event, json);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                receiver.onFailedEvent(event, errorCode, errorMessage);
            }
        });
    }

    /**
     * Shared wrapper for calls answered as GalvanoEvents: it shows progress, sends GET or POST,
     * hides progress on both paths, and maps failure to the API error's code and type.
     */
    private void send(Activity activity, JoypleAppRequest request, boolean post, final GalvanoEvent success, final GalvanoEvent failure,
                      final GalvanoEventReceiver receiver) {
        showProgress(activity);
        JoypleAppResponse listener = new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                hideProgress();
                receiver.onSuccessEvent(success, result);
            }

            @Override
            public void onError(Response response) {
                hideProgress();
                receiver.onFailedEvent(failure, response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
            }
        };
        if (post) {
            request.post(listener);
        } else {
            request.get(listener);
        }
    }

    // ----- end of the session

    /**
     * Signs out on the account server, unregisters the push token and closes the session.
     */
    public void logout(final Activity activity, final JoypleSession.JoypleStatusCallback callback) {
        endSession(activity, GalvanoAccounts.DISCONNECT_URI, callback);
    }

    /**
     * Deletes the account on the account server and closes the session.
     */
    public void withdraw(final Activity activity, final JoypleSession.JoypleStatusCallback callback) {
        endSession(activity, GalvanoAccounts.WITHDRAW_URI, callback);
    }

    /** Both end as the CLOSED session that the delete-account screen waits for. */
    private void endSession(Activity activity, String uri, final JoypleSession.JoypleStatusCallback callback) {
        // Read before the request, so push unregistration uses the key of the account being ended.
        final String userKey = Galvano.getInstance().getLoginedUserKey();
        JoypleAppRequest request = new JoypleAppRequest(uri);
        request.setRequestType(Request.RequestType.API);
        showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                hideProgress();
                // With no stored user key, push unregistration is skipped; otherwise it runs in
                // the background, and its result is only logged and not waited for.
                if (!TextUtils.isEmpty(userKey)) {
                    JoyplePushService.getInstance().requestUnregisterPushToken(userKey, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            JoypleLogger.d(TAG + "push token unregistered : %s", result.isSuccess());
                        }
                    });
                }
                // Cleanup runs in this order: cached data, then session expiry through the client
                // of the stored login type, then the already-logged-in flag, and the callback gets
                // the resulting session state.
                JoypleData.getInstance().clear();
                AuthClient.getInstance(getAuthType().getLoginType()).doExpiresSession();
                JoypleSharedPreferenceManager.setAlreadyLoginStatus(getContext(), false);
                callback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
            }

            @Override
            public void onError(Response response) {
                hideProgress();
                // On failure nothing local is cleared and the session stays as it was; the caller
                // gets ACCESS_FAILED through handleException.
                AuthClient.getInstance(getAuthType().getLoginType()).handleException(response, callback);
            }
        });
    }

    // ----- screens

    public void loginByUI(Activity activity, JoypleUIType uiType, JoypleSession.JoypleStatusCallback callback) {
        mainActivity = activity;
        Bundle extras = new Bundle();
        // The main activity of the account screens reads the screen to open from
        // joyple_main_ui_type.
        extras.putInt("joyple_main_ui_type", uiType.getLoginUIType());
        Application.main(activity, extras, callback);
    }

    public void linkServiceWithGuestByUI(Activity activity, JoypleSession.JoypleStatusCallback callback) {
        loginByUI(activity, JoypleUIType.GUEST_ACCOUNT_LINK_UI, callback);
    }

    /**
     * Opens the account settings; the callback gets how the screen ended: the account withdrawn
     * (15004), a duplicate account chosen (15009, with its data), or closed.
     */
    public void showProfileByUI(Activity activity, final JoypleResultCallback<JProfileUIState> callback) {
        mainActivity = activity;
        try {
            // The screen's activity class is looked up by name; if it is absent, the callback gets
            // a failure with code -500.
            Intent intent = new Intent(activity, Class.forName(Application.JOYPLE_MAIN_ACTIVITY));
            intent.putExtra("joyple_main_ui_type", JoypleUIType.ACCOUNT_SETTING_UI.getLoginUIType());
            // Request code 15002 ties the screen's answer to this listener.
            ActivityResultHelper.startActivityForResult(activity, 15002, intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    JProfileUIState state;
                    // Result code 15004 means the account was withdrawn on the screen.
                    if (resultCode == 15004) {
                        state = new JProfileUIState(JProfileUIState.UIStateType.WITHDRAW);
                    } else if (resultCode == 15009 && data != null) {
                        state = new JProfileUIState(JProfileUIState.UIStateType.DUPLICATE_ACCOUNT).setUiStateData(
                                data.getStringExtra("userkey"), data.getStringExtra("account_id"), data.getIntExtra("dup_type", 0));
                    } else {
                        state = new JProfileUIState(JProfileUIState.UIStateType.CLOSED);
                    }
                    // Every ending is reported as a success result; the state says how the screen
                    // ended.
                    callback.onResult(JoypleResult.getSuccessResult(state));
                }
            });
        } catch (ClassNotFoundException e) {
            callback.onResult(JoypleResult.<JProfileUIState>getFailResult(-500, e.getMessage()));
        }
    }

    public void setCustomerServiceInfo(String nickName, String serverName, String userFields) {
        // Null becomes "", so the help-desk query always carries all three fields.
        this.nickName = nickName == null ? "" : nickName;
        this.serverName = serverName == null ? "" : serverName;
        this.userFields = userFields == null ? "" : userFields;
    }

    public String getNickName() {
        return nickName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getUserFields() {
        return userFields;
    }

    public void showCustomerServiceByUI(Activity activity, JoypleResultCallback<Void> callback) {
        showCustomerServiceByUI(activity, nickName, serverName, userFields, callback);
    }

    /**
     * Opens the help desk that the common server names, in the web view, with the user's key, the
     * SDK language and the customer-service fields; the callback runs when it closes.
     */
    public void showCustomerServiceByUI(final Activity activity, final String nickName, final String serverName, final String userFields,
                                        final JoypleResultCallback<Void> callback) {
        // The help-desk address comes from the common server by game code and language.
        JoypleAppRequest request = new JoypleAppRequest(GalvanoConfig.getCommonServer() + "/helpdesk/url");
        request.setRequestType(Request.RequestType.GUEST);
        request.addParameter("gcode", Galvano.getGameCode());
        request.addParameter("lan", Galvano.getInstance().getJoypleLanguage());
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                // The server's url gets the user key and the customer-service fields appended as
                // query parameters, e.g. base?userkey=K&nickname=N&server=S&fields=F; a missing
                // url field parses as "".
                Uri url = Uri.parse(result.optString("url")).buildUpon()
                        .appendQueryParameter("userkey", Galvano.getInstance().getLoginedUserKey())
                        .appendQueryParameter("nickname", nickName)
                        .appendQueryParameter("server", serverName)
                        .appendQueryParameter("fields", userFields)
                        .build();
                Galvano.showWebview(activity, true, url.toString(), "", new JoypleWebViewListener() {
                    @Override
                    public void onReceiveEvent(WebViewEvent event) {
                        // Runs for every event the web view sends, and each one is reported as a
                        // success.
                        callback.onResult(JoypleResult.getSuccessResult());
                    }
                });
            }

            @Override
            public void onError(Response response) {
                // The help-desk lookup failure carries the API error's code and type; no web view
                // opens.
                callback.onResult(JoypleResult.<Void>getFailResult(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType()));
            }
        });
    }

    // ----- e-mail account

    /**
     * Hands each e-mail operation to its Profile call.
     */
    public void managementEmailAccount(Activity activity, EmailOperationType operationType, String email, String password,
                                       JoypleEventReceiver receiver) {
        // Each operation uses only the arguments its Profile call takes; for example,
        // EMAIL_SEND_CERTIFICATION ignores both email and password.
        switch (operationType) {
            case EMAIL_REGISTER:
                Profile.requestEnrollAccount(activity, email, password, receiver);
                break;
            case EMAIL_FIND_PASSWORD:
                Profile.requestFindPassword(activity, email, receiver);
                break;
            case EMAIL_CHECK_PASSWORD:
                Profile.requestCheckPassword(activity, password, receiver);
                break;
            case EMAIL_CHANGE_PASSWORD:
                Profile.requestEditPassword(activity, password, receiver);
                break;
            case EMAIL_SEND_CERTIFICATION:
                Profile.requestSendAuthEmail(activity, receiver);
                break;
            case EMAIL_CHECK_EXIST:
                Profile.requestCheckExistAccount(activity, email, receiver);
                break;
            case EMAIL_CHANGE_ADDRESS:
                Profile.requestEditAccount(activity, email, receiver);
                break;
        }
    }

    // ----- real name (China)

    public void checkExistChineseRealName(Activity activity, final JoypleCheckedCallback callback) {
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.CHECK_EXIST_CHINESE_REALNAME);
        request.setRequestType(Request.RequestType.API);
        // GET; the answer goes through checked, which reads the exists field.
        checked(activity, request, false, callback);
    }

    public void addChineseRealName(Activity activity, String realName, String idNumber, JoypleCheckedCallback callback) {
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.ADD_CHINESE_REALNAME);
        request.setRequestType(Request.RequestType.API);
        request.addParameter("realname", realName);
        request.addParameter("id_number", idNumber);
        // POST with the name and id number; the same exists rule of checked decides the result.
        checked(activity, request, true, callback);
    }

    /**
     * Asks for the real name and id number in a dialog and adds them; cancelling answers the
     * cancel.
     */
    public void showChineseRealNameAuthUI(final Activity activity, final JoypleCheckedCallback callback) {
        LanguageDataAdapter texts = LanguageDataAdapter.getInstance();
        final EditText name = new EditText(activity);
        name.setHint(texts.getLocalizeString("ui_realname_name_hint"));
        final EditText idNumber = new EditText(activity);
        idNumber.setHint(texts.getLocalizeString("ui_realname_id_hint"));
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(name);
        fields.addView(idNumber);
        // Not cancelable, so only the confirm or cancel button closes it.
        new AlertDialog.Builder(activity)
                .setTitle(texts.getLocalizeString("ui_realname_title"))
                .setView(fields)
                .setCancelable(false)
                .setPositiveButton(texts.getLocalizeString("ui_common_confirm_btn_title"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the fields as typed, with no local check; an empty field reaches
                        // the server as "".
                        addChineseRealName(activity, name.getText().toString(), idNumber.getText().toString(), callback);
                    }
                })
                .setNegativeButton(texts.getLocalizeString("ui_common_cancel_btn_title"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports false with the USER_LOGIN_CANCELED template, so callers
                        // tell it apart from a server failure by its error.
                        callback.callback(false, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
                    }
                })
                .show();
    }

    private void checked(Activity activity, JoypleAppRequest request, boolean post, final JoypleCheckedCallback callback) {
        showProgress(activity);
        JoypleAppResponse listener = new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                hideProgress();
                // A missing exists field counts as 1: {"exists":0} gives false, while {} and
                // {"exists":1} give true.
                callback.callback(result.optInt("exists", 1) == 1, null);
            }

            @Override
            public void onError(Response response) {
                hideProgress();
                // Same fallback as handleException: a server error without an exception becomes
                // one that carries the API error.
                JoypleException exception = response.getException();
                if (exception == null) {
                    exception = new JoypleException(response.getAPIError().getErrorType());
                    exception.setAPIError(response.getAPIError());
                }
                callback.callback(false, exception);
            }
        };
        if (post) {
            request.post(listener);
        } else {
            request.get(listener);
        }
    }

    // ----- data collection and logs

    /**
     * Reads the advertising id; the listener hears whether it differs from the one collected last.
     */
    public void isUpdatedAdvertisingId(final GalvanoAsyncResultListener listener) {
        GoogleAdvertisingInfoAsyncTask task = new GoogleAdvertisingInfoAsyncTask(getContext());
        task.setGalvanoAsyncResultListener(new GalvanoAsyncResultListener() {
            @Override
            public void onReceiveEvent(GalvanoAsyncResultEvent event) {
                // A failed read, or no info stored, passes the task's event through unchanged.
                if (event != GalvanoAsyncResultEvent.RESULT_SUCCEEE || advertisingInfo == null) {
                    listener.onReceiveEvent(event);
                    return;
                }
                // Compares hashCode strings, not raw ids, in the same form collectAdvertisingId
                // stores; two ids with equal hash codes count as unchanged.
                String hash = String.valueOf(advertisingInfo.getId().hashCode());
                listener.onReceiveEvent(hash.equals(JoypleSharedPreferenceManager.getHashAdvertisingId(getContext()))
                        ? GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_NO : GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_YES);
            }
        });
        // The task runs in the background, and the listener hears the result later.
        task.execute();
    }

    /**
     * Sends the advertising id to the account server and remembers it as collected.
     */
    public void collectAdvertisingId() {
        // The volatile field is read once, so the id sent and the hash stored come from the same
        // info even if a new read replaces it meanwhile; with no info, nothing is sent.
        final AdvertisingIdClient.Info info = advertisingInfo;
        if (info == null) return;
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.ADVERTISINGID_COLLECT_URI);
        request.setRequestType(Request.RequestType.API);
        request.addParameter("ad_id", info.getId());
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                // The hash and the collected state are saved only after the server accepts the id,
                // so a failed send keeps isUpdatedAdvertisingId answering YES.
                JoypleSharedPreferenceManager.setHashAdvertisingId(getContext(), String.valueOf(info.getId().hashCode()));
                JoypleSharedPreferenceManager.setCollectAdvertisingIdState(getContext(), 1);
            }

            @Override
            public void onError(Response response) {
                JoypleLogger.d(TAG + "collectAdvertisingId failed : %s", response.getAPIError());
            }
        });
    }

    public void sendClientErrorToServer(String message) {
        // The message is wrapped in a new Exception so the logger's exception path can carry it.
        JoypleAccountLogger.clientErrorToServer(new Exception(message));
    }

    /**
     * Picks an image from the device and sends it as the profile image.
     */
    public void updateProfileImage(final Activity activity, final JoypleEventReceiver receiver) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Request code 15014 ties the picker's answer to this listener.
        ActivityResultHelper.startActivityForResult(activity, 15014, pick, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A cancelled pick, or one with no content URI, is reported as
                // UPDATE_PROFILE_IMAGE_FAILED with the user-cancel code and USER_CANCELED.
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                    receiver.onFailedEvent(JoypleEvent.UPDATE_PROFILE_IMAGE_FAILED,
                            JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED).getErrorCode(),
                            "USER_CANCELED");
                    return;
                }
                try {
                    // The picked content is copied into a temp file in the cache dir, because the
                    // upload takes a File.
                    File file = File.createTempFile("profile", ".img", activity.getCacheDir());
                    try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies in 8 KB chunks until read returns -1; try-with-resources closes
                        // both streams before the upload starts.
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    Profile.requestUpdateProfileImage(activity, file, receiver);
                } catch (IOException e) {
                    // A copy failure is reported as UPDATE_PROFILE_IMAGE_FAILED with code -500 and
                    // the exception's message.
                    receiver.onFailedEvent(JoypleEvent.UPDATE_PROFILE_IMAGE_FAILED, -500, e.getMessage());
                }
            }
        });
    }

    /**
     * Hands a screen's result to the client signing in (a provider's sign-in screen answers it),
     * else to the client of the stored login type.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        (signingIn != null ? signingIn : AuthClient.getInstance(getAuthType().getLoginType()))
                .onActivityResult(activity, requestCode, resultCode, data);
    }
}
