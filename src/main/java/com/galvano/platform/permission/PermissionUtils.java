/*
 * Keeps a persistent set of permission names in the common SharedPreferences, stored under one key
 * as a JSON array of objects that each hold a "permission_check" field. The save, remove and query
 * methods each read and parse that string. Save and remove then write the whole array back. Each
 * single-name overload wraps its name in a one-element array and delegates to the array form. A
 * separate static check reports which permissions have description text. JSON errors are logged
 * and swallowed, so a save or remove writes nothing and a query answers false.
 */
package com.galvano.platform.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JoypleSharedPreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionUtils {
    private static final String TAG = "[GalvanoCommonService]";

    private static final String LOCAL_SAVE_PERMISSION_CHECK_KEY = "local_save_permission_check";

    /**
     * True for exactly three constants, the two storage permissions and phone state.
     * RequestPermission uses this to set its description flag.
     */
    public static boolean existDescription(RuntimePermissions.Permission permission) {
        return (permission == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                || permission == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE
                || permission == RuntimePermissions.Permission.READ_PHONE_STATE);
    }

    public static void saveLocalPermissionCheck(Context context, String permissionName) {
        // A null or empty name is a no-op, so no blank entry is ever stored through this overload.
        if (permissionName == null || permissionName.length() <= 0) {
            return;
        }

        saveLocalPermissionCheck(context, new String[] { permissionName });
    }

    public static void saveLocalPermissionCheck(Context context, String[] permissionNames) {
        if (permissionNames == null || permissionNames.length <= 0) {
            return;
        }

        SharedPreferences prefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String strJsonPermissionCheck = prefs.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

        JSONArray jsonPermissionCheck;
        try {
            // An absent or empty stored value starts a fresh array, so the first save creates the
            // key.
            if (TextUtils.isEmpty(strJsonPermissionCheck)) {
                jsonPermissionCheck = new JSONArray();
            } else {
                jsonPermissionCheck = new JSONArray(strJsonPermissionCheck);
            }

            for (String permissionName : permissionNames) {
                boolean isPass = false;

                // Scans the stored entries for this name, skipping elements that are not JSON
                // objects. An object without "permission_check" makes getString throw, which
                // aborts the whole save before anything is written.
                for (int i = jsonPermissionCheck.length() - 1; i >= 0; i--) {
                    JSONObject objInfo = jsonPermissionCheck.optJSONObject(i);
                    if (objInfo == null) {
                        continue;
                    }

                    String localPermissionCheck = objInfo.getString("permission_check");
                    if (localPermissionCheck.equals(permissionName)) {
                        isPass = true;
                        break;
                    }
                }

                // Appends only names not already present, so each name is stored at most once
                // through this method. Example: stored [A], saving {A, B} appends only B, leaving
                // [A, B].
                if (!isPass) {
                    JSONObject objInfo = new JSONObject();
                    objInfo.put("permission_check", permissionName);
                    jsonPermissionCheck.put(objInfo);
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, jsonPermissionCheck.toString());
            // commit writes synchronously, so the stored value is updated before this method
            // returns.
            editor.commit();
        } catch (JSONException e) {
            JoypleLogger.d(TAG + " exception: " + e);
        }
    }

    public static void removeLocalPermissionCheck(Context context, String permissionName) {
        if (permissionName == null || permissionName.length() <= 0) {
            return;
        }

        removeLocalPermissionCheck(context, new String[] { permissionName });
    }

    public static void removeLocalPermissionCheck(Context context, String[] permissionNames) {
        if (permissionNames == null || permissionNames.length <= 0) {
            return;
        }

        SharedPreferences prefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String strJsonPermissionCheck = prefs.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

        JSONArray jsonPermissionCheck;
        try {
            // With nothing stored there is nothing to remove, and no write happens at all.
            if (!TextUtils.isEmpty(strJsonPermissionCheck)) {
                jsonPermissionCheck = new JSONArray(strJsonPermissionCheck);

                for (String permissionName : permissionNames) {
                    // Searches from the end and removes only the first match found per name, then
                    // breaks, so the index shift from remove is never seen. Because save keeps
                    // names unique, one removal clears the name.
                    for (int i = jsonPermissionCheck.length() - 1; i >= 0; i--) {
                        JSONObject objInfo = jsonPermissionCheck.optJSONObject(i);
                        if (objInfo == null) {
                            continue;
                        }

                        String localPermissionCheck = objInfo.getString("permission_check");
                        if (localPermissionCheck.equals(permissionName)) {
                            jsonPermissionCheck.remove(i);
                            break;
                        }
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, jsonPermissionCheck.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            JoypleLogger.d(TAG + " exception: " + e);
        }
    }

    public static boolean isPermissionCheck(Context context, String permissionName) {
        if (permissionName == null || permissionName.length() <= 0) {
            return false;
        }

        return isPermissionCheck(context, new String[] { permissionName });
    }

    /**
     * Answers "any", not "all": it returns true as soon as one given name is stored. Example: with
     * only A stored, querying {A, B} gives true.
     */
    public static boolean isPermissionCheck(Context context, String[] permissionNames) {
        if (permissionNames == null || permissionNames.length <= 0) {
            return false;
        }

        SharedPreferences prefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String strJsonPermissionCheck = prefs.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

        JSONArray jsonPermissionCheck;
        try {
            // An absent or empty stored value means nothing was saved, so the result falls through
            // to false.
            if (!TextUtils.isEmpty(strJsonPermissionCheck)) {
                jsonPermissionCheck = new JSONArray(strJsonPermissionCheck);

                for (String permissionName : permissionNames) {
                    for (int i = jsonPermissionCheck.length() - 1; i >= 0; i--) {
                        JSONObject objInfo = jsonPermissionCheck.optJSONObject(i);
                        if (objInfo == null) {
                            continue;
                        }

                        String localPermissionCheck = objInfo.getString("permission_check");
                        if (localPermissionCheck.equals(permissionName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            JoypleLogger.d(TAG + " exception: " + e);
        }

        return false;
    }
}
