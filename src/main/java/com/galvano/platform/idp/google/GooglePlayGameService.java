/*
 * Wraps Google Play Games sign-in together with the achievement, leaderboard and video-capture
 * screens. init builds the sign-in client and clears the signed-in state. autoLogin (silent
 * sign-in) and logIn (sign-in screen) both end in handleGoogleSignInAccount, which stores the
 * account that every later Games client call is built from. A shared preference flag is set true
 * on each successful sign-in and false on logOut, so autoLogin is tried only after an earlier
 * success and never after a sign-out. init must run before autoLogin or logIn, because both use
 * the client without a null check.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 구글 플레이 게임 서비스의 로그인, 로그아웃, 업적, 리더보드 기능을 제공한다.
 */
public class GooglePlayGameService {
	
	private static String TAG = "[GooglePlayGameService] ";
    /**
     * Each screen this class launches through ActivityResultHelper gets its own request code, from
     * sign-in through video capture.
     */
    private final static int REQUEST_CODE_GOOGLE_PLAYGAME_ID_TOKEN = 9002;
    private final static int REQUEST_CODE_GOOGLE_PLAYGAME_ACHIEVEMENT = 9003;
    private final static int REQUEST_CODE_GOOGLE_PLAYGAME_LEADERBOARD = 9004;
    private final static int REQUEST_CODE_GOOGLE_PLAYGAME_RECORDING = 9005;
    /**
     * Filled only when the current-player lookup succeeds. That lookup finishes after the sign-in
     * callback has already reported success, so this can still be null right after sign-in.
     */
    private Player _player;
    /**
     * Non-null means signed in: isSignedIn tests only this field, and getUserId, getIdToken and
     * every Games client call in this class are built from it.
     */
    private GoogleSignInAccount _googleAccount;

    /**
     * Created once per instance and reused by init, autoLogin, logIn and logOut.
     */
    private GoogleSignInClient _playGameSignInClient;
	
    /**
     * 초기화 함수
     */
    public void init(final Activity activity) {
        // The client is built only on the first init. Later calls keep it but still reset the
        // account and player below.
        if(_playGameSignInClient == null)
            _playGameSignInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // After a re-init, isSignedIn reports false until autoLogin or logIn succeeds again.
        _googleAccount = null;
        _player = null;
    }

