/*
 * Declares the calls JoypleGoogleService needs from its helper, in two groups. One is Google
 * sign-in with its user id and ID token. The other is Play Games with its own login, logout and
 * status check, achievements, leaderboards and video recording. Asynchronous steps answer through
 * a JoypleResultCallback<Void>, which carries no value; submitScore takes no callback.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;

import com.galvano.platform.JoypleResultCallback;

/**
 * What JoypleGoogleService calls on the Google helper it loads by class name (GoogleImpl): Google
 * sign-in and the Play Games services.
 */
public interface IGoogleHelper {
    void init(Activity activity, JoypleResultCallback<Void> callback);

    void googleAutoLogin(Activity activity, JoypleResultCallback<Void> callback);

    void googleLogIn(Activity activity, JoypleResultCallback<Void> callback);

    void expires();

    String getUserId();

    String getIdToken();

    boolean isPlayGameLoginIn();

    void playGameAutoLogin(Activity activity, JoypleResultCallback<Void> callback);

    void playGameLogIn(Activity activity, JoypleResultCallback<Void> callback);

    void playGameLogOut(JoypleResultCallback<Void> callback);

    void showAchievements(Activity activity, JoypleResultCallback<Void> callback);

    void reportProgress(Activity activity, String achId, double pValue, JoypleResultCallback<Void> callback);

    void showLeaderBoardById(Activity activity, String leaderBoardId, JoypleResultCallback<Void> callback);

    void submitScore(Activity activity, long score, String leaderBoardId);

    void videoRecording(Activity activity, JoypleResultCallback<Void> callback);
}
