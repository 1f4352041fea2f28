/*
 * Signs in again from the access and refresh tokens kept in shared preferences. authorize restores
 * a session from them, initializes the client for the stored auth type and runs that client's
 * autoIdpLogin. It then checks the account with an AUTHORIZATION request, applies the server's
 * policy flag to the EULA state, and asks the server to reissue tokens, optionally after the
 * agreement screen. The reissued tokens replace the session and a reissue action is broadcast, and
 * every failure after the restore expires the session before reporting. authExpires and
 * onActivityResult forward to the client of the stored auth type.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AuthClientRefreshToken extends AuthClient {
    private static final String TAG = "[AuthClientRefreshToken] ";

    public static AuthClientRefreshToken getInstance() {
        return AuthClientHolder.instance;
    }

    public void init(Activity activity, JoypleResultCallback<AuthClient> initCallback) {
        initCallback.onResult(JoypleResult.getSuccessResult(AuthClientRefreshToken.getInstance()));
    }

    /**
     * Nothing to store here, because the credentials come from shared preferences inside
     * authorize.
     */
    public void setExtraData(Bundle extra) {
    }

    public void authorize(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        if(authorizationCallback == null) {
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
        }

        String accessToken = JoypleSharedPreferenceManager.getAccessToken(activity);
        String refreshToken = JoypleSharedPreferenceManager.getRefreshToken(activity);
        // Both stored tokens must be non-empty. If either is missing, authorize throws instead of
        // reporting through the callback.
        if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
            throw new JoypleRuntimeException("Unable authorize: accessToken, refreshToken is NULL.");
        }

        // The session is restored before getAuthType is read just below, so the logged type and
        // the delegated client come from the stored session; its requests carry these tokens. Each
        // failure below expires it again, so a refused sign-in does not leave it open.
        JoypleSession.restoreSessionByTokenInfo(accessToken, refreshToken);
        JoypleLogger.d("[AuthClientRefreshToken] requestTokenRefresh:%s", Joyple.getInstance().getAuthType());
        // Device utilities are initialized here, before requestAutoLogin later reads the country
        // code and device ID.
        DeviceUtilsManager.getInstance().initialize(activity);
        Joyple.getInstance().showProgress(activity);
        // The client is chosen by the restored auth type's login type, so init, autoIdpLogin and
        // the later forwarding in authExpires and onActivityResult all reach the same client.
        AuthClient client = AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType());
        client.init(activity, new JoypleResultCallback<AuthClient>() {
            public void onResult(JoypleResult<AuthClient> result) {
                // A failed init expires the session, hides progress, and reports ACCESS_FAILED
                // with the init result's own error code and message.
                if(!result.isSuccess()) {
                    doExpiresSession();
                    Joyple.getInstance().hideProgress();
                    JoypleException joypleException = new JoypleException(result.getErrorMessage());
                    joypleException.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, joypleException);
                } else {
                    // Google Play Games auto login starts with no callback, and nothing in this
                    // flow waits for its outcome.
                    JoypleGooglePlayGame.getInstance().autoLogin(activity, null);
                    AuthClient idpAuth = result.getContent();
                    // The autoIdpLogin result is not inspected, so checkAccount runs whether that
                    // login succeeded or not.
                    idpAuth.autoIdpLogin(activity, new JoypleResultCallback<Void>() {
                        public void onResult(JoypleResult<Void> result) {
                            // No parameters are passed with the AUTHORIZATION type. A failed check
                            // expires the session before handleException reports it.
                            checkAccount(activity, Request.RequestType.AUTHORIZATION, null, new AuthClient.CheckAccountCallback() {
                                public void success(JSONObject response) throws JSONException {
                                    // The policy flag is stored before isIgnoreEULA is read, the
                                    // same order used in the email sign-in flow.
                                    if(response.getInt("policy") == 1) {
                                        Joyple.getInstance().setAllowedEULA(true);
                                    } else {
                                        Joyple.getInstance().setAllowedEULA(false);
                                    }

                                    if(Joyple.getInstance().isIgnoreEULA()) {
                                        requestAutoLogin(activity, authorizationCallback);
                                    } else {
                                        // Only SUCCESS_AGREEMENT triggers the reissue. Other
                                        // events leave the restored session in place and the
                                        // callback uncalled.
                                        Joyple.getInstance().showClickWrap(activity, new GalvanoViewEventListener() {
                                            public void onReceiveEvent(GalvanoViewEvent event) {
                                                if(event.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                                                    requestAutoLogin(activity, authorizationCallback);
                                                }

                                            }
                                        });
                                    }

                                }

                                public void failed(Response response) {
                                    doExpiresSession();
                                    handleException(response, authorizationCallback);
                                }
                            });
                        }
                    });
                }

            }
        });
    }

    public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> idpLoginCallback) {
        idpLoginCallback.onResult(JoypleResult.getSuccessResult());
    }

    public void idpLogin(Activity activity, JoypleResultCallback<Void> idpLoginCallback) {
        idpLoginCallback.onResult(JoypleResult.getSuccessResult());
    }

    /**
     * Clears this client's state through the base class, then also expires the client of the
     * stored auth type that authorize initialized.
     */
    public void authExpires() {
        super.authExpires();
        JoypleLogger.d("[AuthClientRefreshToken] authExpires()");
        AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType()).authExpires();
    }

    /**
     * Requests new tokens from the reissue endpoint with the device country code and market, plus
     * the previous device ID when it has changed.
     */
    private void requestAutoLogin(final Activity activity, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        Map<String, Object> accountInfo = new HashMap<>();
        accountInfo.put("mcc", DeviceUtilsManager.getInstance().getMcc());
        // Market code 2 is sent as 5, as in the join flow, and other codes are unchanged.
        int market = Galvano.getMarketCode();
        if(market == 2) {
            market = 5;
        }

        accountInfo.put("market", market);
        String currentJdid = DeviceUtilsManager.getJoypleDeviceId(activity);
        // The inherited _localJDID is compared with the current device ID, and the old one is sent
        // only when both are non-empty and differ. For example, a current ID B and a stored A
        // produce extra_data of {"old_jdid":"A"}.
        if(!TextUtils.isEmpty(currentJdid) && !TextUtils.isEmpty(this._localJDID) && !currentJdid.equals(this._localJDID)) {
            JSONObject extraData = new JSONObject();

            try {
                extraData.put("old_jdid", this._localJDID);
                // extra_data is sent as a JSON string, not a nested map. If put throws, the field
                // is left out and only a log line remains.
                accountInfo.put("extra_data", extraData.toString());
            } catch (JSONException ex) {
                JoypleLogger.d("[AuthClientRefreshToken] JSONException = %s", ex.getMessage());
            }

            JoypleLogger.d("[AuthClientRefreshToken] extra data = %s", extraData.toString());
        }

        Joyple.getInstance().showProgress(activity);
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.REISSUED_URI, accountInfo, new ObjectCallback<JoypleToken>() {
            public void onComplete(JoypleToken token, Response response) {
                Joyple.getInstance().hideProgress();
                // The session takes the new tokens before SESSION_REISSUED_ACTION is broadcast.
                // The log lines after it record only whether each token is set, never the token
                // values.
                JoypleSession.restoreSessionByTokenInfo(token.getAccessToken(), token.getRefreshToken());
                JoypleSession.notifySessionChanged(JoypleSession.SESSION_REISSUED_ACTION);
                JoypleLogger.d("[AuthClientRefreshToken] accessToken set:%s", !TextUtils.isEmpty(Joyple.getInstance().getAccessToken()));
                JoypleLogger.d("[AuthClientRefreshToken] refreshToken set:%s", !TextUtils.isEmpty(Joyple.getInstance().getRefreshToken()));
                doTokenRestore(token, TokenManager.getInstance().getTokenListener());
                if(authorizationCallback != null) {
                    // Reports whatever state the restored session now has, rather than the fixed
                    // OPEN used by the join flow.
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
                }

            }

            // A failed reissue hides progress and expires the session restored in authorize before
            // handleException reports it.
            public void onError(Response response) {
                Joyple.getInstance().hideProgress();
                doExpiresSession();
                handleException(response, authorizationCallback);
            }
        });
        JoypleAPI.requestAPI(request);
    }

    /**
     * Returns an empty map, because this flow sends no credentials of its own.
     */
    Map<String, Object> getAccountInfo() {
        return new HashMap<>();
    }

    AuthType getAuthType() {
        return AuthType.REFRESH_TOKEN;
    }

    /**
     * Sets no auth type, unlike the other clients. authExpires and onActivityResult rely on
     * Joyple's auth type still naming the underlying client.
     */
    void notifySessionStatus() {
    }

    public String getToken() {
        return null;
    }

    String getEmail() {
        return "";
    }

    String getPwd() {
        return "";
    }

    /**
     * The base class handles the result first, and then the same result is forwarded to the client
     * for the stored auth type.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType()).onActivityResult(activity, requestCode, resultCode, data);
    }

    private static final class AuthClientHolder {
        public static final AuthClientRefreshToken instance = new AuthClientRefreshToken();
    }
}
