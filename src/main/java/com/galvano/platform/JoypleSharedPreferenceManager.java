/*
 * Reads and writes SDK state (tokens, advertising-id settings, login, agreement, Play Games and
 * guest flags, and notification icon names) as typed entries in one private preferences file,
 * through static setters and getters. These all share one SharedPreferences instance cached on
 * first use, while getCommonPreferences opens a second file under its own name. Each setter opens
 * an editor, writes one or two keys and calls apply, so the in-memory value changes at once and
 * the disk write happens in the background. Getters return fixed defaults for keys that were never
 * written.
 */
package com.galvano.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.android.utils.JoypleLogger;

public class JoypleSharedPreferenceManager {
    static final String TAG = "[JoypleSharedPreferenceManager] ";

    /**
     * Name of the file that holds every token and flag entry read through getPreference.
     */
    static final String TOKEN_LOCAL_STORE_KEY = "com.galvano.platform.account.sdk.PreferenceKey";
    static final String GALVANO_COMMON_PREF_KEY = "com.galvano.platform.pref";

    /**
     * Key names inside the preferences file; renaming one leaves values already saved under the
     * old name unread.
     */
    static final String SHORT_TOKEN_NAME                = "accessToken";
    static final String LONG_TOKEN_NAME                 = "refreshToken";
    static final String HASH_ADVERTISING_ID             = "hashAdvertisingId";
    static final String COLLECT_ADVERTISING_ID_STATE    = "collectAdvertisingIdState";
    static final String LOGIN_TYPE_NAME                 = "loginType";
    static final String AGREEMENT_STATUS_NAME           = "agreementStatus";
    static final String AGREEMENT_PUSH_MARKETING_NAME   = "agreementPushMarketing";
    static final String ALREADY_LOGIN_NAME              = "alreadyLogin";
    static final String GAME_LANGUAGE_NAME              = "gameLanguage";
    static final String CONNECTED_PLAYGAMES             = "connected_pgs";
    static final String IS_GUEST                        = "isguest";
    static final String NOTIFICATION_SMALL_ICON_NAME    = "notification_small_icon_name";
    static final String NOTIFICATION_LARGE_ICON_NAME    = "notification_large_icon_name";

    /**
     * Set from the first caller's Context and reused on every later call, whatever Context is
     * passed then.
     */
    private static SharedPreferences mPreferences;

