/*
 * Signs up a new email account. setExtraData stores the email and password from a Bundle, and
 * authorize asks the server through checkAccount whether that email already has a game account. If
 * it does not, authorize sends the join request, either at once or after the agreement screen
 * reports acceptance. A successful join hands the returned token to doTokenRestore and reports an
 * OPEN session, while server errors go through handleException. The stored email and password are
 * shared by authorize, requestJoypleJoin and the getters, so setExtraData has to run before
 * authorize.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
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

final class AuthClientJoin extends AuthClient {
    private static final String TAG = "[AuthClientJoin]";
    private String _email;
    private String _pwd;

    {
        this._email = "";
        this._pwd = "";
    }

    public static AuthClientJoin getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * Needs no setup and reports success at once, passing the shared instance as the result
     * content.
     */
    public void init(Activity activity, JoypleResultCallback<AuthClient> initCallback) {
        initCallback.onResult(JoypleResult.getSuccessResult(AuthClientJoin.getInstance()));
    }

    /**
     * A missing key falls back to an empty string rather than null.
     */
    public void setExtraData(Bundle extra) {
        this._email = extra.getString("email", "");
        this._pwd = extra.getString("pw", "");
    }

    /**
     * The existence check sends only the login type and the email, not the password.
     */
    public void authorize(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        if(authorizationCallback == null) {
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
        }

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("login_type", AuthType.JOYPLE.getLoginType());
        parameters.put("email", this._email);
        this.checkAccount(activity, Request.RequestType.COMMON, parameters, new AuthClient.CheckAccountCallback() {
            public void success(JSONObject result) throws JSONException {
                // A game_exists of 1 ends the flow with ACCESS_FAILED and an API error of -113
                // named DUPLICATED_EMAIL, and no join request is sent. getInt throws JSONException
                // if the key is absent from the reply.
                if(result.getInt("game_exists") == 1) {
                    JoypleException exception = new JoypleException("DUPLICATED_EMAIL");
                    exception.setAPIError(JoypleException.getApiErrorJoypleObject(-113, "DUPLICATED_EMAIL"));
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                } else if(Joyple.getInstance().isIgnoreEULA()) {
                    requestJoypleJoin(activity, authorizationCallback);
                } else {
                    // The join goes out only on SUCCESS_AGREEMENT. Any other event sends nothing
                    // and leaves the callback uncalled.
                    Joyple.getInstance().showClickWrap(activity, new GalvanoViewEventListener() {
                        public void onReceiveEvent(GalvanoViewEvent event) {
                            if(event.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                                requestJoypleJoin(activity, authorizationCallback);
                            }

                        }
                    });
                }

            }

            public void failed(Response response) {
                handleException(response, authorizationCallback);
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
     * Builds the join body from the stored credentials plus the device country code, language and
     * market, shows progress, and sends it. Both outcomes hide progress before they report.
     */
    private void requestJoypleJoin(final Activity activity, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        Map<String, Object> accountInfo = new HashMap<>();
        accountInfo.put("mcc", DeviceUtilsManager.getInstance().getMcc());
        accountInfo.put("email", this._email);
        accountInfo.put("pw", this._pwd);
        accountInfo.put("lan", Galvano.getInstance().getJoypleLanguage());
        accountInfo.put("device_collect_state", 1);
        // Market code 2 is sent as 5, and every other code goes out unchanged.
        int market = Galvano.getMarketCode();
        if(market == 2) {
            market = 5;
        }

        accountInfo.put("market", market);
        Joyple.getInstance().showProgress(activity);
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.JOIN_URI, accountInfo, new ObjectCallback<JoypleToken>() {
            public void onComplete(JoypleToken token, Response response) {
                Joyple.getInstance().hideProgress();
                // The token is handed to doTokenRestore with the shared token listener before the
                // callback reports OPEN.
                doTokenRestore(token, TokenManager.getInstance().getTokenListener());
                if(authorizationCallback != null) {
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.OPEN, null);
                }

            }

            public void onError(Response response) {
                Joyple.getInstance().hideProgress();
                handleException(response, authorizationCallback);
            }
        });
        JoypleAPI.requestAPI(request);
    }

    /**
     * Returns an empty map, because the join credentials travel in requestJoypleJoin instead.
     */
    Map<String, Object> getAccountInfo() {
        return new HashMap<>();
    }

    AuthType getAuthType() {
        return AuthType.JOYPLE;
    }

    /**
     * Records JOYPLE as the current auth type on the shared Joyple object.
     */
    final void notifySessionStatus() {
        Joyple.getInstance().setAuthType(this.getAuthType());
    }

    public String getToken() {
        return null;
    }

    String getEmail() {
        return this._email;
    }

    String getPwd() {
        return this._pwd;
    }

    /**
     * The JVM creates the single instance when getInstance first touches this holder class.
     */
    private static final class AuthClientHolder {
        public static final AuthClientJoin instance = new AuthClientJoin();
    }
}
