/*
 * Exposes static entry points that Unity calls to check, request and explain Android runtime
 * permissions, each delegated to JoyplePermissionHelper with UnityPlayer.currentActivity as the
 * activity. The two checks return their answer directly. The three request-style calls instead
 * pass an anonymous callback that forwards the outcome to SendMessage, together with the caller's
 * callbackID and the name of the originating call. SendMessage converts the per-permission
 * statuses and the overall status into JSON and sends them to Unity through UnitySendObject, so
 * Unity pairs each reply with its request by callbackID.
 */
package com.galvano.platform.unity.plugin;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.permission.IPermissionCallback;
import com.galvano.platform.permission.JoyplePermissionException;
import com.galvano.platform.permission.JoyplePermissionHelper;
import com.galvano.platform.permission.PermissionStatus;
import com.galvano.platform.permission.RuntimePermissions;
import com.galvano.platform.unity.UnityParams;
import com.galvano.platform.unity.UnitySendObject;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionPlugin {
    /**
     * Prefixes every log line and is also handed to UnitySendObject as its log tag.
     */
    private static String TAG = "[JoyplePermissionPlugin] ";

    public static void SetAutoOpenPermissionView(boolean enabled) {
        JoypleLogger.v(TAG + "SetAutoOpenPermissionView ( enabled : %s )", enabled);
        JoyplePermissionHelper.SetAutoOpenPermissionView(enabled);
    }

    public static boolean IsPermissionGranted(String permissionName) {
        JoypleLogger.v(TAG + "IsPermissionGranted ( permissionName : %s )", permissionName);
        // The answer is taken against whatever activity Unity currently holds, so it reflects that
        // activity's permission state at the moment of the call.
        return JoyplePermissionHelper.IsPermissionGranted(UnityPlayer.currentActivity, permissionName);
    }

    public static boolean ShouldShowRequestPermissionRationale(String permission){
        JoypleLogger.v(TAG +"ShouldShowRequestPermissionRationale ( permission : %s )", permission);
        return JoyplePermissionHelper.ShouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission);
    }

    public static void RequestPermission(final String callbackID, String permission, final boolean enableChoice) {
        JoypleLogger.v(TAG + "RequestPermission ( callbackID : %s, permission : %s, enableChoice : %s )", callbackID, permission, enableChoice);
        // The callback can fire later than this method returns, which is why callbackID is final
        // and captured; the reply is labelled "RequestPermission".
        JoyplePermissionHelper.RequestPermission(UnityPlayer.currentActivity, permission, enableChoice, new IPermissionCallback() {
            @Override
            public void callback(PermissionStatus status, RuntimePermissions[] permissions, JoyplePermissionException exception) {
                SendMessage("RequestPermission", callbackID, status, permissions, exception);
            }
        });
    }

    public static void ShowDetailPermissionView(final String callbackID, String data) {
        JoypleLogger.v(TAG + "ShowDetailPermissionView ( callbackID : %s, data : %s )", callbackID, data);
        // data is a serialized parameter string; only the "permissions" array and the
        // "permission_enable_choice" flag are read from it, and every other key is ignored.
        UnityParams unityParams = UnityParams.parse(data);
        String[] permissions = unityParams.getStringArray("permissions");
        boolean enableChoice = unityParams.getBoolean("permission_enable_choice");

        JoyplePermissionHelper.ShowDetailPermissionView(UnityPlayer.currentActivity, permissions, enableChoice, new IPermissionCallback() {
            @Override
            public void callback(PermissionStatus status, RuntimePermissions[] permissions, JoyplePermissionException exception) {
                SendMessage("ShowDetailPermissionView", callbackID, status, permissions, exception);
            }
        });
    }

    /**
     * duration is forwarded unchanged to the snack helper, and no range check is made here.
     */
    public static void ShowPermissionSnack(final String callbackID, String permission, final boolean enableChoice, long duration) {
        JoypleLogger.v(TAG + "ShowPermissionSnack ( callbackID : %s, permission : %s, enableChoice : %s, duration : %d )",callbackID, permission, enableChoice, duration);
        JoyplePermissionHelper.ShowPermissionSnack(UnityPlayer.currentActivity, permission, enableChoice, duration, new IPermissionCallback() {
            @Override
            public void callback(PermissionStatus status, RuntimePermissions[] reqPermissions, JoyplePermissionException exception) {
                SendMessage("ShowPermissionSnack", callbackID, status, reqPermissions, exception);
            }
        });
    }


    /**
     * Builds one reply per callback. Permission data and the overall status go into responseData;
     * the error fields are filled only when an exception was reported.
     */
    private static void SendMessage(String methodName, String callbackID, PermissionStatus permissionStatus, RuntimePermissions[] permissions, JoyplePermissionException exception) {
        JSONObject responseData = new JSONObject();
        try {
            JSONObject responsePermissions = new JSONObject();
            // Each permission becomes one entry, keyed by its simple name and holding its status
            // enum name. Two permissions give two entries, and a repeated simple name overwrites
            // the earlier entry.
            for(RuntimePermissions permission : permissions) {
                responsePermissions.put(permission.getSimplePermissionName(), permission.getStatus().name());
            }
            responseData.put("permissions", responsePermissions);
            responseData.put("permisison_status", permissionStatus.name());
        } catch (JSONException e){
            JoypleLogger.d(TAG + "JSONException = %s",e.getMessage());
        }

        // Status 1 means no exception. Status 0 comes with the exception's code and message, and
        // the permission JSON is sent in both cases.
        int status = 1;
        Integer errorCode = null;
        String errorMessage = null;
        if(exception != null){
            status = 0;
            errorCode = exception.getErrorCode();
            errorMessage = exception.getErrorMessage();
        }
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
