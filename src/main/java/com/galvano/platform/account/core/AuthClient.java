/*
 * Base for the sign-in clients. getInstance picks the client for a login type and loads the device
 * id of the last sign-in into it, and subclasses supply the account info, token and type.
 * joypleAuthorize sends shared device fields plus the subclass's fields to the authentication
 * endpoint; on success, doTokenRestore opens the session and persists the signed-in state.
 * checkAccount and thirdPartyAccountLink are further server calls that use Joyple's progress
 * dialog in the same way. A link's answer goes to the callback set beforehand with
 * setThirdConnectServiceCallback, so that setter has to run before thirdPartyAccountLink starts.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.JoypleAccountLogger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the sign-in clients, one for each login type. The service type of authorize says what
 * to do: 1 sign in through the provider, 2 sign in with a supplied token, 3 link through the
 * provider, 4 link with a supplied token.
 */
public abstract class AuthClient {
    /**
     * Preference key in the common preferences: doTokenRestore writes the device id under it and
     * getInstance reads it back into _localJDID.
     */
    private static final String JDID_KEY = "signed_in_jdid";

    /** The answer of the account check (ACCOUNT_CHECK_URI). */
    public interface CheckAccountCallback {
        void success(JSONObject result) throws JSONException;

        void failed(Response response);
    }

    /** The answer of linking a service to the signed-in account. */
    public interface ThirdConnectServiceCallback {
        void success(JSONObject authInfo);

        void failed(int statusCode, String errorMessage);
    }

    protected int _serviceType;
    /** The SDK device id of the last sign-in on this device. */
    String _localJDID;
    /**
     * Read once into a local when thirdPartyAccountLink starts, so setting a new callback later
     * does not reach a request already in flight.
     */
    private ThirdConnectServiceCallback _thirdConnectServiceCallback;
    /**
     * True by default, so a failed link shows an error dialog unless a caller turns it off with
     * setShowThirdPartyLinkErrorDialog(false).
     */
    private boolean _showThirdPartyLinkErrorDialog = true;

    /**
     * Maps the login type to its client: JOYPLE, FACEBOOK, GOOGLE, REFRESH_TOKEN, JOIN, RETRY_API
     * and KAKAO each have their own, and any other type falls to the guest client.
     */
    public static AuthClient getInstance(int loginType) {
        AuthClient client;
        switch (AuthType.valueOf(loginType)) {
            case JOYPLE:
                client = AuthClientJoyple.getInstance();
                break;
            case FACEBOOK:
                client = AuthClientFacebook.getInstance();
                break;
            case GOOGLE:
                client = AuthClientGoogle.getInstance();
                break;
            case REFRESH_TOKEN:
                client = AuthClientRefreshToken.getInstance();
                break;
            case JOIN:
                client = AuthClientJoin.getInstance();
                break;
            case RETRY_API:
                client = AuthClientRetryAPI.getInstance();
                break;
            case KAKAO:
                client = AuthClientKakao.getInstance();
                break;
            default:
                client = AuthClientGuest.getInstance();
                break;
        }
        // Rereads the stored device id on every lookup, with "" when none is stored, so _localJDID
        // reflects the last completed sign-in at the time of this call.
        client._localJDID = JoypleSharedPreferenceManager.getCommonPreferences(Joyple.getContext()).getString(JDID_KEY, "");
        return client;
    }

    public abstract void init(Activity activity, JoypleResultCallback<AuthClient> callback);

    public abstract void setExtraData(Bundle bundle);

    public abstract void authorize(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback authorizationCallback);

