/*
 * Bridges static calls from Unity to the account SDK singleton and sends each asynchronous outcome
 * back to Unity as a UnitySendObject tagged with the caller's callbackID. The getters and setters
 * near the top answer synchronously from the singleton or the active session. Each asynchronous
 * method hands the SDK an anonymous callback that captures callbackID, then turns the result into
 * a message. Login, link, logout and withdraw results go through the SendSessionMessage overloads,
 * which skip intermediate states and pack the state name. Real-name checks go through
 * SendChineseRealNameMessage, and the remaining methods build their replies inline.
 */
package com.galvano.platform.unity.plugin;

import android.text.TextUtils;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.AuthType;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthProvider;
import com.galvano.platform.account.core.AuthProviderFacebook;
import com.galvano.platform.account.core.AuthProviderGoogle;
import com.galvano.platform.account.core.EmailOperationType;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleCheckedCallback;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.unity.UnityCommon;
import com.galvano.platform.unity.UnityParams;
import com.galvano.platform.unity.UnitySendObject;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity Auth Plugin
 */
public class AuthPlugin extends UnityCommon {

    /**
     * Used as the prefix of every log line and passed as logTag on every outgoing message, so log
     * lines and replies from this class share one marker.
     */
    private static final String TAG = "[AuthPlugin] ";

    /**
     * Reads the token kept in preferences, not the active session; IsLoggedIn is the session-based
     * check.
     */
    public static boolean HasAccessToken() {
        return Joyple.getInstance().hasPreferencesToken();
    }

    public static boolean IsLoggedIn() {
        // A missing active session counts as logged out rather than throwing, so Unity can call
        // this before any login has run.
        return JoypleSession.getActiveSession() != null ? JoypleSession.getActiveSession().isOpened() : false;
    }

    public static boolean IsAlreadyLogin() {
        return Joyple.getInstance().isAlreadyLogin();
    }

    public static String GetAccessToken() {
        // When no session is open, an empty string is returned and the singleton is never asked
        // for a token, so Unity always receives a non-null string here.
        return IsLoggedIn() ? Joyple.getInstance().getAccessToken() : "";
    }

    public static String GetRefreshToken() {
        return IsLoggedIn() ? Joyple.getInstance().getRefreshToken() : "";
    }

    public static boolean IsGuestUser() {
        return Joyple.getInstance().isGuestUser();
    }

    public static int GetCurrentAuthType() {
        // Returns -1 when the singleton has no current auth type, and otherwise the login code of
        // that type.
        return Joyple.getInstance().getCurrentAuthType() == null ? -1 :
                Joyple.getInstance().getCurrentAuthType().getLoginType();
    }

    public static void SetIgnoreEULA(boolean ignoreEULA) {
        Joyple.getInstance().setIgnoreEULA(ignoreEULA);
    }

    /**
     * Expects a JSON array of objects, each with an auth_type code plus a provider key. Only
     * entries that map to GOOGLE or FACEBOOK build a provider, and all other types are skipped
     * silently. A null or empty string skips parsing and still registers a zero-length provider
     * array.
     */
    public static void SetAuthProviders(String jsonData) {
        try {
            List<AuthProvider> requestAuthProviders = new ArrayList<>();

            if (!TextUtils.isEmpty(jsonData)) {
                JSONArray jsonArray = new JSONArray(jsonData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject authData = jsonArray.optJSONObject(i);
                    // optInt returns 0 when auth_type is absent or not numeric, so such an entry
                    // is looked up as type 0.
                    int type = authData.optInt("auth_type");
                    AuthType authType = AuthType.valueOf(type);

                    if (authType == AuthType.GOOGLE) {
                        // optString returns an empty string rather than null when the id key is
                        // absent, so the provider is still constructed and added.
                        requestAuthProviders.add(new AuthProviderGoogle(authData.optString("google_server_id")));
                    } else if (authType == AuthType.FACEBOOK) {
                        requestAuthProviders.add(new AuthProviderFacebook(authData.optString("facebook_app_id")));
                    }

                }
            }

            // Registration happens once, after the whole array is read, so a JSON error partway
            // through means no provider from this call is registered.
            Joyple.getInstance().registerAuthProviders(requestAuthProviders.toArray(new AuthProvider[0]));
        } catch (JSONException e) {
            // Parse failures are only printed; Unity receives no reply and no error code from this
            // method.
            e.printStackTrace();
        }
    }