    private static SharedPreferences getPreference(Context context) {
        if(null == mPreferences) {
            mPreferences = context.getSharedPreferences(TOKEN_LOCAL_STORE_KEY, Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    /**
     * Removes only the two token keys; login type, guest status and the other flags keep their
     * values.
     */
    public static void clearTokens(Context context) {
        SharedPreferences.Editor preferenceEditor = getPreference(context).edit();

        preferenceEditor.remove(SHORT_TOKEN_NAME);
        preferenceEditor.remove(LONG_TOKEN_NAME);
        // Both removals go through one editor and one apply, so a reader sees both tokens removed
        // together.
        preferenceEditor.apply();
        JoypleLogger.d(TAG + "%s", "access_token & refresh_token preferences has been removed.");
    }

    public static void setTokens(Context mContext, String short_token, String long_token) {
        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();

        // Null values are allowed: putString with null removes the key, so the getters return null
        // again afterwards.
        preferenceEditor.putString(SHORT_TOKEN_NAME, short_token);
        preferenceEditor.putString(LONG_TOKEN_NAME, long_token);
        preferenceEditor.apply();
        JoypleLogger.d(TAG + "%s", "access_token/refresh_token has been stored to preferences.");
    }

    public static String getAccessToken(Context context) {
        // Null when no token has been stored, or after clearTokens.
        return getPreference(context).getString(SHORT_TOKEN_NAME, null);
    }

    public static String getRefreshToken(Context context) {
        return getPreference(context).getString(LONG_TOKEN_NAME, null);
    }

    public static void setHashAdvertisingId(Context mContext, String hash_adid) {
        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();

        preferenceEditor.putString(HASH_ADVERTISING_ID, hash_adid);
        preferenceEditor.apply();
    }

    public static String getHashAdvertisingId(Context mContext) {
        return getPreference(mContext).getString(HASH_ADVERTISING_ID, null);
    }

    /**
     * Any int is stored exactly as given; nothing here limits it to particular values.
     */
    public static void setCollectAdvertisingIdState(Context mContext, int isCollectState) {
        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();

        preferenceEditor.putInt(COLLECT_ADVERTISING_ID_STATE, isCollectState);
        preferenceEditor.apply();
    }

    // '-1'은 권한 허용/거부 정보 미저장 상태 값
    public static int getCollectAdvertisingIdState(Context mContext) {
        return getPreference(mContext).getInt(COLLECT_ADVERTISING_ID_STATE, -1);
    }

    public static void setLoginType(Context mContext, AuthType authType) {
        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();

        // Stores authType.name(), the enum constant's identifier; getLoginType returns that raw
        // string, not the enum, or null if it was never set. A null authType throws
        // NullPointerException before anything is applied.
        preferenceEditor.putString(LOGIN_TYPE_NAME, authType.name());
        preferenceEditor.apply();
    }

    public static String getLoginType(Context mContext) {
        return getPreference(mContext).getString(LOGIN_TYPE_NAME, null);
    }

    public static void setAgreementStatus(Context mContext, boolean isAgreement) {
        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();

        preferenceEditor.putBoolean(AGREEMENT_STATUS_NAME, isAgreement);
        preferenceEditor.apply();
    }

    public static boolean getAgreementStatus(Context mContext) {
        // Boolean getters default to false, so an unset flag reads the same as one explicitly
        // stored as false.
        return getPreference(mContext).getBoolean(AGREEMENT_STATUS_NAME, false);
    }

    public static void setAgreementPushMarketing(Context mContext, boolean isAgreement) {
        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();

        preferenceEditor.putBoolean(AGREEMENT_PUSH_MARKETING_NAME, isAgreement);
        preferenceEditor.apply();
    }

    public static void setAlreadyLoginStatus(Context mContext, boolean logined) {
        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();

        preferenceEditor.putBoolean(ALREADY_LOGIN_NAME, logined);
        preferenceEditor.apply();
    }

    public static boolean getAlreadyLoginStatus(Context mContext) {
        return getPreference(mContext).getBoolean(ALREADY_LOGIN_NAME, false);
    }

    public static void setAllowedPlayGames(Context mContext, boolean isConnected) {
        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();

        preferenceEditor.putBoolean(CONNECTED_PLAYGAMES, isConnected);
        preferenceEditor.apply();
    }

    public static boolean getAllowedPlayGames(Context mContext) {
        return getPreference(mContext).getBoolean(CONNECTED_PLAYGAMES, false);
    }

    public static void setIsGuest(Context mContext, boolean isGuest) {
        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();

        preferenceEditor.putBoolean(IS_GUEST, isGuest);
        preferenceEditor.apply();
    }

    public static boolean getIsGuest(Context mContext) {
        return getPreference(mContext).getBoolean(IS_GUEST, false);
    }

    public static void setNotificationIconName(Context mContext, String notification_small_icon_name, String notification_large_icon_name) {
        // Null and empty names are both stored as the same empty value that the getters use as
        // their default, so a cleared name and a never-set one read alike.
        if (TextUtils.isEmpty(notification_small_icon_name)) {
            notification_small_icon_name = "";
        }

        if (TextUtils.isEmpty(notification_large_icon_name)) {
            notification_large_icon_name = "";
        }

        SharedPreferences.Editor preferenceEditor = getPreference(mContext).edit();
        preferenceEditor.putString(NOTIFICATION_SMALL_ICON_NAME, notification_small_icon_name);
        preferenceEditor.putString(NOTIFICATION_LARGE_ICON_NAME, notification_large_icon_name);
        preferenceEditor.apply();
    }

    public static String getNotificationSmallIconName(Context mContext) {
        return getPreference(mContext).getString(NOTIFICATION_SMALL_ICON_NAME, "");
    }

    public static String getNotificationLargeIconName(Context mContext) {
        return getPreference(mContext).getString(NOTIFICATION_LARGE_ICON_NAME, "");
    }

    /**
     * Not cached and not the token file: each call asks the Context for the separate common
     * preferences file.
     */
    public static SharedPreferences getCommonPreferences(Context context) {
        return context.getSharedPreferences(GALVANO_COMMON_PREF_KEY, Context.MODE_PRIVATE);
    }
}