    public abstract void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback);

    public abstract void idpLogin(Activity activity, JoypleResultCallback<Void> callback);

    /** The client's own sign-in parameters. */
    abstract Map<String, Object> getAccountInfo();

    abstract AuthType getAuthType();

    /** Records, once signed in, which login type the session has. */
    abstract void notifySessionStatus();

    abstract String getToken();

    abstract String getEmail();

    abstract String getPwd();

    /**
     * Hook that doExpiresSession calls after the session expires; it does nothing unless a client
     * overrides it.
     */
    public void authExpires() {
    }

    /**
     * Does nothing unless a client overrides it; Joyple passes activity results here so a
     * provider's sign-in screen can answer its client.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void setShowThirdPartyLinkErrorDialog(boolean show) {
        _showThirdPartyLinkErrorDialog = show;
    }

    void setThirdConnectServiceCallback(ThirdConnectServiceCallback callback) {
        _thirdConnectServiceCallback = callback;
    }

    /**
     * Signs in on the account server with the device's data and the client's account info; the
     * session opens with the tokens the server gives.
     */
    void joypleAuthorize(final Activity activity, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        // Device and market fields that every login type sends; getAuthType picks the login_type
        // value from the subclass.
        Map<String, Object> params = new HashMap<>();
        params.put("login_type", getAuthType().getLoginType());
        params.put("jdid", DeviceUtilsManager.getInstance().getJoypleDeviceId());
        params.put("udid", DeviceUtilsManager.getInstance().getDeviceId());
        params.put("mcc", DeviceUtilsManager.getInstance().getMcc());
        params.put("lan", Galvano.getInstance().getJoypleLanguage());
        params.put("market", Galvano.getMarketCode());
        // Added last, so any key the subclass returns replaces the shared field of the same name
        // in the HashMap.
        params.putAll(getAccountInfo());

        // The progress dialog goes up before the request, and both the success and the error
        // branch hide it before reporting.
        Joyple.getInstance().showProgress(activity);
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, params, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken token, Response response) {
                Joyple.getInstance().hideProgress();
                // The tokens are restored before the callback runs, so the active session passed
                // with OPEN already holds them and the signed-in state is saved.
                doTokenRestore(token, TokenManager.getInstance().getTokenListener());
                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.OPEN, null);
            }

            @Override
            public void onError(Response response) {
                Joyple.getInstance().hideProgress();
                // Any failed sign-in reaches the caller as ACCESS_FAILED with an exception.
                handleException(response, authorizationCallback);
            }
        });
        JoypleAPI.requestAPI(request);
    }

    /**
     * Asks the account server whether the account of the given parameters exists, and its terms.
     */
    void checkAccount(Activity activity, Request.RequestType requestType, Map<String, Object> parameters, final CheckAccountCallback callback) {
        // The caller picks the request type, and a null parameter map sends the check with no
        // parameters.
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.ACCOUNT_CHECK_URI);
        request.setRequestType(requestType);
        if (parameters != null) {
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                request.addParameter(parameter.getKey(), parameter.getValue());
            }
        }
        Joyple.getInstance().showProgress(activity);
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) throws JSONException {
                Joyple.getInstance().hideProgress();
                callback.success(result);
            }

            @Override
            public void onError(Response response) {
                Joyple.getInstance().hideProgress();
                callback.failed(response);
            }
        });
    }

    /**
     * Links this client's service, with its token, to the signed-in account; the answer goes to
     * the callback that Joyple handed over.
     */
    void thirdPartyAccountLink(final Activity activity, String token) {
        // Snapshot of the callback; a null snapshot means the link still runs, but its answer only
        // shows the error dialog, if that is enabled.
        final ThirdConnectServiceCallback callback = _thirdConnectServiceCallback;
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.THIRD_PARTY_ACCOUNT_LINK_URI);
        request.addParameter("login_type", getAuthType().getLoginType());
        request.addParameter("sns_key", token);
        request.setRequestType(Request.RequestType.API);
        Joyple.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                Joyple.getInstance().hideProgress();
                // A null callback drops the success answer.
                if (callback != null) callback.success(result);
            }

            @Override
            public void onError(Response response) {
                Joyple.getInstance().hideProgress();
                // The dialog uses the server's error type as its message and appends the error
                // code, following AsyncErrorDialog.show(int).
                JoypleAPIError error = response.getAPIError();
                if (_showThirdPartyLinkErrorDialog) {
                    new AsyncErrorDialog(activity, error.getErrorType()).show(error.getErrorCode());
                }
                if (callback != null) callback.failed(error.getErrorCode(), error.getErrorType());
            }
        });
    }

    /**
     * Logs the HTTP error, then reports ACCESS_FAILED. It passes the response's own exception or,
     * when there is none, one built from the API error, so the caller always gets a non-null
     * exception that carries the error code and type.
     */
    void handleException(Response response, JoypleSession.JoypleStatusCallback authorizationCallback) {
        JoypleAccountLogger.httpErrorLog(response);
        JoypleException exception = response.getException();
        if (exception == null) {
            exception = new JoypleException(response.getAPIError().getErrorType());
            exception.setAPIError(response.getAPIError());
        }
        authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
    }

    /**
     * Expires the shared session first, then runs the client's own authExpires hook.
     */
    void doExpiresSession() {
        JoypleSession.expires();
        authExpires();
    }

    /**
     * Opens the session with the tokens a sign-in gave, and records the user, the login type and
     * this device as signed in.
     */
    void doTokenRestore(JoypleToken token, TokenManager.TokenListener listener) {
        // Order matters: the listener takes the tokens first, then the client records its login
        // type, and then the user key, the already-logged-in flag and this device's id are saved
        // for the next getInstance lookup. apply() writes the preference in the background.
        listener.onTokens(token);
        notifySessionStatus();
        Galvano.getInstance().setLoginedUserKey(token.getUserKey());
        JoypleSharedPreferenceManager.setAlreadyLoginStatus(Joyple.getContext(), true);
        SharedPreferences.Editor editor = JoypleSharedPreferenceManager.getCommonPreferences(Joyple.getContext()).edit();
        editor.putString(JDID_KEY, DeviceUtilsManager.getInstance().getJoypleDeviceId()).apply();
    }
}