    /**
     * Stores the three values on the singleton; ShowCustomerServiceByUI takes the same three
     * values as its own arguments.
     */
    public static void SetCustomerServiceInfo(String nickName, String serverName, String userFields) {
        JoypleLogger.v(TAG + "SetCustomerServiceInfo ( nickName : %s, serverName : %s, userFields : %s )", nickName, serverName, userFields);
        Joyple.getInstance().setCustomerServiceInfo(nickName, serverName, userFields);
    }

    public static void ShowProfileByUI(final String callbackID) {
        JoypleLogger.v(TAG + "ShowProfileByUI ( callbackID : %s )", callbackID);

        // Success replies with status 1 and the profile UI state type and data under
        // profile_ui_state and profile_ui_data; failure replies with status 0 and the result's
        // error code and message.
        Joyple.getInstance().showProfileByUI(getActivity(), new JoypleResultCallback<JProfileUIState>() {
            @Override
            public void onResult(JoypleResult<JProfileUIState> result) {
                if (result.isSuccess()) {
                    JProfileUIState jProfileUIState = result.getContent();

                    Map<String, Object> responseData = new HashMap<>();
                    responseData.put("profile_ui_state", jProfileUIState.getUiStateType());
                    responseData.put("profile_ui_data", jProfileUIState.getUiStateData());

                    new UnitySendObject.Builder(callbackID, 1)
                            .methodName("ShowProfileByUI")
                            .responseData(responseData)
                            .logTag(TAG)
                            .build().SendUnityMessage();
                } else {
                    new UnitySendObject.Builder(callbackID, 0)
                            .methodName("ShowProfileByUI")
                            .errorCode(result.getErrorCode())
                            .errorMessage(result.getErrorMessage())
                            .logTag(TAG)
                            .build().SendUnityMessage();
                }
            }
        });
    }

