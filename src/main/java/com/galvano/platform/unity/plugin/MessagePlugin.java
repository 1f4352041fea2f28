/*
 * Exposes static Unity entry points for push messaging. Two setters pass the sender ID and
 * notification icons to JoyplePushService. GetPushToken returns the current registration as a JSON
 * string. Three asynchronous requests (register token, toggle push, send a message to a user) each
 * answer Unity once under the caller's callback ID. The answer carries code 1 on success, or 0
 * together with the result's error code and message. SetPushEnabled depends on a locally signed-in
 * user from Profile and reports nothing at all when there is none.
 */
package com.galvano.platform.unity.plugin;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.platform.push.RegistrationID;
import com.galvano.platform.unity.UnitySendObject;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePlugin {
    private static String TAG = "[JoypleMessagePlugin] ";

    public static void SetGCMSenderID(final String gcmSenderId){
        JoypleLogger.v(TAG + "SetGCMSenderID ( %s )" , gcmSenderId);
        JoyplePushService.getInstance().setGcmSenderId(UnityPlayer.currentActivity,gcmSenderId);
    }

    public static void SetNotificationIconStyle(final String smallIcon, final String largeIcon){
        JoypleLogger.v(TAG + "SetNotificationIconStyle ( smallIcon :  %s, largeIcon : %s )" , smallIcon,largeIcon);
        JoyplePushService.getInstance().setNotificationIconStyle(UnityPlayer.currentActivity,smallIcon,largeIcon);
    }

    /**
     * Returns an empty string when no registration exists. Otherwise it returns {"type": …,
     * "push_token": …}. If a put throws, the object built so far is still returned, possibly
     * without one or both keys.
     */
    public static String GetPushToken(){
        JoypleLogger.v(TAG + "GetPushToken ( )");
        RegistrationID registrationID = JoyplePushService.getInstance().getRegistrationID();
        if (registrationID == null) return "";
        JSONObject result_response = new JSONObject();
        try {
            result_response.put("type", registrationID.getType());
            result_response.put("push_token", registrationID.getRegistrationID());
        } catch (JSONException e) {
            JoypleLogger.d(TAG + "JSONException = %s",e.getMessage());
        }
        return result_response.toString();
    }

    public static void RequestRegisterPushToken(
            final String callbackID,
            final String userKey,
            final String pushToken
    ) {
        JoypleLogger.v(TAG + "RequestRegisterPushToken ( callbackID : %s, userKey : %s, pushToken : %s )", callbackID, userKey,pushToken);
        JoyplePushService.getInstance().requestRegisterPushToken(userKey, pushToken, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // The builder is chosen by result.isSuccess(), and only the failure branch
                // attaches an error code and message before the shared method name and tag are
                // set.
                UnitySendObject.Builder sendObjBuilder;
                if(result.isSuccess()){
                    sendObjBuilder = new UnitySendObject.Builder(callbackID, 1);
                }else {
                    sendObjBuilder = new UnitySendObject.Builder(callbackID, 0);
                    sendObjBuilder.errorCode(result.getErrorCode());
                    sendObjBuilder.errorMessage(result.getErrorMessage());
                }
                sendObjBuilder.methodName("RequestRegisterPushToken(callbackID, userKey, pushToken)");
                sendObjBuilder.logTag(TAG);
                sendObjBuilder.build().SendUnityMessage();
            }
        });
    }

    public static void SetPushEnabled(final String callbackID, final boolean isEnable) {
        JoypleLogger.v(TAG + "SetPushEnabled ( callbackID : %s, isEnable : %s )" , callbackID, isEnable);
        JoypleUser joypleUser = Profile.getLocalUser();
        // With no local user the method returns silently, so the Unity callback for this
        // callbackID never fires.
        if(joypleUser != null) {
            // The boolean is sent as an integer status: true becomes 1 and false becomes 0.
            int status = isEnable == false ?0 : 1;
            JoyplePushService.getInstance().requestUpdatePushStatus(joypleUser.getUserKey(), status, new JoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {

                    UnitySendObject.Builder sendObjBuilder;
                    if(result.isSuccess()){
                        sendObjBuilder = new UnitySendObject.Builder(callbackID, 1);
                    }else {
                        sendObjBuilder = new UnitySendObject.Builder(callbackID, 0);
                        sendObjBuilder.errorCode(result.getErrorCode());
                        sendObjBuilder.errorMessage(result.getErrorMessage());
                    }
                    sendObjBuilder.methodName("MessageOnOff(callbackID, isEnable)");
                    sendObjBuilder.logTag(TAG);
                    sendObjBuilder.build().SendUnityMessage();
                }
            });
        }
    }

    public static void SendToUser(
            final String callbackID,
            final String userkey,
            final String title,
            final String message) {
        JoypleLogger.v(TAG + "SendToUser ( callbackID : %s, userkey : %s, title : %s, message : %s )" , callbackID, userkey,title,message);
        // The target user key, title and message are passed through unchanged. The reply follows
        // the same success and failure shape as the other requests.
        JoyplePushService.getInstance().requestSendMessage(userkey, title, message, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                UnitySendObject.Builder sendObjBuilder;
                if(result.isSuccess()){
                    sendObjBuilder = new UnitySendObject.Builder(callbackID, 1);
                }else {
                    sendObjBuilder = new UnitySendObject.Builder(callbackID, 0);
                    sendObjBuilder.errorCode(result.getErrorCode());
                    sendObjBuilder.errorMessage(result.getErrorMessage());
                }
                sendObjBuilder.methodName("SendToUser(callbackID, userkey, title, message)");
                sendObjBuilder.logTag(TAG);
                sendObjBuilder.build().SendUnityMessage();
            }
        });
    }
}
