/*
 * Implements the AuthClient contract for the RETRY_API type, where the only real work is in
 * authorize. authorize shows a progress indicator, asks the server to reissue tokens, and on a
 * token reply restores JoypleSession from the returned access and refresh tokens before reporting
 * TOKEN_REISSUED. Error replies go to handleException instead. The other operations are stubs:
 * login calls succeed at once, account info is empty, and credential getters return empty strings
 * or null.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.AuthType;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * AuthClient 인터페이스를 구현한다.
 */
 final class AuthClientRetryAPI extends AuthClient {

    static private final String TAG = "[AuthClientRetryAPI]";

    /**
     * 정적 Singleton holder 클래스
     */
    private static final class AuthClientHolder {
        /**
         * Built when getInstance first touches the holder class; class initialization runs once,
         * so every caller shares this object without explicit locking.
         */
        public static final AuthClientRetryAPI instance = new AuthClientRetryAPI();
    }

    /**
     * 재시도 API 인증 객체를 반환한다.
     */
    public static AuthClientRetryAPI getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * AuthClient 객체를 초기화한다.
     */
    @Override
    public void init(final Activity activity, final JoypleResultCallback<AuthClient> callback) {
        // Nothing needs setting up, so this reports success at once and hands back the shared
        // instance.
        callback.onResult(JoypleResult.getSuccessResult(getInstance()));
    }

    /**
     * 추가 정보를 설정한다.
     */
    @Override
    public void setExtraData(Bundle extraData) {
    }

    /**
     * Requests a reissued token from the server and restores the session from it; serviceType is
     * ignored.
     */
    @Override
    public void authorize(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        // Checked before the progress indicator is shown, so a null callback throws without
        // leaving progress on screen.
        if (authorizationCallback == null)
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");

        Joyple.getInstance().showProgress(activity);

        final Request request = JoypleAPI.getAuthorizationRequest(
                GalvanoAccounts.REISSUED_URI,
                null,
                new ObjectCallback<JoypleToken>() {

                    @Override
                    public void onComplete(JoypleToken tokens, Response response) {
                        // Progress is hidden on both the success and error paths, so any server
                        // reply takes the indicator down.
                        Joyple.getInstance().hideProgress();

                        // Restoring writes both tokens to preferences and TokenManager and opens
                        // the session, but if either token is empty it closes the session instead;
                        // the callback below runs in both cases.
                        JoypleSession.restoreSessionByTokenInfo(tokens.getAccessToken(), tokens.getRefreshToken());

                        authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.TOKEN_REISSUED, null);
                    }

                    @Override
                    public void onError(Response response) {
                        Joyple.getInstance().hideProgress();

                        handleException(response, authorizationCallback);
                    }
                }
        );
        JoypleAPI.requestAPI(request);
    }

    @Override
    public void autoIdpLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
        // This type has no identity-provider step, so both login entry points report success
        // immediately.
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public void idpLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    Map<String, Object> getAccountInfo() {
        // A fresh empty map is returned on each call, so a caller filling it does not affect later
        // calls.
        return new HashMap<String, Object>();
    }

    @Override
    final AuthType getAuthType() {
        return AuthType.RETRY_API;
    }

    @Override
    void notifySessionStatus() { }

    @Override
    String getEmail() {
        return "";
    }

    @Override
    String getPwd() {
        return "";
    }

    @Override
    String getToken() {
        return null;
    }
}