    public static void ShowCustomerServiceByUI(final String callbackID, String nickName, String serverName, String userFields) {
        JoypleLogger.v(TAG + "ShowCustomerServiceByUI ( callbackID : %s, nickName : %s, serverName : %s, userFields : %s )",
                callbackID, nickName, serverName, userFields);

        // Passes UnityPlayer.currentActivity rather than getActivity(). The result carries Void,
        // so the success reply has no responseData and only the status tells Unity it worked.
        Joyple.getInstance().showCustomerServiceByUI(UnityPlayer.currentActivity, nickName, serverName, userFields, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (result.isSuccess()) {
                    new UnitySendObject.Builder(callbackID, 1)
                            .methodName("ShowCustomerServiceByUI")
                            .logTag(TAG)
                            .build().SendUnityMessage();
                } else {
                    new UnitySendObject.Builder(callbackID, 0)
                            .methodName("ShowCustomerServiceByUI")
                            .errorCode(result.getErrorCode())
                            .errorMessage(result.getErrorMessage())
                            .logTag(TAG)
                            .build().SendUnityMessage();
                }
            }
        });
    }

    public static void Login(final String callbackID) {
        JoypleLogger.v(TAG + "Login ( callbackID : %s )", callbackID);

        // Every state the SDK reports goes through SendSessionMessage, which drops the
        // intermediate states and turns the rest into a reply for this callbackID.
        Joyple.getInstance().login(getActivity(), new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                SendSessionMessage("Login(callbackID)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithType(final String callbackID, int type) {
        // Unity sends the auth type as an int code. It is turned into an AuthType before logging
        // and before the SDK call.
        AuthType authType = AuthType.valueOf(type);
        JoypleLogger.v(TAG + "LoginWithType ( callbackID : %s, authType : %s )", callbackID, authType.toString());

        Joyple.getInstance().loginWithType(getActivity(), authType, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                SendSessionMessage("LoginWithType(callbackID, authType)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithEmail(final String callbackID, String email, String password) {
        // Only the email is logged; the password is passed through to the SDK and never written to
        // the log.
        JoypleLogger.v(TAG + "LoginWithEmail ( callbackID : %s, email : %s )", callbackID, email);

        Joyple.getInstance().loginWithEmail(getActivity(), email, password, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                SendSessionMessage("LoginWithType(callbackID, authType, email, password)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithJoin(final String callbackID, String email, String password) {
        JoypleLogger.v(TAG + "LoginWithJoin ( callbackID : %s, email : %s )", callbackID, email);

        // Same flow and reporting as LoginWithEmail, but calls the SDK's loginWithJoin entry point
        // with the same email and password.
        Joyple.getInstance().loginWithJoin(getActivity(), email, password, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                SendSessionMessage("LoginWithType(callbackID, authType, email, password)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithType(final String callbackID, int type, String snsAccessToken) {
        AuthType authType = AuthType.valueOf(type);
        JoypleLogger.v(TAG + "LoginWithType ( callbackID : %s, authType : %s )", callbackID, authType.toString());

        // Overload for a token the game already obtained from the SNS side. The token is passed
        // through unchanged and is not logged.
        Joyple.getInstance().loginWithType(getActivity(), authType, snsAccessToken, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                SendSessionMessage("LoginWithType(callbackID, authType, snsAccessToken)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithKakao(final String callbackID, String kakaoAccessToken, String kakaoPlayerId) {
        // Unlike its neighbours, this method writes no log line. The token and player id go to the
        // SDK as given.
        Joyple.getInstance().loginWithKakao(getActivity(), kakaoAccessToken, kakaoPlayerId, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                SendSessionMessage("LoginWithKakao(callbackID, kakaoAccessToken, kakaoPlayerId)", callbackID, state, exception);
            }
        });
    }

    public static void LoginByUI(final String callbackID, int loginUItype) {
        // The UI type arrives as an int code and is mapped through JoypleUIType.valueOf before the
        // call.
        JoypleUIType uiType = JoypleUIType.valueOf(loginUItype);
        JoypleLogger.v(TAG + "LoginByUI ( callbackID : %s, loginUItype : %s )", callbackID, uiType.toString());

        Joyple.getInstance().loginByUI(getActivity(), uiType, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                SendSessionMessage("LoginByUI(callbackID, loginUIType)", callbackID, state, exception);
            }
        });
    }

    public static void LinkServiceWithAuthType(final String callbackID, int type) {
        AuthType authType = AuthType.valueOf(type);
        JoypleLogger.v(TAG + "LinkServiceWithAuthType ( callbackID : %s, authType : %s )", callbackID, authType.toString());

        // The link callback gives no session state, so success is reported as OPEN and failure as
        // ACCESS_FAILED. Unity therefore gets the same message shape it gets from a login.
        Joyple.getInstance().linkServiceWithAuthType(getActivity(), authType, new AuthClient.ThirdConnectServiceCallback() {
            @Override
            public void success(JSONObject authInfo) {
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType)", callbackID, JoypleSession.State.OPEN, null);
            }

            @Override
            public void failed(int statusCode, String errorMessage) {
                // With no exception object here, this calls the overload that takes a code and
                // message directly; the boxed statusCode is non-null, so the reply status becomes
                // 0.
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType)", callbackID, JoypleSession.State.ACCESS_FAILED, statusCode, errorMessage);
            }
        });
    }

    public static void LinkServiceWithEmail(final String callbackID, String email, String password) {
        JoypleLogger.v(TAG + "LinkServiceWithEmail ( callbackID : %s, email : %s )", callbackID, email);

        // Linking by email goes through the email management call as an EMAIL_REGISTER operation.
        // The JSON returned on success is discarded and only the OPEN state is reported.
        Joyple.getInstance().managementEmailAccount(getActivity(), EmailOperationType.EMAIL_REGISTER, email, password, new JoypleEventReceiver() {

            @Override
            public void onSuccessEvent(final JoypleEvent event, final JSONObject json) {
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType, email, password)", callbackID, JoypleSession.State.OPEN, null);
            }

            @Override
            public void onFailedEvent(final JoypleEvent event, int statusCode, String errorMessage) {
                // Failure is mapped to ACCESS_FAILED with the SDK's status code, so Unity sees
                // status 0 and the error message.
                SendSessionMessage("LinkServiceWithAuthType(callbackId, authType, email, password)", callbackID, JoypleSession.State.ACCESS_FAILED, statusCode, errorMessage);
            }
        });
    }

    public static void LinkServiceWithAuthType(final String callbackID, int type, String snsAccessToken) {
        AuthType authType = AuthType.valueOf(type);
        JoypleLogger.v(TAG + "LinkServiceWithAuthType ( callbackID : %s, authType : %s )", callbackID, authType.toString());

        // Same mapping as the two-argument LinkServiceWithAuthType, with the SNS token forwarded
        // to the SDK.
        Joyple.getInstance().linkServiceWithAuthType(getActivity(), authType, snsAccessToken, new AuthClient.ThirdConnectServiceCallback() {
            @Override
            public void success(JSONObject authInfo) {
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType, snsAccessToken)", callbackID, JoypleSession.State.OPEN, null);
            }

            @Override
            public void failed(int statusCode, String errorMessage) {
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType, snsAccessToken)", callbackID, JoypleSession.State.ACCESS_FAILED, statusCode, errorMessage);
            }
        });
    }

    public static void LinkServiceWithGuestByUI(final String callbackID) {
        JoypleLogger.v(TAG + "LinkServiceWithGuestByUI ( callbackID : %s )", callbackID);

        // This UI-driven guest link reports real session states, so they are forwarded unchanged
        // instead of being mapped.
        Joyple.getInstance().linkServiceWithGuestByUI(getActivity(), new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                SendSessionMessage("LinkServiceWithGuestByUI(callbackID, authType, snsAccessToken)", callbackID, state, exception);
            }
        });
    }

    public static void Logout(final String callbackID) {
        JoypleLogger.v(TAG + "Logout ( callbackID : %s )", callbackID);

        Joyple.getInstance().logout(getActivity(), new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                // The billing service is stopped only when logout reaches CLOSED, and before the
                // Unity reply is built. Any other state leaves billing running and is only
                // reported.
                if (state == JoypleSession.State.CLOSED) {
                    BillingPlugin.stopService();
                }

                SendSessionMessage("Logout(callbackID)", callbackID, state, exception);
            }
        });
    }

    public static void Withdraw(final String callbackID) {
        JoypleLogger.v(TAG + "Withdraw ( callbackID : %s )", callbackID);

        // Reports withdrawal through the same session-state path as login, so Unity handles it
        // with the same message format.
        Joyple.getInstance().withdraw(getActivity(), new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                SendSessionMessage("Withdraw(callbackID)", callbackID, state, exception);
            }
        });
    }

    public static void ShowClickWrapByUI(final String callbackID) {
        JoypleLogger.v(TAG + "ShowClickWrapByUI ( callbackID : %s )", callbackID);

        Joyple.getInstance().showClickWrap(UnityPlayer.currentActivity, new GalvanoViewEventListener() {
            @Override
            public void onReceiveEvent(GalvanoViewEvent event) {
                // Only the SUCCESS_AGREEMENT event is forwarded, always with status 1. Any other
                // event sends nothing, so no reply reaches this callbackID unless the user agrees.
                if (event.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                    Map<String, Object> responseData = new HashMap<>();
                    responseData.put("event", GalvanoViewEvent.SUCCESS_AGREEMENT);

                    UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 1)
                            .methodName("ShowClickWrap(callbackID)")
                            .responseData(responseData)
                            .logTag(TAG)
                            .build();
                    sendObj.SendUnityMessage();
                }
            }
        });
    }

    public static void RequestMergeAccount(final String callbackID, String userkey) {
        JoypleLogger.v(TAG + "RequestMergeAccount ( callbackID : %s, userkey : %s )", callbackID, userkey);

        Joyple.getInstance().requestMergeAccount(getActivity(), userkey, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(final GalvanoEvent event, final JSONObject result) {
                // Both outcomes go through the inherited SendEventMessage with the event name
                // OnDuplicateAccountFinished. Success forwards the SDK's JSON result as is, and
                // failure forwards the status code and message.
                SendEventMessage(TAG, "RequestMergeAccount(callbackID, userKey)", callbackID, "OnDuplicateAccountFinished", null, result);
            }

            @Override
            public void onFailedEvent(final GalvanoEvent event, final int statusCode, final String errorMessage) {
                SendEventMessage(TAG, "RequestMergeAccount(callbackID, userKey)", callbackID, "OnDuplicateAccountFinished", null, statusCode, errorMessage);
            }
        });
    }

    public static void RequestVerifyAccount(final String callbackID, int authType) {
        // authType is only logged; the SDK call takes just the activity and the receiver.
        JoypleLogger.v(TAG + "RequestVerifyAccount ( callbackID : %s, authType : %d )", callbackID, authType);

        Joyple.getInstance().requestVerifyAccount(getActivity(), new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(final GalvanoEvent event, final JSONObject result) {
                // The SDK's JSON result is forwarded unchanged as responseData with status 1;
                // failure below sends status 0 with the code and message.
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 1)
                        .methodName("RequestVerifyAccount(callbackID, authType)")
                        .responseData(result)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }

            @Override
            public void onFailedEvent(final GalvanoEvent event, final int statusCode, final String errorMessage) {
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 0)
                        .methodName("RequestVerifyAccount(callbackID, authType)")
                        .errorCode(statusCode)
                        .errorMessage(errorMessage)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }
        });
    }

    public static void ManagementEmailAccount(final String callbackID, final String data) {
        JoypleLogger.v(TAG + "ManagementEmailAccount ( callbackID : %s )", callbackID);

        final UnityParams params = UnityParams.parse(data);

        String email = "";
        // email and password are optional keys that default to empty strings, so operations that
        // need only one of them can omit the other.
        if (params.has("email")) {
            email = params.getString("email");
        }

        String password = "";
        if (params.has("password")) {
            password = params.getString("password");
        }

        // operationType is read without a has() check, so the data must carry it. Its string is
        // turned into the operation type by name.
        EmailOperationType operationType = EmailOperationType.valueOf(params.getString("operationType"));

        Joyple.getInstance().managementEmailAccount(getActivity(), operationType, email, password, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(final JoypleEvent event, final JSONObject json) {
                // On success the SDK's JSON is sent to Unity unchanged; on failure the SDK's error
                // type string is used as the reply's errorMessage.
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 1)
                        .methodName("ManagementEmailAccount(data)")
                        .responseData(json)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }

            @Override
            public void onFailedEvent(final JoypleEvent event, final int statusCode, final String errorType) {
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 0)
                        .methodName("ManagementEmailAccount(data)")
                        .errorCode(statusCode)
                        .errorMessage(errorType)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }
        });
    }

    public static void CheckExistChineseRealName(final String callbackID) {
        JoypleLogger.v(TAG + "CheckExistChineseRealName ( callbackID : %s )", callbackID);

        // The boolean from the SDK is reported through SendChineseRealNameMessage as the exists
        // flag together with any exception.
        Joyple.getInstance().checkExistChineseRealName(getActivity(), new JoypleCheckedCallback() {
            @Override
            public void callback(boolean isCheck, JoypleException exception) {
                SendChineseRealNameMessage("CheckExistChineseRealName(callbackID)", callbackID, isCheck, exception);
            }
        });
    }

    public static void AddChineseRealName(final String callbackID, String realName, String idNumber) {
        // Only callbackID is logged; the real name and ID number go to the SDK and are kept out of
        // the log.
        JoypleLogger.v(TAG + "AddChineseRealName ( callbackID : %s )", callbackID);

        Joyple.getInstance().addChineseRealName(getActivity(), realName, idNumber, new JoypleCheckedCallback() {
            @Override
            public void callback(boolean isCheck, JoypleException exception) {
                SendChineseRealNameMessage("AddChineseRealName(callbackID, realName, idNumber)", callbackID, isCheck, exception);
            }
        });
    }

    public static void ShowChineseRealNameAuthByUI(final String callbackID) {
        JoypleLogger.v(TAG + "ShowChineseRealNameAuthByUI ( callbackID : %s )", callbackID);

        // Same reply shape as the two calls above, so Unity parses all three real-name results the
        // same way.
        Joyple.getInstance().showChineseRealNameAuthUI(getActivity(), new JoypleCheckedCallback() {
            @Override
            public void callback(boolean isCheck, JoypleException exception) {
                SendChineseRealNameMessage("ShowChineseRealNameAuthUI(callbackID)", callbackID, isCheck, exception);
            }
        });
    }

    public static void UpdateProfileImage(final String callbackID) {
        JoypleLogger.v(TAG + "UpdateProfileImage ( callbackID : %s )", callbackID);

        // Passes UnityPlayer.currentActivity, like the click-wrap and customer-service calls. The
        // SDK's JSON goes back on success, and the status code and error type go back on failure.
        Joyple.getInstance().updateProfileImage(UnityPlayer.currentActivity, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(final JoypleEvent event, final JSONObject json) {
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 1)
                        .methodName("UpdateProfileImage(callbackID)")
                        .responseData(json)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }

            @Override
            public void onFailedEvent(final JoypleEvent event, final int statusCode, final String errorType) {
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 0)
                        .methodName("UpdateProfileImage(callbackID)")
                        .errorCode(statusCode)
                        .errorMessage(errorType)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }
        });
    }

    public static void SendClientErrorToServer(String message) {
        // Fire-and-forget: there is no callbackID and no reply to Unity.
        Joyple.getInstance().sendClientErrorToServer(message);
    }

    /**
     * With no exception, this forwards null code and message, so the other overload reports status
     * 1. Otherwise it takes the error code and error type from the exception's API error, and the
     * type becomes the message text.
     */
    private static void SendSessionMessage(String methodName, String callbackID, JoypleSession.State state, JoypleException joypleException) {
        if (joypleException == null) {
            SendSessionMessage(methodName, callbackID, state, null, null);
        } else {
            SendSessionMessage(methodName, callbackID, state, joypleException.getAPIError().getErrorCode(), joypleException.getAPIError().getErrorType());
        }
    }

    private static void SendSessionMessage(String methodName, String callbackID, JoypleSession.State state, Integer errorCode, String errorMessage) {
        // Intermediate session states are not reported to Unity
        if (state == JoypleSession.State.ACCESS || state == JoypleSession.State.TOKEN_REISSUED) {
            return;
        }

        // state.name() sends the enum constant's name, for example "OPEN" or "CLOSED", so Unity
        // compares strings.
        Map<String, Object> responseData = new HashMap<>();
        responseData.put("state", state.name());

        // Success depends only on whether an error code exists, not on the state. A link failure
        // passes ACCESS_FAILED with a code and gives status 0, while a session callback with a
        // null exception gives status 1 whatever its state.
        int status = errorCode == null ? 1 : 0;
        UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, status)
                .methodName(methodName)
                .responseData(responseData)
                .errorCode(errorCode)
                .errorMessage(errorMessage)
                .logTag(TAG)
                .build();
        sendObj.SendUnityMessage();
    }

    /**
     * Unlike the session path, this reads getErrorCode() and getMessage() directly from the
     * exception instead of its API error.
     */
    private static void SendChineseRealNameMessage(String methodName, String callbackID, boolean isCheck, JoypleException joypleException) {
        int status = 1;
        Integer errorCode = null;
        String errorMessage = null;

        // status begins at 1 and becomes 0 only when an exception is present; the code and message
        // stay null on success.
        if (joypleException != null) {
            status = 0;
            errorCode = joypleException.getErrorCode();
            errorMessage = joypleException.getMessage();
        }

        Map<String, Object> responseData = new HashMap<>();
        // exists is sent as an int on every path, failures included. For example, an exception
        // with isCheck false yields status 0 with exists 0.
        responseData.put("exists", isCheck ? 1 : 0);

        UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, status)
                .methodName(methodName)
                .responseData(responseData)
                .errorCode(errorCode)
                .errorMessage(errorMessage)
                .logTag(TAG)
                .build();
        sendObj.SendUnityMessage();
    }
}
