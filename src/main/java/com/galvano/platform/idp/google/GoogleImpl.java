package com.galvano.platform.idp.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galvano.android.utils.ApplicationUtils;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;

/**
 * Google helper that owns one sign-in service and one Play Games service. Both are created only by
 * a successful init. Except where a null check is shown, methods called before init throw a
 * NullPointerException.
 */
public class GoogleImpl implements IGoogleHelper {
    private static String TAG = "[GoogleHelper] ";

    private GoogleSignService _googleSignService;
    private GooglePlayGameService _googlePlayGameService;

    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 3001;

    /**
     * 구글 로그인, 게임 서비스를 위한 초기화를 한다.
     * 구글플레이 서비스를 사용할 수 없는 경우 오류를 처리하고,
     * 복구 가능한 오류일 경우 다이얼로그를 통해 구글 플레이 서비스를 설치할 수 있도록 유도한다.
     * @param activity
     * @param callback
     */
    @Override
    public void init(final Activity activity, final JoypleResultCallback<Void> callback) {

        // 구글 라이브러리가 없는 경우 오류 처리 및 종료
        if(ApplicationUtils.existsGoogleLib() == false){
            // The Google library check runs before any GoogleApiAvailability call, because those
            // classes would be unavailable.
            String errorMsg = "Not Find Google library...";
            callback.onResult(JoypleResult.getFailResult(-500, errorMsg));
            return;
        }

        // 구글 서비스 설치 여부 확인
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Every non-SUCCESS result leads to a failure callback. The only difference is whether the
        // user is first shown a recovery dialog.
        if(resultCode != ConnectionResult.SUCCESS){
            // 복구 가능한 오류일 경우
            if(GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)){
                // 구글 설치 유도 팝업 실행
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error dialog uses request code 3001. Whatever the user does in it,
                        // dismissal still reports failure, so the caller must call init again
                        // after Play Services is installed.
                        Dialog alert = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, REQUEST_CODE_RECOVER_PLAY_SERVICES);
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                JoypleLogger.d(TAG + "isGooglePlayServicesAvailable false ");
                                String errorMsg = "Google Play Services must be installed";
                                callback.onResult(JoypleResult.getFailResult(-500, errorMsg));
                            }
                        });
                        alert.show();
                    }
                });
            }else{  // 복구 불가능한 오류
                String errorMsg = "This device does not support Google Play services.";
                // The toast runs on the calling thread, unlike the dialog branch.
                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();

                callback.onResult(JoypleResult.getFailResult(-500, errorMsg));
            }
        }else{
            // 초기화 작업 진행
            if(_googleSignService == null){
                _googleSignService = new GoogleSignService();
                _googleSignService.init();
            }

            if(_googlePlayGameService == null){
                _googlePlayGameService = new GooglePlayGameService();
                _googlePlayGameService.init(activity);
            }

            // Success is reported synchronously, before any sign-in has happened.
            callback.onResult(JoypleResult.getSuccessResult());
        }
    }

    /**
     * 구글 자동 로그인을 진행한다.
     * @param activity       activity
     * @param callback       callback
     */
    @Override
    public void googleAutoLogin(Activity activity, JoypleResultCallback<Void> callback) {
        _googleSignService.autoLogin(activity, callback);
    }

    @Override
    public void playGameAutoLogin(Activity activity, JoypleResultCallback<Void> callback) {
        _googlePlayGameService.autoLogin(activity, callback);
    }

    /**
     * 유저로 부터 로그인 받는다.
     * @param activity     activity
     * @param callback     callback
     */
    @Override
    public void googleLogIn(Activity activity, JoypleResultCallback<Void> callback) {
        _googleSignService.logIn(activity, callback);
    }

    /**
     * 사용자의 Google Token 를 만료 시킨다.
     */
    @Override
    public void expires() {
        if(_googleSignService != null) {
            _googleSignService.logOut();
        }
        if(_googlePlayGameService != null) {
            // A null callback is passed because expires reports nothing. logOut also clears the
            // stored flag that allows Play Games auto-login.
            _googlePlayGameService.logOut(null);
        }
    }

    /**
     * 사용자의 UserID 값을 받아온다.
     */
    @Override
    public String getUserId() {
        // An empty string stands for "not initialized". It is never null from this method.
        return _googleSignService != null ? _googleSignService.getUserId() : "";
    }

    /**
     * 사용자의 IdToken 값을 받아온다.
     */
    @Override
    public String getIdToken() {
        return _googleSignService != null ? _googleSignService.getIdToken() : "";
    }

    /**
     * PlayGame 서비스에 로그인 상태인지 여부를 체크한다.
     * @return
     */
    @Override
    public boolean isPlayGameLoginIn() {
        return _googlePlayGameService != null ? _googlePlayGameService.isSignedIn() : false;
    }

    /**
     * PlayGame 서비스에 로그인을 진행한다.
     * @param activity
     * @param callback
     */
    @Override
    public void playGameLogIn(Activity activity, final JoypleResultCallback<Void> callback) {
        _googlePlayGameService.logIn(activity, callback);
    }

    /**
     * PlayGame 서비스를 로그아웃 처리한다.
     * @param callback
     */
    @Override
    public void playGameLogOut(final JoypleResultCallback<Void> callback) {
        // Before init nothing happens and the callback is never invoked, so callers waiting on it
        // will not be resumed. The same holds for the other null-guarded Play Games methods below.
        if(_googlePlayGameService != null){
            _googlePlayGameService.logOut(callback);
        }
    }

    /**
     * 업적을 달성하는 보여준다.
     * @param activity
     * @param callback
     */
    @Override
    public void showAchievements(final Activity activity, final JoypleResultCallback<Void> callback) {
        if(_googlePlayGameService != null){
            _googlePlayGameService.showAchievements(activity, callback);
        }
    }

    /**
     * 특정 업적의 진행도를 보고한다.
     * @param achId
     * @param pValue
     * @param callback
     */
    @Override
    public void reportProgress(final Activity activity, String achId, double pValue, final JoypleResultCallback<Void> callback) {
        if(_googlePlayGameService != null){
            _googlePlayGameService.reportProgress(activity, achId, pValue, callback);
        }
    }

    /**
     * 리더보드를 보여준다.
     * @param activity
     * @param leaderBoardId
     * @param callback
     */
    @Override
    public void showLeaderBoardById(final Activity activity, final String leaderBoardId, final JoypleResultCallback<Void> callback) {
        if(_googlePlayGameService != null){
            _googlePlayGameService.showLeaderBoardById(activity, leaderBoardId, callback);
        }
    }

    /**
     * Submit Score 리더보드 기록 한다.
     * @param activity
     * @param score
     * @param leaderBoardId
     */
    @Override
    public void submitScore(final Activity activity, long score, String leaderBoardId) {
        if(_googlePlayGameService != null){
            _googlePlayGameService.submitScore(activity, score, leaderBoardId);
        }
    }

    /**
     * 비디오 녹화하는 화면으로 전환한다.
     * @param activity
     * @param callback
     */
    @Override
    public void videoRecording(final Activity activity, JoypleResultCallback<Void> callback){
        if(_googlePlayGameService != null){
            _googlePlayGameService.videoRecording(activity, callback);
        }
    }

}
