/*
 * Forwards Unity requests to the Profile.requestProfile call and to the Friends calls
 * requestFriends, requestAddFriends, requestUpdateFriendsStatus and requestSearchedUsers. Each
 * request registers an anonymous JoypleEventReceiver. On success it passes the returned
 * JSONObject, and on failure the error code and type, to the matching SendEventMessage overload
 * inherited from UnityCommon. The TAG, a method-name label and the caller's callback id travel
 * with both. Only RequestProfile supplies an activity; the Friends calls take just their arguments
 * and the receiver.
 */
package com.galvano.platform.unity.plugin;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.account.api.Friends;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.unity.UnityCommon;

import org.json.JSONObject;

public class UserPlugin extends UnityCommon{

    private static final String TAG ="[UserPlugin] ";

    public static void RequestProfile(final String callbackID){
        JoypleLogger.v( TAG + "RequestProfile ( callbackID : %s )", callbackID );

        // The activity comes from UnityCommon.getActivity(), and the callbackID is captured so
        // that either handler can label its reply.
        Profile.requestProfile(getActivity(), new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject) {
                // The label is repeated in both handlers, so changing it means editing the success
                // and failure paths together.
                String methodName ="RequestProfile(callbackID)";
                SendEventMessage(TAG, methodName, callbackID, joypleEvent, jsonObject);
            }

            @Override
            public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorType) {
                String methodName ="RequestProfile(callbackID)";
                // On failure only the code and type reach SendEventMessage; no JSON payload is
                // passed.
                SendEventMessage(TAG, methodName, callbackID, joypleEvent, errorCode, errorType);
            }
        });
    }


    public static void RequestFriends(final String callbackId){

        JoypleLogger.v(TAG + "RequestFriends ( callbackId : %s )", callbackId);

        Friends.requestFriends(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject) {
                String methodName = "RequestFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, jsonObject);
            }

            @Override
            public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorType) {
                String methodName = "RequestFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, errorCode, errorType);
            }
        });
    }


    public static void RequestRecommendFriends(final String callbackId){

        JoypleLogger.v(TAG + "RequestRecommendFriends ( callbackId : %s )", callbackId);

        // This calls the same Friends.requestFriends as RequestFriends; the only difference
        // between the two is the method-name label reported back.
        Friends.requestFriends(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject) {
                String methodName = "RequestRecommendFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, jsonObject);
            }

            @Override
            public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorType) {
                String methodName = "RequestRecommendFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, errorCode, errorType);
            }
        });
    }


    public static void ReqeustAddFriend(final String callbackId, int userKey){

        JoypleLogger.v(TAG + "RequestFriends ( callbackId : %s, userKey : %d )", callbackId, userKey);

        // userKey is forwarded as given, with no validation here.
        Friends.requestAddFriends(userKey, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject) {
                // The label here is "RequestFriends(callbackId)", the same as RequestFriends uses,
                // so only the callbackId separates this reply from that one.
                String methodName = "RequestFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, jsonObject);
            }

            @Override
            public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorType) {
                String methodName = "RequestFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, errorCode, errorType);
            }
        });

    }


    public static void RequestUpdateFriendStatus(final String callbackId, int f_userKey, int status){

        JoypleLogger.v(TAG + "RequestFriends ( callbackId : %s, f_userKey : %d, status : %d )", callbackId, f_userKey, status);

        // Both f_userKey and status are passed through unchanged; no range check is made on status
        // here.
        Friends.requestUpdateFriendsStatus(f_userKey, status, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject) {
                String methodName = "RequestFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, jsonObject);
            }

            @Override
            public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorType) {
                String methodName = "RequestFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, errorCode, errorType);
            }
        });
    }



    public static void RequestSearchUsers(final String callbackId, String nickName){

        JoypleLogger.v(TAG + "RequestSearchUsers ( callbackId : %s, nickName : %s )", callbackId, nickName);

        // nickName is handed over exactly as received from Unity, including empty or null values.
        Friends.requestSearchedUsers(nickName, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject) {
                // This reply also carries the "RequestFriends(callbackId)" label, so Unity can
                // tell it apart only by callbackId.
                String methodName = "RequestFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, jsonObject);
            }

            @Override
            public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorType) {
                String methodName = "RequestFriends(callbackId)";
                SendEventMessage(TAG, methodName, callbackId, joypleEvent, errorCode, errorType);
            }
        });

    }
}
