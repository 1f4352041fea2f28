/*
 * Signs in with an email and password. authorize first checks the account on the server and
 * rejects unknown users and wrong passwords. It then stores the server's policy flag as the EULA
 * state and calls the inherited joypleAuthorize, either directly or after the agreement screen
 * accepts. getAccountInfo returns the stored credentials under uid and pw. init clears the
 * credentials, so setExtraData must be called after init and before authorize.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.AuthType;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AuthClientJoyple extends AuthClient {
    private static final String TAG = "[AuthClientJoyple]";
    private String _email;
    private String _pwd;

    public static AuthClientJoyple getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * Resets both credentials to empty strings, so a later setExtraData has to supply them again
     * before authorize.
     */
    public void init(Activity activity, JoypleResultCallback<AuthClient> initCallback) {
        this._email = "";
        this._pwd = "";
        initCallback.onResult(JoypleResult.getSuccessResult(AuthClientJoyple.getInstance()));
    }

    /**
     * A missing key falls back to an empty string rather than null.
     */
    public void setExtraData(Bundle extra) {
        this._email = extra.getString("email", "");
        this._pwd = extra.getString("pw", "");
    }

    /**
     * Unlike the join flow, this check also sends the password, so the reply can carry
     * password_match.
     */
    public void authorize(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        if(authorizationCallback == null) {
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
        }

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("login_type", this.getAuthType().getLoginType());
        parameters.put("email", this._email);
        parameters.put("password", this._pwd);
        this.checkAccount(activity, Request.RequestType.COMMON, parameters, new AuthClient.CheckAccountCallback() {
            public void success(JSONObject result) throws JSONException {
                // Existence is tested before the password. An unknown email yields -100, and a
                // known email with a non-matching password yields -101, each reported as
                // ACCESS_FAILED. getInt throws JSONException when a key is absent, which also
                // applies to policy below.
                if(result.getInt("game_exists") == 0) {
                    JoypleException exception = new JoypleException("UNREGISTERD_USER");
                    exception.setAPIError(JoypleException.getApiErrorJoypleObject(-100, "UNREGISTERD_USER"));
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                } else if(result.getInt("password_match") == 0) {
                    JoypleException exception = new JoypleException("WRONG_PWD");
                    exception.setAPIError(JoypleException.getApiErrorJoypleObject(-101, "WRONG_PWD"));
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                } else {
                    // The server's policy flag sets the stored EULA state before isIgnoreEULA is
                    // read just below.
                    if(result.getInt("policy") == 1) {
                        Joyple.getInstance().setAllowedEULA(true);
                    } else {
                        Joyple.getInstance().setAllowedEULA(false);
                    }

                    if(Joyple.getInstance().isIgnoreEULA()) {
                        joypleAuthorize(activity, authorizationCallback);
                    } else {
                        // Authorization proceeds only on SUCCESS_AGREEMENT. Other events leave the
                        // callback uncalled.
                        Joyple.getInstance().showClickWrap(activity, new GalvanoViewEventListener() {
                            public void onReceiveEvent(GalvanoViewEvent event) {
                                if(event.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                                    joypleAuthorize(activity, authorizationCallback);
                                }

                            }
                        });
                    }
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
     * The email is sent under the uid key next to pw, and device_collect_state is always 1.
     */
    Map<String, Object> getAccountInfo() {
        Map<String, Object> accountInfo = new HashMap<>();
        accountInfo.put("uid", this.getEmail());
        accountInfo.put("pw", this.getPwd());
        accountInfo.put("device_collect_state", 1);
        return accountInfo;
    }

    AuthType getAuthType() {
        return AuthType.JOYPLE;
    }

    /**
     * Records JOYPLE as the current auth type on the shared Joyple object.
     */
    void notifySessionStatus() {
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
        public static final AuthClientJoyple instance = new AuthClientJoyple();
    }
}
