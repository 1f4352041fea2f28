/*
 * Wraps the Google Play Games operations of JoypleGoogleService behind a singleton with a private
 * constructor. Each method that takes a callback shows Joyple's progress indicator and delegates
 * to the service. The wrapped callback hides the indicator and then passes the result through
 * unchanged, so the indicator stays up until the service answers. submitScore shows no progress
 * and reports nothing, and isPlayGameLoginIn is a direct query.
 */
package com.galvano.platform.account.core;

import android.app.Activity;

import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.idp.google.JoypleGoogleService;

public class JoypleGooglePlayGame {

    public static JoypleGooglePlayGame getInstance() {
        return JoypleGooglePlayGameHolder.instance;
    }

    private static final class JoypleGooglePlayGameHolder {
        public static final JoypleGooglePlayGame instance = new JoypleGooglePlayGame();
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private JoypleGooglePlayGame() {
    }

    public boolean isPlayGameLoginIn() {
        return JoypleGoogleService.getInstance().isPlayGameLoginIn();
    }

    public void logIn(final Activity activity, final JoypleResultCallback<Void> callback) {

        // Progress is shown before delegating and hidden only inside the service's callback.
        Joyple.getInstance().showProgress(activity);

        JoypleGoogleService.getInstance().playGameLogIn(activity, new JoypleResultCallback<Void>() {

            @Override
            public void onResult(JoypleResult<Void> result) {

                Joyple.getInstance().hideProgress();

                // The result is forwarded without a null check, so callers must pass a non-null
                // callback.
                callback.onResult(result);
            }
        });
    }

    /**
     * Check GooglePlayGame Login Info
     */
    public void autoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {

        Joyple.getInstance().showProgress(activity);

        JoypleGoogleService.getInstance().playGameAutoLogin(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                Joyple.getInstance().hideProgress();
                // Only autoLogin tolerates a null callback, and even then the progress is still
                // hidden first.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * google play game logout
     */
    public void logOut(final Activity activity, final JoypleResultCallback<Void> callback) {
        Joyple.getInstance().showProgress(activity);

        JoypleGoogleService.getInstance().playGameLogOut(activity, new JoypleResultCallback<Void>() {

            @Override
            public void onResult(JoypleResult<Void> result) {
                Joyple.getInstance().hideProgress();

                // Whether the logout succeeded or failed, the service result is passed through as
                // is.
                callback.onResult(result);
            }
        });
    }

    public void showAchievements(final Activity activity, final JoypleResultCallback<Void> callback) {
        Joyple.getInstance().showProgress(activity);

        JoypleGoogleService.getInstance().showAchievements(activity, new JoypleResultCallback<Void>() {

            @Override
            public void onResult(JoypleResult<Void> result) {
                Joyple.getInstance().hideProgress();

                // Hides the progress indicator and forwards the result unchanged, in the same
                // pattern as logIn.
                callback.onResult(result);
            }
        });
    }

    /**
     * achId and pValue are handed to the service unchanged, so any limit on their range is applied
     * there.
     */
    public void reportProgress(final Activity activity, String achId, double pValue, final JoypleResultCallback<Void> callback) {
        Joyple.getInstance().showProgress(activity);

        JoypleGoogleService.getInstance().reportProgress(activity, achId, pValue, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                Joyple.getInstance().hideProgress();

                callback.onResult(result);
            }
        });
    }

    public void showLeaderBoardById(final Activity activity, String leaderBoardId, final JoypleResultCallback<Void> callback) {
        Joyple.getInstance().showProgress(activity);

        // leaderBoardId is passed through without checks; a null callback fails only when the
        // service answers.
        JoypleGoogleService.getInstance().showLeaderBoardById(activity, leaderBoardId, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                Joyple.getInstance().hideProgress();

                callback.onResult(result);
            }
        });
    }

    /**
     * Fire-and-forget: no progress indicator is shown and no result comes back to the caller.
     */
    public void submitScore(final Activity activity, long score, String leaderBoardId) {
        JoypleGoogleService.getInstance().submitScore(activity, score, leaderBoardId);
    }

    public void videoRecording(final Activity activity, final JoypleResultCallback<Void> callback) {
        Joyple.getInstance().showProgress(activity);

        // Same progress-then-forward pattern as the other wrappers.
        JoypleGoogleService.getInstance().videoRecording(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                Joyple.getInstance().hideProgress();

                callback.onResult(result);
            }
        });
    }
}
