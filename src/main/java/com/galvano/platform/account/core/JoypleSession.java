/*
 * Tracks the single login session in static state: the active session object and its State, both
 * read and written under one lock. setActiveSession, reached through restoreSessionByTokenInfo,
 * saves the tokens to shared preferences and TokenManager, marks the state OPEN and broadcasts the
 * OPEN action locally. expires clears the stored tokens and user flags, marks the state CLOSED and
 * broadcasts CLOSED. Restoring with either token empty takes the expiry path instead.
 */
package com.galvano.platform.account.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.exception.JoypleException;

import java.io.Serializable;

public class JoypleSession implements Serializable {
    static private final String TAG = "[JoypleSession] ";
    private static final long serialVersionUID = -7873223811928351235L;
    /**
     * Each action string is its enum constant's name, e.g. SESSION_OPEN_ACTION is "OPEN", so a
     * receiver can map an action back with State.valueOf.
     */
    public static final String SESSION_ACCESS_ACTION = State.ACCESS.name();
    public static final String SESSION_OPEN_ACTION = State.OPEN.name();
    public static final String SESSION_REISSUED_ACTION = State.TOKEN_REISSUED.name();
    public static final String SESSION_CLOSED_ACTION = State.CLOSED.name();
    public static final String SESSION_FAILED_ACTION = State.ACCESS_FAILED.name();

    private String clientSecret;
    private String accessToken;
    private String refreshToken;

    /**
     * Shared by all instances; it stays null until the first setActiveSession, while sessionState
     * starts as CLOSED.
     */
    private static JoypleSession activeSession;
    private static State sessionState = State.CLOSED;
    private static final Object LOCK = new Object();
    
    JoypleSession() {
    }

    JoypleSession(String clientSecret, String accessToken, String refreshToken) {
        this.clientSecret = clientSecret;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * Tokens are persisted and pushed to TokenManager before the state flips to OPEN. A null
     * argument throws on the first line.
     */
    static final void setActiveSession(JoypleSession joypleSession) {
        String accessToken = joypleSession.getAccessToken();
        String refreshToken = joypleSession.getRefreshToken();

        JoypleSharedPreferenceManager.setTokens(Joyple.getContext(), accessToken, refreshToken);
        TokenManager.getInstance().setAccessToken(accessToken);
        TokenManager.getInstance().setRefreshToken(refreshToken);

        synchronized (LOCK) {
            activeSession = joypleSession;
            sessionState = State.OPEN;
        }
        // The broadcast is sent after the lock is released.
        notifySessionChanged(SESSION_OPEN_ACTION);

        JoypleLogger.i(TAG + "%s", "Session has been active!");
    }

    /**
     * Leaves activeSession in place, so getActiveSession still returns the old object with its
     * tokens while getState reports CLOSED.
     */
    static final void expires() {

        Galvano.getInstance().setKakaoPlayerId("");

        JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), false);
        JoypleSharedPreferenceManager.setAgreementPushMarketing(Joyple.getContext(), false);

        Galvano.getInstance().setLoginedUserKey(null);
        JoypleSharedPreferenceManager.setIsGuest(Joyple.getContext(), false);

        JoypleSharedPreferenceManager.clearTokens(Joyple.getContext());

        TokenManager.getInstance().expiresTokens();

        synchronized (LOCK) {
            sessionState = State.CLOSED;
        }
        // Nothing is broadcast if no session was ever activated, because notifySessionChanged
        // returns early while activeSession is null.
        notifySessionChanged(SESSION_CLOSED_ACTION);

        JoypleLogger.i(TAG + "%s", "Session has been expired!");
    }

    public static void restoreSessionByTokenInfo() {
        String accessToken = JoypleSharedPreferenceManager.getAccessToken(Joyple.getContext());
        String refreshToken = JoypleSharedPreferenceManager.getRefreshToken(Joyple.getContext());

        restoreSessionByTokenInfo(accessToken, refreshToken);
    }

    public static void restoreSessionByTokenInfo(String accessToken, String refreshToken) {
        // Both tokens must be non-empty. For example, a saved access token with an empty refresh
        // token closes the session rather than opening it.
        if (ObjectUtils.isEmpty(accessToken) || ObjectUtils.isEmpty(refreshToken)) {
            expires();
            return;
        }

        setActiveSession(new JoypleSession(Joyple.getInstance().getClientSecret(), accessToken, refreshToken));
    }

    static void notifySessionChanged(String action) {
        // Skipped before any session exists or while Joyple has no context.
        if (activeSession == null || Joyple.getContext() == null)
            return;

        final Intent intent = new Intent(action);

        LocalBroadcastManager.getInstance(Joyple.getContext()).sendBroadcast(intent);
    }

    public final static State getState() {
        synchronized (LOCK) {
            return sessionState;
        }
    }

    public final static JoypleSession getActiveSession() {
        synchronized (LOCK) {
            // Never returns null; with no active session it returns a blank JoypleSession whose
            // secret and tokens are null.
            return (activeSession == null) ? new JoypleSession() : activeSession;
        }
    }

    public static AuthType getLoginType() {
        // Converts the stored login type name with Enum.valueOf, so the stored string must match
        // an AuthType constant name exactly.
        return AuthType.valueOf(JoypleSharedPreferenceManager.getLoginType(Joyple.getContext()));
    }

    /**
     * Reads only static state, so every instance gives the same answer, including the blank one
     * from getActiveSession.
     */
    public boolean isOpened() {
        synchronized (LOCK) {
            return (activeSession != null && sessionState == State.OPEN);
        }
    }
    
    public String getClientSecret() {
        return clientSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String toString() {
        String str = "{client_secret:" + clientSecret;
        str += ",accessToken:" + accessToken;
        str += ",refreshToken:" + refreshToken;
        return "{SessionInfo:" + str + "}}\n";
    }


    /**
     * Only OPEN and CLOSED are broadcast in this class; the other states reach listeners through
     * other paths, such as callbacks.
     */
    public enum State {
        ACCESS,
        ACCESS_FAILED,
        OPEN,
        TOKEN_REISSUED,
        CLOSED,
        WITHDRAW,
        JOIN;
    }


    /**
     * exception is null on success, as in the reissue flow's TOKEN_REISSUED report.
     */
    public interface JoypleStatusCallback {
        void callback(JoypleSession session, State state, JoypleException exception);
    }
}
