/*
 * Wraps Android runtime-permission checks and requests in static calls that report each outcome
 * through an IPermissionCallback as a PermissionStatus. A system request is first stored in a
 * static map under its request code. The host activity must pass its results to
 * OnRequestPermissionsResult, which looks the entry up and then reports the outcome, opens the
 * PermissionActivity detail screen, or opens the app's system settings page. ShowPermissionSnack
 * shows a snackbar whose action reports back or leads to the same detail screen. The pending map,
 * the one-screen-at-a-time flag, the saved settings code and the mode flags are all static, so
 * every caller shares them.
 */
package com.galvano.platform.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.ActivityResultHelper;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, and no instance is created anywhere in this class.
 */
public class JoyplePermissionHelper {
    /**
     * Read in two places: OnRequestPermissionsResult, after a denial, and the snackbar action.
     * When false, a denial goes straight to USER_DENIED and the snackbar action only reports
     * SNACKBAR_DETAIL. When true (the default), both paths open the detail screen.
     */
    public static void SetAutoOpenPermissionView(boolean enable) {
        autoOpenPermissionView = enable;
    }

    /**
     * Prefix for every log line from this class.
     */
    private static String TAG = "[JoyplePermissionHelper] ";
    /**
     * Used only by GetFullPermissionName, for names that RuntimePermissions maps to OTHERS.
     */
    private static final String PERMISSION_PREFIX = "android.permission.";
    /**
     * Loaded by name through Class.forName. If the class can't be found, the
     * ClassNotFoundException is only printed: no screen opens and no callback fires.
     */
    private static final String PERMISSION_ACTIVITY = "com.galvano.platform.permission.ui.PermissionActivity";

