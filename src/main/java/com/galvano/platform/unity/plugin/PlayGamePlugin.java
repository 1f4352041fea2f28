/*
 * Gives Unity static calls for Google Play Games sign-in and sign-out, leaderboard and achievement
 * screens, progress and score reporting, and video recording. Each call goes to the
 * JoypleGooglePlayGame singleton, using the activity from UnityCommon.getActivity(). The
 * asynchronous calls wrap their reply in a JoypleResultCallback whose onResult hands the
 * JoypleResult to SendPlayGameUnityMessage, labelled with a fixed method-name string.
 * IsAuthenticated answers synchronously and is reused by ReportScore to pick its reply.
 */
package com.galvano.platform.unity.plugin;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.core.JoypleGooglePlayGame;
import com.galvano.platform.unity.UnityCommon;
import com.galvano.platform.unity.UnitySendObject;

/**
 * Static bridge from Unity to JoypleGooglePlayGame; each async call reports back via
 * SendPlayGameUnityMessage using the caller's callbackId.
 */
public class PlayGamePlugin extends UnityCommon {

	/**
	 * Used both as the log prefix and as the log tag of every reply built in
	 * SendPlayGameUnityMessage.
	 */
	private static final String TAG = "[PlayGamePlugin] ";
	
	public static boolean IsAuthenticated(){
    	JoypleLogger.v(TAG + "IsAuthenticated ( )");
    	// Reads the singleton's current login state directly, so repeated calls can change their
    	// answer after SignIn or SignOut completes.
    	return JoypleGooglePlayGame.getInstance().isPlayGameLoginIn();
    }
    
    public static void SignIn(final String callbackId){
		JoypleLogger.v(TAG + "SignIn ( callbackId : %s )", callbackId);
		
		JoypleGooglePlayGame.getInstance().logIn(getActivity(), new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				SendPlayGameUnityMessage(callbackId, "SignIn(callbackID)", result);
			}
		});
    }
    
    public static void SignOut(final String callbackId){
		JoypleLogger.v(TAG + "SignOut ( callbackId : %s )", callbackId);
		
		JoypleGooglePlayGame.getInstance().logOut(getActivity(), new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				SendPlayGameUnityMessage(callbackId, "SignOut(callbackID)", result);
			}
		});
    }
    
    public static void ShowLeaderboardByUI(final String callbackId, String leaderboardId){
		JoypleLogger.v(TAG + "ShowLeaderboardByUI ( callbackId : %s, leaderboardId : %s )", callbackId, leaderboardId);
		
		JoypleGooglePlayGame.getInstance().showLeaderBoardById(getActivity(), leaderboardId, new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				// The label sent back reads "ShowLeaderboardUI", not the Java method name, so
				// Unity receives this exact string.
				SendPlayGameUnityMessage(callbackId, "ShowLeaderboardUI(callbackID, leaderboardId)", result);
			}
		});
		
    }
    
    public static void ShowAchievementsByUI(final String callbackId){
		JoypleLogger.v(TAG + "ShowAchievementsByUI ( callbackId : %s )", callbackId);
		
		JoypleGooglePlayGame.getInstance().showAchievements(getActivity(), new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				SendPlayGameUnityMessage(callbackId, "ShowAchievementsUI(callbackID)", result);
			}
		});
    }
    
    public static void ReportProgress(final String callbackId, String achId, String progress){
		// progress arrives as a string and is parsed before anything else, so "50" becomes 50.0. A
		// non-numeric value throws NumberFormatException before the log or request, and Unity then
		// gets no reply.
		double progressStep = Double.valueOf(progress);
		JoypleLogger.v(TAG + "ReportProgress ( callbackId : %s, achId : %s, progress : %f )", callbackId, achId, progressStep); 
		
		JoypleGooglePlayGame.getInstance().reportProgress(getActivity(), achId, progressStep, new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				SendPlayGameUnityMessage(callbackId, "ReportProgress(callbackID, achId, step)", result);
			}
		});
    }
    
    /**
     * The submission itself has no callback, so Unity is answered once the score is handed on:
     * success while signed in to Play Games, else the failure that nothing was submitted.
     */
    public static void ReportScore(final String callbackId, long score, String leaderBoardId){
		JoypleLogger.v(TAG + "ReportScore ( callbackId : %s, score : %d, leaderBoardId : %s )", callbackId, score, leaderBoardId);
		
		JoypleGooglePlayGame.getInstance().submitScore(getActivity(), score, leaderBoardId);
		// The sign-in check runs after submitScore returns. The reply therefore reflects the login
		// state at that moment, and not any outcome of the submission itself.
		SendPlayGameUnityMessage(callbackId, "ReportScore(callbackID, score, leaderBoardId)", IsAuthenticated()
				? JoypleResult.getSuccessResult() : JoypleResult.<Void>getFailResult(-500, "Play Games is not signed in."));
    }
    
    public static void VideoRecording(final String callbackId){
		JoypleLogger.v(TAG + "VideoRecording ( callbackId : %s )", callbackId);
		
		JoypleGooglePlayGame.getInstance().videoRecording(getActivity(), new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				SendPlayGameUnityMessage(callbackId, "VideoRecording(callbackID)", result);
			}
		});
    }
    
    private static void SendPlayGameUnityMessage(String callbackId, String methodName, JoypleResult<Void> result){
    	// Success maps to status 1 and failure to 0, the same convention PermissionPlugin uses for
    	// its replies.
    	int status = (result.isSuccess() ? 1 : 0);
    	
		UnitySendObject.Builder sendObj = new UnitySendObject.Builder(callbackId, status)
				.methodName(methodName)
				.logTag(TAG);
		
		// Error code and message are attached only on failure, so a success reply carries no error
		// fields.
		if(!result.isSuccess()){
			sendObj.errorCode(result.getErrorCode());
			sendObj.errorMessage(result.getErrorMessage());
		}
		sendObj.build().SendUnityMessage();
    }
}
