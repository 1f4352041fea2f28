/*
 * Signs in with a Kakao access token and player ID taken from a Bundle. authorize delegates to the
 * inherited joypleAuthorize and wraps its callback, so the player ID is published to Galvano only
 * when the session opens. getAccountInfo and getToken expose the stored token and ID for that
 * request. init clears both values, so setExtraData has to run between init and authorize.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.exception.JoypleException;

import java.util.HashMap;
import java.util.Map;

public class AuthClientKakao extends AuthClient {
    private static final String TAG = "[AuthClientKakao]";
    private String _kakaoAccessToken = "";
    private String _kakaoPlayerId = "";

    public static AuthClientKakao getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * Clearing both values here means a client reused after an earlier sign-in starts empty until
     * setExtraData runs.
     */
    public void init(Activity activity, JoypleResultCallback<AuthClient> initCallback) {
        this._kakaoAccessToken = "";
        this._kakaoPlayerId = "";
        initCallback.onResult(JoypleResult.getSuccessResult(AuthClientKakao.getInstance()));
    }

    public void setExtraData(Bundle extra) {
        this._kakaoAccessToken = extra.getString("sns_access_token", "");
        this._kakaoPlayerId = extra.getString("kakao_player_id", "");
    }

    /**
     * The wrapper sets the player ID on OPEN and clears it to an empty string on any other state.
     * It then forwards the same session, state and exception unchanged.
     */
    public void authorize(Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        this.joypleAuthorize(activity, new JoypleSession.JoypleStatusCallback() {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                if(state.equals(JoypleSession.State.OPEN)) {
                    Galvano.getInstance().setKakaoPlayerId(_kakaoPlayerId);
                } else {
                    Galvano.getInstance().setKakaoPlayerId("");
                }

                authorizationCallback.callback(session, state, exception);
            }
        });
    }

    public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> idpLoginCallback) {
        idpLoginCallback.onResult(JoypleResult.getSuccessResult());
    }

    public void idpLogin(Activity activity, JoypleResultCallback<Void> idpLoginCallback) {
        idpLoginCallback.onResult(JoypleResult.getSuccessResult());
    }

    String getToken() {
        return this._kakaoAccessToken;
    }

    /**
     * The Kakao player ID goes under uid, alongside the access token under sns_access_token.
     */
    Map<String, Object> getAccountInfo() {
        Map<String, Object> accountInfo = new HashMap<>();
        accountInfo.put("sns_access_token", this._kakaoAccessToken);
        accountInfo.put("uid", this._kakaoPlayerId);
        return accountInfo;
    }

    AuthType getAuthType() {
        return AuthType.KAKAO;
    }

    /**
     * This client keeps no email or password, so both getters return null rather than empty
     * strings.
     */
    String getEmail() {
        return null;
    }

    String getPwd() {
        return null;
    }

    /**
     * Records KAKAO as the current auth type on the shared Joyple object.
     */
    void notifySessionStatus() {
        Joyple.getInstance().setAuthType(this.getAuthType());
    }

    private static final class AuthClientHolder {
        public static final AuthClientKakao instance = new AuthClientKakao();
    }
}