    /**
     * Accepts either a full name such as "android.permission.CAMERA" or the short "CAMERA".
     * The text after the last dot is checked under its full name in RuntimePermissions, and an
     * unknown one under "android.permission." + it.
     */
    public static boolean IsPermissionGranted(Context context, String permission) {
        // Either form reduces to the short name before it is expanded again, so both inputs
        // resolve the same way.
        String permissionName = GetPermissionName(permission);

        // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, gives false.
        return (ContextCompat.checkSelfPermission(context,
                        GetFullPermissionName(permissionName))
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * All-of check that stops at the first permission not granted. An empty array returns true.
     */
    public static boolean IsPermissionGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            String permissionName = GetPermissionName(permission);
            if (ContextCompat.checkSelfPermission(context,
                    GetFullPermissionName(permissionName))
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the app's manifest requests this permission. The match is exact and
     * case-sensitive, so the caller must pass the full name, such as "android.permission.CAMERA".
     * A NameNotFoundException is printed and the method returns false.
     */
    private static boolean IsExistPermission(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no permissions
            if (info.requestedPermissions == null)
                return false;
            for (String p : info.requestedPermissions) {
                if (p.compareTo(permission) == 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expands the name the same way as IsPermissionGranted, then defers to ActivityCompat.
     */
    public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permission) {
        String permissionName = GetPermissionName(permission);
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, GetFullPermissionName(permissionName));
    }

    /**
     * Wraps the single name in an array and defaults enableChoiceStr to false.
     */
    public static void RequestPermission(Activity activity, String permission, IPermissionCallback permissionCallback) {
        RequestPermission(activity, new String[]{permission}, false, permissionCallback);
    }

    public static void RequestPermission(Activity activity, String permission,boolean enableChoiceStr, IPermissionCallback permissionCallback) {
        RequestPermission(activity, new String[]{permission}, enableChoiceStr, permissionCallback);
    }

    /**
     * Defaults enableChoiceStr to false.
     */
    public static void RequestPermission(Activity activity, String[] permissions, IPermissionCallback permissionCallback) {
        RequestPermission(activity, permissions, false, permissionCallback);
    }

    /**
     * The checks run in a fixed order, and each earlier one decides: a null activity gives
     * NOT_OPEND, a permission missing from the manifest gives PERMISSION_NOT_EXIST, and all
     * already granted gives USER_ALLOWED at once. Only when none of these applies is the system
     * dialog shown, and its answer arrives later through OnRequestPermissionsResult. A null
     * callback is only logged: the flow still runs and nothing is reported.
     */
    public static void RequestPermission(Activity activity, String[] permissions, boolean enableChoiceStr, IPermissionCallback permissionCallback) {
        if (permissionCallback == null) {
            JoypleLogger.d(TAG + "permission callback is null");
        }
        // A null array is logged and the method returns without any callback.
        if(permissions == null){
            JoypleLogger.d(TAG + "String permissions is null");
        }else {
            RuntimePermissions[] permissionDatas = new RuntimePermissions[permissions.length];
            for (int i = 0; i < permissionDatas.length; ++i) {
                permissionDatas[i] = RuntimePermissions.getRuntimePermissions(permissions[i]);
            }

            // Built before the activity check. This one object answers isExist and isAllowed and,
            // if the dialog is needed, supplies the request code.
            RequestPermission requestPermission = new RequestPermission(activity, permissionDatas, permissionCallback);
            if (activity == null) {
                JoyplePermissionException.JoyplePermissionExceptionType type = JoyplePermissionException.JoyplePermissionExceptionType.ACTIVITY_NULL;
                if (permissionCallback != null) {
                    permissionCallback.callback(PermissionStatus.NOT_OPEND,
                            permissionDatas,
                            JoyplePermissionException.getExceptionTemplate(type));
                }
            } else if (requestPermission.isExist() == false) {
                JoyplePermissionException.JoyplePermissionExceptionType type = JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST;
                if (permissionCallback != null) {
                    permissionCallback.callback(PermissionStatus.PERMISSION_NOT_EXIST,
                            permissionDatas,
                            JoyplePermissionException.getExceptionTemplate(type));
                }
            } else if (requestPermission.isAllowed()) {
                if (permissionCallback != null) {
                    permissionCallback.callback(PermissionStatus.USER_ALLOWED, permissionDatas, null);
                }
            } else {
                JoypleLogger.d(TAG + "RequestPermission : " + requestPermission.toString());
                // The choice flag lives in one static field rather than in the request.
                // OnRequestPermissionsResult therefore uses the value from the most recent call
                // that reached the system dialog.
                _enableChoiceStr = enableChoiceStr;
                // Registered before the system call, because OnRequestPermissionsResult ignores
                // any request code it can't find in the map.
                requestPermissionList.put(requestPermission.getRequestCode(), requestPermission);
                // Only the permissions still needed are asked for, under this request's own code.
                ActivityCompat.requestPermissions(activity,
                        requestPermission.getNeedPermissionsWithStr(),
                        requestPermission.getRequestCode());

            }
        }
    }

    /**
     * Short snackbar with choice text off. The -1 means no custom length, so the enum duration is
     * used.
     */
    public static void ShowPermissionSnack(Activity activity, String permission, IPermissionCallback permissionCallback) {
        ShowPermissionSnack(activity, permission, false, Snackbar.SnackbarDuration.LENGTH_SHORT, -1, permissionCallback);
    }

    public static void ShowPermissionSnack(Activity activity, String permission, boolean enableChoiceStr, IPermissionCallback permissionCallback) {
        ShowPermissionSnack(activity, permission, enableChoiceStr, Snackbar.SnackbarDuration.LENGTH_SHORT, -1, permissionCallback);
    }

    /**
     * Passes LENGTH_INDEFINITE only as a placeholder. Any lDuration other than -1 replaces it when
     * the duration is set below.
     */
    public static void ShowPermissionSnack(Activity activity, String permission, long lDuration, IPermissionCallback permissionCallback) {
        ShowPermissionSnack(activity, permission, false, Snackbar.SnackbarDuration.LENGTH_INDEFINITE, lDuration, permissionCallback);
    }

    public static void ShowPermissionSnack(Activity activity, String permission, boolean enableChoiceStr, long lDuration, IPermissionCallback permissionCallback) {
        ShowPermissionSnack(activity, permission, enableChoiceStr, Snackbar.SnackbarDuration.LENGTH_INDEFINITE, lDuration, permissionCallback);
    }

    public static void ShowPermissionSnack(Activity activity, String permission, Snackbar.SnackbarDuration duration, IPermissionCallback permissionCallback) {
        ShowPermissionSnack(activity, permission, false, duration, -1, permissionCallback);
    }

    /**
     * The snackbar is shown only when all of these hold: the activity is non-null, the manifest
     * declares the permission, a description exists, and the permission is not yet granted. Each
     * failure reports through the callback and returns, as NOT_OPEND, PERMISSION_NOT_EXIST or
     * SNACKBAR_NOT_OPEN.
     */
    private static void ShowPermissionSnack(Activity activity, String permission, boolean enableChoiceStr, Snackbar.SnackbarDuration duration, long lDuration, IPermissionCallback permissionCallback) {
        String permissionName = GetPermissionName(permission);
        final RuntimePermissions runtimePermission = RuntimePermissions.getRuntimePermissions(permissionName);
        // The status is reset to NONE on each call. Only the PERMISSION_NOT_EXIST branch changes
        // it again here.
        runtimePermission.setPermissionStatus(PermissionStatus.NONE);
        if (activity == null) {
            JoyplePermissionException.JoyplePermissionExceptionType type = JoyplePermissionException.JoyplePermissionExceptionType.ACTIVITY_NULL;
            JoypleLogger.d(TAG + type.getErrorMessage());
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.NOT_OPEND,
                        new RuntimePermissions[]{runtimePermission},
                        JoyplePermissionException.getExceptionTemplate(type));
            }
        } else if (IsExistPermission(activity, runtimePermission.getPermissionName()) == false) {
            JoyplePermissionException.JoyplePermissionExceptionType type = JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST;
            JoypleLogger.d(TAG + permissionName + " " + type.getErrorMessage());
            runtimePermission.setPermissionStatus(PermissionStatus.PERMISSION_NOT_EXIST);

            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.PERMISSION_NOT_EXIST,
                        new RuntimePermissions[]{runtimePermission},
                        JoyplePermissionException.getExceptionTemplate(type));
            }
        } else if (PermissionUtils.existDescription(runtimePermission.getPermission()) == false) {
            JoyplePermissionException.JoyplePermissionExceptionType type = JoyplePermissionException.JoyplePermissionExceptionType.NOT_DESC;
            JoypleLogger.d(TAG + permissionName + " " + type.getErrorMessage());

            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.SNACKBAR_NOT_OPEN,
                        new RuntimePermissions[]{runtimePermission},
                        JoyplePermissionException.getExceptionTemplate(type));
            }
        } else if (IsPermissionGranted(activity, permissionName)) {
            JoyplePermissionException.JoyplePermissionExceptionType type = JoyplePermissionException.JoyplePermissionExceptionType.SNACKBAR_ALREADY_PERMISSION;
            JoyplePermissionException e = new JoyplePermissionException(type);
            JoypleLogger.d(TAG + permissionName + " " + e.getErrorMessage());

            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.SNACKBAR_NOT_OPEN,
                        new RuntimePermissions[]{runtimePermission},
                        e);
            }
        } else {
            CharSequence permissionDesc;

            // Both storage permissions share one localized text, and every other permission uses
            // the account text.
            if (runtimePermission.getPermission() == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                    || runtimePermission.getPermission() == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE) {
                permissionDesc = LanguageDataAdapter.getInstance().getLocalizeString("permission_writestore_simple_desc");
            } else {
                permissionDesc = LanguageDataAdapter.getInstance().getLocalizeString("permission_account_simple_desc");
            }

            // Built on the calling thread and shown later on the UI thread. The listeners capture
            // the activity, the callback and enableChoiceStr from this call.
            final Snackbar snackbar = Snackbar.with(activity)
                    .text(permissionDesc)
                    .type(SnackbarType.MULTI_LINE)
                    .actionLabel(LanguageDataAdapter.getInstance().getLocalizeString("permission_detail")) // action button label
                    .actionColor(Color.RED) // action button label color
                    .eventListener(new EventListener() {
                        @Override
                        public void onShow(Snackbar snackbar) {
                        }

                        @Override
                        public void onShowByReplace(Snackbar snackbar) {
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar) {
                        }

                        @Override
                        public void onDismissByReplace(Snackbar snackbar) {
                        }

                        @Override
                        public void onDismiss(Snackbar snackbar) {
                            // Told as the dismissal starts: snackbar 2.11.0 never calls onDismissed
                            // for a shown snackbar.
                            // The action click also dismisses the snackbar. This flag suppresses
                            // the SNACKBAR_DISMISSED callback for that one dismissal, and the
                            // click path reports instead.
                            if (snackBarDetailClick) {//클릭하면 다시 안보내네요..
                                // The flag is cleared so the next dismissal is reported. The flag
                                // is static, so it is shared by every snackbar this class shows.
                                snackBarDetailClick = false;
                            }else{
                                if (permissionCallback != null) {
                                    permissionCallback.callback(PermissionStatus.SNACKBAR_DISMISSED,
                                            new RuntimePermissions[]{runtimePermission},
                                            null);
                                }
                            }
                        }
                    })
                    .actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            JoypleLogger.v(TAG, "snackbar autoOpenPermissionView " + autoOpenPermissionView);

                            // Set before any other work so that the dismissal caused by this click
                            // is skipped in onDismiss.
                            snackBarDetailClick = true;

                            RuntimePermissions[] permissions = {runtimePermission};
                            // With auto-open off, the caller receives SNACKBAR_DETAIL and decides
                            // what to do next.
                            if (autoOpenPermissionView == false) {
                                if(permissionCallback != null){
                                    permissionCallback.callback(PermissionStatus.SNACKBAR_DETAIL, permissions, null);
                                }
                            } else {
                                // Registered under its own request code, so the detail screen's
                                // result can find it.
                                RequestPermission requestPermission = new RequestPermission(activity, permissions, permissionCallback);
                                requestPermissionList.put(requestPermission.getRequestCode(), requestPermission);

                                Bundle bundle = new Bundle();
                                // The screen's result is matched by reading this key back from the
                                // returned data.
                                bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.getRequestCode());
                                bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoiceStr);
                                bundle.putStringArray(PERMISSIONS_NAME_KEY, requestPermission.getRequestPermissionWithStr());
                                // Only one detail screen may be open at a time. If one is already
                                // open, the method returns here and the request just registered
                                // stays in the map.
                                synchronized (LOCK) {
                                    if (permissionFlag) {
                                        return;
                                    }
                                    permissionFlag = true;
                                }

                                try {
                                    Intent intent = new Intent(activity, Class.forName(PERMISSION_ACTIVITY));
                                    intent.putExtras(bundle);
                                    ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int resultCode, Intent data) {
                                            // Cleared on every result, whatever its content, so
                                            // the next screen can open.
                                            permissionFlag = false;
                                            // With no data or no extras, no callback fires and the
                                            // map entry is kept.
                                            if (data != null && data.getExtras() != null) {
                                                int requestCode = data.getExtras().getInt(PERMISSION_REQUEST_KEY, -1);
                                                if (requestPermissionList.containsKey(requestCode)) {
                                                    RequestPermission requestPermission = requestPermissionList.get(requestCode);
                                                    if(requestPermission!=null){
                                                        requestPermissionList.remove(requestCode);
                                                        if (permissionCallback != null) {
                                                            // This path always reports DETAIL_VIEW_CLOSE,
                                                            // whatever the user granted on the screen.
                                                            permissionCallback.callback(PermissionStatus.DETAIL_VIEW_CLOSE,
                                                                    requestPermission.getRequestPermissions(),
                                                                    null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });

            // -1 marks that no custom length was given. For example, a call with lDuration 3000
            // takes the else branch and passes 3000.
            if (lDuration == -1) {
                snackbar.duration(duration);
            } else {
                snackbar.duration(lDuration);
            }

            // SnackbarManager.show runs on the UI thread, so this method can be called from any
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackbarManager.show(snackbar);
                }
            });
        }
    }

    public static void ShowDetailPermissionView(Activity activity, String permission, boolean enableChoiceStr, IPermissionCallback permissionCallback) {
        ShowDetailPermissionView(activity, new String[] {permission}, enableChoiceStr, permissionCallback);
    }

    /**
     * permissions must not be null, because its length is read first. A missing manifest entry
     * gives PERMISSION_NOT_EXIST and a missing description gives DETAIL_NOT_OPEN. Otherwise the
     * request is registered and the screen opens with isRequestPermission false, so closing it
     * reports DETAIL_VIEW_CLOSE.
     */
    public static void ShowDetailPermissionView(Activity activity, String[] permissions, boolean enableChoiceStr, IPermissionCallback permissionCallback) {
        RuntimePermissions[] permissionDatas = new RuntimePermissions[permissions.length];
        for (int i = 0; i < permissionDatas.length; ++i) {
            permissionDatas[i] = RuntimePermissions.getRuntimePermissions(permissions[i]);
        }
        RequestPermission requestPermission = new RequestPermission(activity, permissionDatas, permissionCallback);
        if(requestPermission.isExist() == false){
            JoyplePermissionException.JoyplePermissionExceptionType type = JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST;
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.PERMISSION_NOT_EXIST, permissionDatas, JoyplePermissionException.getExceptionTemplate(type));
            }
        }else if (requestPermission.getExistDesc() == false) {
            JoyplePermissionException.JoyplePermissionExceptionType type = JoyplePermissionException.JoyplePermissionExceptionType.NOT_DESC;
            JoypleLogger.d(TAG+"DetailView not open" + type.getErrorMessage());
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.DETAIL_NOT_OPEN, permissionDatas,
                        JoyplePermissionException.getExceptionTemplate(type));
            }
        } else {
            requestPermissionList.put(requestPermission.getRequestCode(), requestPermission);
            Bundle bundle = new Bundle();
            bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.getRequestCode());
            bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoiceStr);
            // Sends every requested name. The denial path in OnRequestPermissionsResult sends only
            // the names still needed.
            bundle.putStringArray(PERMISSIONS_NAME_KEY, requestPermission.getRequestPermissionWithStr());
            // Stays set for the next OnRequestPermissionsResult. There, together with
            // PermissionUtils.isPermissionCheck, it selects the settings branch. Every branch of
            // that method except the granted one clears it.
            preShowDetailView = true;
            ShowDetailPermissionView(activity, false, bundle);
        }
    }

    /**
     * Must be forwarded from the host activity's onRequestPermissionsResult. Codes not in the map
     * are ignored. A granted request reports USER_ALLOWED. Otherwise the result leads to the
     * settings page, to the detail screen, or to USER_DENIED.
     */
    public static void OnRequestPermissionsResult(final Activity activity, final int requestCode, String[] permissions, int[] grantResults) {
        if (requestPermissionList.containsKey(requestCode)) {
            final RequestPermission requestPermission = requestPermissionList.get(requestCode);
            // Stores the system's answer in the request, so the grant result and the don't-show
            // names below are computed from it.
            requestPermission.setRequestResult(permissions, grantResults);
            if (requestPermission.getGrantResult() == PackageManager.PERMISSION_GRANTED) {
                if (requestPermission.getCallback() != null) {
                    requestPermission.getCallback().callback(PermissionStatus.USER_ALLOWED, requestPermission.getRequestPermissions(), null);
                }

                // The entry is removed only after the callback has returned.
                requestPermissionList.remove(requestCode);
            } else if(preShowDetailView && PermissionUtils.isPermissionCheck(activity, requestPermission.getDontShowPermissionNames()) ){
                preShowDetailView = false;
                // Saved in a static field, because the settings listener looks the request up by
                // this value and not by the local requestCode.
                settingRequestCode = requestCode;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                // A "package" URI built from this app's package name opens this app's own details
                // page in system settings.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent intent) {
                        // The settings page returns no data, so the request is found through the
                        // saved static code.
                        final RequestPermission settingRequestPermission = requestPermissionList.get(settingRequestCode);
                        if(settingRequestPermission!=null ){
                            requestPermissionList.remove(settingRequestCode);
                            if(settingRequestPermission.getCallback() != null){

                                // Every declared permission is rechecked after returning from
                                // settings; USER_ALLOWED only when all of them are granted.
                                if(IsPermissionGranted(activity, settingRequestPermission.getRequestPermissionWithStr())){
                                    settingRequestPermission.getCallback().callback(PermissionStatus.USER_ALLOWED, settingRequestPermission.getRequestPermissions(), null);
                                }else{
                                    settingRequestPermission.getCallback().callback(PermissionStatus.USER_DENIED, settingRequestPermission.getRequestPermissions(), null);
                                }
                            }
                        }
                    }
                });
            } else {
                preShowDetailView = false;
                // The detail screen opens only when auto-open is on and a description exists. The
                // entry then stays in the map for the screen's result, and the don't-show names
                // are recorded first through saveLocalPermissionCheck. Otherwise the entry is
                // removed and USER_DENIED is reported with the template.
                if (autoOpenPermissionView && requestPermission.getExistDesc()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.getRequestCode());
                    // Taken from the most recent RequestPermission call that reached the system
                    // dialog.
                    bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, _enableChoiceStr);
                    bundle.putStringArray(PERMISSIONS_NAME_KEY, requestPermission.getNeedPermissionsWithStr());

                    PermissionUtils.saveLocalPermissionCheck(activity, requestPermission.getDontShowPermissionNames());
                    // isRequestPermission is true here, so the screen's result may lead on to
                    // settings or to USER_DENIED.
                    ShowDetailPermissionView(activity, true, bundle);
                } else {
                    requestPermissionList.remove(requestCode);
                    if (requestPermission.getCallback() != null) {
                        JoyplePermissionException.JoyplePermissionExceptionType type = JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED;
                        requestPermission.getCallback().callback(PermissionStatus.USER_DENIED,
                                requestPermission.getRequestPermissions(),
                                JoyplePermissionException.getExceptionTemplate(type));
                    }
                }
            }
        }
    }


    private static String GetPermissionName(String permission) {
        // permission must not be null. "android.permission.CAMERA" gives "CAMERA". A name with no
        // dot gives itself, because lastIndexOf returns -1 and the substring then starts at 0.
        return permission.substring(permission.lastIndexOf(".") + 1, permission.length());
    }

    /**
     * The full name of a short one: its name in RuntimePermissions, else "android.permission." + it.
     */
    private static String GetFullPermissionName(String permissionName) {
        // For example, a name RuntimePermissions knows gives its stored full name, while an
        // unknown "FOO" maps to OTHERS and gives "android.permission.FOO".
        RuntimePermissions runtimePermission = RuntimePermissions.getRuntimePermissions(permissionName);
        return runtimePermission.getPermission() == RuntimePermissions.Permission.OTHERS
                ? PERMISSION_PREFIX + permissionName : runtimePermission.getPermissionName();
    }

    /**
     * Only the first bundle is used, and none means the intent carries no extras. The test-and-set
     * under LOCK lets only one detail screen open: a second call while one is open returns
     * silently.
     */
    private static void ShowDetailPermissionView(final Activity activity, final boolean isRequestPermission, Bundle... bundle) {
        synchronized (LOCK) {
            if (permissionFlag) {
                return;
            }
            permissionFlag = true;
        }

        try {
            Intent intent = new Intent(activity, Class.forName(PERMISSION_ACTIVITY));
            if (bundle != null && bundle.length != 0) {
                intent.putExtras(bundle[0]);
            }

            ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    // Cleared on any result, so a later call can open the screen again.
                    permissionFlag = false;
                    if (data != null && data.getExtras() != null) {
                        int requestCode = data.getExtras().getInt(PERMISSION_REQUEST_KEY, -1);
                        // Results whose request code isn't in the map, including the -1 default,
                        // are dropped with no callback.
                        if (requestPermissionList.containsKey(requestCode)) {
                            RequestPermission requestPermission = requestPermissionList.get(requestCode);
                            if(requestPermission!=null && requestPermission.getCallback() != null){
                                // True only when the screen opened after a system denial. From
                                // ShowDetailPermissionView(String[]) it is false, and the else
                                // branch reports DETAIL_VIEW_CLOSE.
                                if (isRequestPermission) {
                                    // If some permission can no longer be asked through the
                                    // dialog, the user is sent to the settings page. Otherwise the
                                    // denial stands and USER_DENIED is reported.
                                    if (requestPermission.isDontShowPermission()) {
                                        // Saved for the settings listener below, which can't read
                                        // the code from the settings page's result.
                                        settingRequestCode = requestCode;
                                        preShowDetailView = false;
                                        PermissionUtils.saveLocalPermissionCheck(activity, requestPermission.getDontShowPermissionNames());
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                        intent.setData(uri);
                                        ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                                            @Override
                                            public void onActivityResult(int resultCode, Intent intent) {
                                                // On return from settings every requested permission
                                                // is checked again. USER_ALLOWED is reported only
                                                // when all of them are granted.
                                                final RequestPermission requestPermission = requestPermissionList.get(settingRequestCode);
                                                if(requestPermission!=null ){
                                                    requestPermissionList.remove(settingRequestCode);
                                                    if(requestPermission.getCallback() != null){

                                                        if(IsPermissionGranted(activity, requestPermission.getRequestPermissionWithStr())){
                                                            requestPermission.getCallback().callback(PermissionStatus.USER_ALLOWED, requestPermission.getRequestPermissions(), null);
                                                        }else{
                                                            requestPermission.getCallback().callback(PermissionStatus.USER_DENIED, requestPermission.getRequestPermissions(), null);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        // Removed before the callback, and USER_DENIED is reported
                                        // without an exception template.
                                        requestPermissionList.remove(requestCode);
                                        requestPermission.getCallback().callback(PermissionStatus.USER_DENIED,
                                                requestPermission.getRequestPermissions(),
                                                null);
                                    }
                                } else {
                                    requestPermissionList.remove(requestCode);
                                    requestPermission.getCallback().callback(PermissionStatus.DETAIL_VIEW_CLOSE,
                                            requestPermission.getRequestPermissions(),
                                            null);
                                }
                            }
                        }
                    }
                }
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending requests keyed by request code. An entry is removed once its final status is
     * reported. A plain HashMap is used, which is why the SparseArray lint warning is suppressed.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, RequestPermission> requestPermissionList = new HashMap<>();

    /**
     * Guards only the test-and-set of permissionFlag.
     */
    private static final Object LOCK = new Object();
    /**
     * True while a PermissionActivity screen started by this class is open.
     */
    private static boolean permissionFlag = false;
    private static boolean autoOpenPermissionView = true;
    /**
     * Set by the snackbar action and consumed by the next onDismiss.
     */
    private static boolean snackBarDetailClick = false;
    /**
     * The codes for the detail screen (25001) and the settings page (25002), both passed to
     * ActivityResultHelper.
     */
    private final static int UI_PERMISSION_REQUEST_CODE = 25001;
    private final static int UI_PERMISSION_SETTING_REQUEST_CODE = UI_PERMISSION_REQUEST_CODE+1;
    /**
     * Set when the detail screen is opened directly, and read in OnRequestPermissionsResult to
     * choose the settings branch.
     */
    private static boolean preShowDetailView = false;
    /**
     * The enableChoiceStr of the last RequestPermission call that reached the system dialog. It is
     * forwarded to the screen after a denial.
     */
    private static boolean _enableChoiceStr = false;
    /*상수 필드 */
    private static final String PERMISSIONS_NAME_KEY = "permissions_name_key";
    /**
     * Carries the request code to PermissionActivity and back in its result, so both directions
     * must use this same key.
     */
    private static final String PERMISSION_REQUEST_KEY = "permission_request_key";
    private static final String PERMISSION_ENABLE_CHOICE_KEY = "permission_enable_choice";


    /**
     * Request code for the pending settings round trip. -1 until one starts.
     */
    private static int settingRequestCode = -1;
}