    /**
     * 구글 게임의 로그인 세션을 획득한다.
     */
    public void autoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {

        // The flag is written true only by a successful sign-in and false by logOut. A fresh
        // install, or one that signed out, therefore fails here with -500 and never reaches silent
        // sign-in.
        if(!JoypleSharedPreferenceManager.getAllowedPlayGames(activity)) {
            String errorMsg = "Google Play Game service does not allow automatic login! ";
            callback.onResult(JoypleResult.getFailResult(-500, errorMsg));
            return;
        }

        // The task completes either with an account or with an ApiException. Both outcomes go to
        // the same handler, which sorts them out.
        _playGameSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                handleGoogleSignInAccount(activity, task, callback);
            }
        });
    }

    /**
     * PlayGame 서비스에 로그인을 진행한다.
     * @param activity
     * @param callback
     */
    public void logIn(final Activity activity, final JoypleResultCallback<Void> callback) {
        /**
         * 사용자 로그인을 진행한다.
         */
            Intent signInIntent = _playGameSignInClient.getSignInIntent();
            // The sign-in result Intent is turned into a Task by getSignedInAccountFromIntent, so
            // the manual and silent paths share one handler.
            ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_PLAYGAME_ID_TOKEN, signInIntent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    handleGoogleSignInAccount(activity, GoogleSignIn.getSignedInAccountFromIntent(data), callback);
                }
            });
    }

    /**
     * Stores the account and reports success, or maps an ApiException to a failure result. Success
     * is reported without waiting for the player lookup.
     */
    private void handleGoogleSignInAccount(final Activity activity, Task<GoogleSignInAccount> task, JoypleResultCallback<Void> callback){
        try {
            JoypleLogger.d(TAG + "Google Play Game SignIn Success!!");

            // getResult throws ApiException when sign-in failed. That skips every step below, so
            // the account is not stored and the flag stays unchanged.
            _googleAccount = task.getResult(ApiException.class);
            // 팝업 설정처리
            GamesClient gamesClient = Games.getGamesClient(activity, _googleAccount);
            // Play Games popups, such as achievement toasts, are anchored to this activity's decor
            // view.
            gamesClient.setViewForPopups(activity.getWindow().getDecorView());

            // 사용자 프로필 가져오기
            PlayersClient client = Games.getPlayersClient(activity, _googleAccount);
            // Asynchronous: a failed lookup is ignored and leaves _player null, and the sign-in
            // result does not depend on it.
            client.getCurrentPlayer()
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            _player = player;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });


            // Remembering the success here is what lets later autoLogin calls pass the preference
            // check.
            JoypleSharedPreferenceManager.setAllowedPlayGames(activity, true);

            if(callback != null) {
                callback.onResult(JoypleResult.getSuccessResult());
            }
        }catch (ApiException e){
            // Example: a failure with status code 7 yields -500 with "Google Play Game Auth Error
            // (7)". Only a cancelled sign-in is mapped differently, to -501 below.
            JoypleLogger.d(TAG + "Google Play Game SignInResult : failed code = " + e.getStatusCode());
            int errorResponse = -500;
            String errorMsg = "Google Play Game Auth Error (" + e.getStatusCode() + ")";

            if(e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED){
                errorResponse = -501;
                errorMsg = "User canceled log in.";
            }
            callback.onResult(JoypleResult.getFailResult(errorResponse, errorMsg));
        }
    }

    /**
     * PlayGame 서비스를 로그아웃 처리한다.
     * @param callback
     */
    public void logOut(final JoypleResultCallback<Void> callback) {
        // Uses the global context rather than an activity, so logOut can run from listeners and
        // from expires without one.
        JoypleSharedPreferenceManager.setAllowedPlayGames(Galvano.sContext, false);
        // The account is dropped too, since isSignedIn tests it.
        _googleAccount = null;

        if(_playGameSignInClient != null){
            // signOut is requested only when init has built the client. Its completion is not
            // awaited before the callback runs.
            _playGameSignInClient.signOut();
        }
        // Internal callers pass null; only external callers get a result.
        if(callback != null) {
            callback.onResult(JoypleResult.getSuccessResult());
        }
    }

    /**
     * 플레이게임 로그인 상태인지 여부를 체크한다.
     * @return 로그인 상태인지 여부
     */
    public boolean isSignedIn() {
        // Sign-in state comes from the stored account alone, not from asking the client.
        return _googleAccount != null;
    }

    /**
     * 업적 화면으로 전환한다.
     * @param callback
     */
    public void showAchievements(final Activity activity, final JoypleResultCallback<Void> callback) {

        JoypleLogger.d(TAG + "showAchievements()");

        // Requests the achievements screen Intent for the stored account. If that request fails,
        // the callback gets -500 with the exception message.
        Games.getAchievementsClient(activity, _googleAccount).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_PLAYGAME_ACHIEVEMENT, intent, new ActivityResultHelper.ActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent intent) {
                                // RESULT_OK means success. Any other code is a failure carrying
                                // the raw result code in its message.
                                if(resultCode == Activity.RESULT_OK){
                                    callback.onResult(JoypleResult.getSuccessResult());
                                }
                                else{
                                    int errorResponse = -500;
                                    String errorMsg = "Google Play Game showAchievements Error (" + resultCode + ")";
                                    // A cancel only changes the code to -501. The message stays
                                    // generic, e.g. "Google Play Game showAchievements Error (0)".
                                    if(resultCode == Activity.RESULT_CANCELED) {
                                        errorResponse = -501;
                                    }
                                    // 재연결이 필요한 경우 로그아웃 처리
                                    if(resultCode == 10001){
                                        // logOut clears the account and the autoLogin flag, so the
                                        // player must sign in explicitly again.
                                        logOut(null);
                                    }
                                    callback.onResult(JoypleResult.getFailResult(errorResponse, errorMsg));
                                }
                            }
                        });
                    }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                JoypleLogger.d(TAG + "Failed : " + e.getMessage());
                callback.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
            }
        });

    }

    /**
     * 특정 업적의 진행도를 보고한다.
     * @param achId 업적 ID
     * @param pValue 업적 진행값 1 ~ 100
     * @param callback 콜백
     */
    public void reportProgress(final Activity activity, String achId, double pValue, final JoypleResultCallback<Void> callback) {

        // JoypleLogger takes format arguments here, as in the other logging calls of this class.
        JoypleLogger.d(TAG + "reportProgress() achId = %s, pValue = %.2f", achId, pValue);

        // Final copies, so the anonymous success listener can use them.
        final String achievementId = achId;
        final double progress = pValue;

        // load(false) lets Play Games serve cached achievement data instead of forcing a reload.
        Games.getAchievementsClient(activity, _googleAccount).load(false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {
                // Indexes the loaded achievements by id so setAchievementValue can look up the
                // requested one.
                Map<String, Achievement> achievements = new HashMap<String, Achievement>();
                AchievementBuffer achievementBuffer = achievementBufferAnnotatedData.get();
                for (Achievement achievement : achievementBuffer) {
                    achievements.put(achievement.getAchievementId(), achievement);
                }

                // A false result, for an unknown id, a locked standard achievement below 100 or a
                // client exception, becomes -500 "reportProgress error".
                if (setAchievementValue(activity, achievementId, progress, achievements)) {
                    // 업적 성공 처리
                    callback.onResult(JoypleResult.getSuccessResult());
                } else {
                    // 업적 실패 처리
                    callback.onResult(JoypleResult.getFailResult(-500, "reportProgress error"));
                }
                // Released once the achievements it backs have been read.
                achievementBuffer.release();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                callback.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
            }
        });
    }

    /**
     * 업적을 달성 값을 설정한다.
     * @param achievementID 업적 ID
     * @param progress 업적 진행값 1 ~ 100
     * @param achievements 업적 목록
     * @return 업적 진행값 설정 성공 여부
     */
    private boolean setAchievementValue(final Activity activity, String achievementID, double progress, Map<String, Achievement> achievements)
    {
        JoypleLogger.d(TAG + "Achievement id = %s, progress = %.2f", achievementID, progress);
        // An id that is not in the loaded list returns false.
        Achievement achievementNew = achievements.get(achievementID);
        if (achievementNew != null)
        {
            JoypleLogger.d(TAG + "Achievement state " + achievementNew.getState());
            try
            {
                // Incremental achievements are set to a step count scaled from the percentage.
                // Standard ones can only be unlocked.
                if (achievementNew.getType() == Achievement.TYPE_INCREMENTAL)
                {
                    int curSteps = achievementNew.getCurrentSteps();
                    int totalSteps = achievementNew.getTotalSteps();
                    // Example: progress 50 with 10 total steps gives round(5.0) = 5. Progress 96
                    // gives round(9.6) = 10.
                    int result = (int) Math.round(progress/100.0 * totalSteps);

                    // 100 % 미만인데 반올림으로 전체 단계에 도달하면 한 단계 낮춘다
                    if (progress < 100.0 && totalSteps == result) {
                        JoypleLogger.d(TAG + "Achievement progress = %.2f, totalSteps = %d, result = %d", progress, totalSteps, result);
                        result = result - 1;
                    }

                    JoypleLogger.d(TAG + "Achievement curSteps = %d, totalSteps = %d, result = %d", curSteps, totalSteps, result);
                    // The step count is sent without waiting for a result, so true only means the
                    // request was issued.
                    Games.getAchievementsClient(activity, _googleAccount).setSteps(achievementID, result);
                    return true;
                }
                else
                {
                    // Any value of 100 or more unlocks; the unlock request is not awaited.
                    // Anything lower returns false and the caller reports a failure.
                    if (progress>=100.0) {
                        JoypleLogger.d(TAG + "progress " + progress + "interpreted as UNLOCK");
                        Games.getAchievementsClient(activity, _googleAccount).unlock(achievementID);
                        return true;
                    }
                    else {
                        JoypleLogger.d(TAG + "Progress " + progress + "not enough to unlock");
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception from the client calls is logged and turned into a false result.
                JoypleLogger.d(TAG + "setAchievementValue error : %s", e.getMessage());
            }
        }

        return false;
    }

    /**
     * 리더보드를 보여준다.
     * @param activity
     * @param leaderBoardId
     * @param callback
     */
    public void showLeaderBoardById(final Activity activity, final String leaderBoardId, final JoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "showLeaderBoardById()  leaderboard ID : %s", leaderBoardId);

        Task<Intent> leaderBoardsClientTask;
        // TextUtils.isEmpty covers both null and "", and either one opens the list of all
        // leaderboards instead of a single board.
        if(TextUtils.isEmpty(leaderBoardId)) {
            leaderBoardsClientTask = Games.getLeaderboardsClient(activity, _googleAccount).getAllLeaderboardsIntent();
        }else{
            leaderBoardsClientTask = Games.getLeaderboardsClient(activity, _googleAccount).getLeaderboardIntent(leaderBoardId);
        }

        // Same result mapping as showAchievements, but a cancel also replaces the message with
        // "User canceled".
        leaderBoardsClientTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_PLAYGAME_LEADERBOARD, intent, new ActivityResultHelper.ActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent intent) {
                                if(resultCode == Activity.RESULT_OK){
                                    callback.onResult(JoypleResult.getSuccessResult());
                                }
                                else{
                                    int errorResponse = -500;
                                    String errorMsg = "Google Play Game showLeaderBoardById Error (" + resultCode + ")";
                                    if(resultCode == Activity.RESULT_CANCELED)
                                    {
                                        errorResponse = -501;
                                        errorMsg = "User canceled";
                                    }
                                    // 재연결이 필요한 경우 로그아웃 처리
                                    if(resultCode == 10001){
                                        logOut(null);
                                    }
                                    callback.onResult(JoypleResult.getFailResult(errorResponse, errorMsg));
                                }
                            }
                        });
                    }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                callback.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
            }
        });
    }

    /**
     * Submit Score 리더보드 기록 한다.
     * @param activity
     * @param score
     * @param leaderBoardId
     */
    public void submitScore(final Activity activity, long score, String leaderBoardId) {
        JoypleLogger.d(TAG + "submitScore()  score : %d, leaderBoardID : %s", score, leaderBoardId);
        // Fire-and-forget: no callback is taken, and the outcome of the submit is not observed.
        Games.getLeaderboardsClient(activity, _googleAccount).submitScore(leaderBoardId, score);
    }

    /**
     * 비디오 녹화하는 화면으로 전환한다.
     * @param activity
     * @param callback
     */
    public void videoRecording(final Activity activity, final JoypleResultCallback<Void> callback) {

        JoypleLogger.d(TAG + "videoRecording()");

        // Opens the capture overlay for the stored account and maps its result the same way as the
        // leaderboard screen.
        Games.getVideosClient(activity, _googleAccount).getCaptureOverlayIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_PLAYGAME_RECORDING, intent, new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent intent) {
                        if(resultCode == Activity.RESULT_OK){
                            callback.onResult(JoypleResult.getSuccessResult());
                        }
                        else{
                            int errorResponse = -500;
                            String errorMsg = "Google Play Game showAchievements Error (" + resultCode + ")";
                            if(resultCode == Activity.RESULT_CANCELED) {
                                errorResponse = -501;
                                errorMsg = "User canceled";
                            }
                            // 재연결이 필요한 경우 로그아웃 처리
                            if(resultCode == 10001){
                                // As in the other screens, this result code signs the player out
                                // before the failure is reported.
                                logOut(null);
                            }
                            callback.onResult(JoypleResult.getFailResult(errorResponse, errorMsg));
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                callback.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
            }
        });
    }

    /**
     * Returns "" rather than null when no account is stored.
     */
    public String getUserId() {
        return _googleAccount != null ? _googleAccount.getId() : "";
    }
    /**
     * Returns "" when no account is stored; otherwise it returns whatever the account holds.
     */
    public String getIdToken() {
        return _googleAccount != null? _googleAccount.getIdToken() : "";
    }
}
