/*
 * Singleton that an Activity forwards its lifecycle callbacks to. Resume, pause and focus changes
 * are only logged, and permission results go straight to JoyplePermissionHelper. Activity results
 * are offered first to ActivityResultHelper and reach Joyple only if it does not claim them.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.permission.JoyplePermissionHelper;

public class JoypleActivityHelper {

    private static final String TAG = "[JoypleActivityHelper] ";

    private static final class JoypleActivityHelperHolder {
        public static JoypleActivityHelper instance = new JoypleActivityHelper();
    }

    public static JoypleActivityHelper getInstance() {
        return JoypleActivityHelperHolder.instance;
    }

    public void onResume(Activity activity) {

        JoypleLogger.d(TAG + "%s", "onResume()");

    }

    public void onPause() {
        JoypleLogger.d(TAG + "%s", "onPause()");
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        JoypleLogger.d(TAG + "onActivityResult() requestCode = %d resultCode = %d", requestCode, resultCode);

        // Request code 15002 clears Application.mainFlag before any handler sees the result,
        // whether or not ActivityResultHelper consumes it afterwards.
        if (requestCode == 15002) {
            Application.mainFlag = false;
        }

        // Returns true when ActivityResultHelper handled the result, and Joyple never sees it.
        // Otherwise Joyple handles it and false is returned, so the return value tells only
        // whether the helper consumed the result.
        if (ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        Joyple.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        return false;
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        JoyplePermissionHelper.OnRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        JoypleLogger.d(TAG + "%s", "onWindowFocusChanged()");
    }
}
