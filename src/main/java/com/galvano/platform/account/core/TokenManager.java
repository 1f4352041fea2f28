/*
 * Keeps the access and refresh tokens in a single, eagerly created instance, and every getter and
 * setter is synchronized on it. expiresTokens clears both tokens under one lock. The listener it
 * returns passes a sign-in's tokens on to JoypleSession.restoreSessionByTokenInfo.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.account.model.JoypleToken;

/**
 * The tokens of the open session, as the requests read them.
 */
class TokenManager {
    /** Takes tokens that a sign-in gave. */
    interface TokenListener {
        void onTokens(JoypleToken token);
    }

    private static final TokenManager instance = new TokenManager();

    static TokenManager getInstance() {
        return instance;
    }

    private String accessToken;
    private String refreshToken;

    synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    synchronized void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    synchronized String getAccessToken() {
        return accessToken;
    }

    synchronized String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Both fields clear in one locked step, so a synchronized reader never sees one token cleared
     * while the other is kept.
     */
    synchronized void expiresTokens() {
        accessToken = null;
        refreshToken = null;
    }

    /**
     * Opens the session with the tokens given.
     */
    TokenListener getTokenListener() {
        return new TokenListener() {
            @Override
            public void onTokens(JoypleToken token) {
                JoypleSession.restoreSessionByTokenInfo(token.getAccessToken(), token.getRefreshToken());
            }
        };
    }
}
