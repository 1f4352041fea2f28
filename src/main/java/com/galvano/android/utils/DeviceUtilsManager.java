/*
 * Gathers device values through one lazily created singleton. Its initialize keeps the application
 * context, reads ANDROID_ID and loads or creates the SDK device id, and it must run before
 * getDeviceId, getJoypleDeviceId and getMcc give anything but empty strings. The static helpers
 * take a context directly and do not need it, and getJoypleDeviceId(Context) runs it on first use.
 * The SDK device id is a random UUID saved in private preferences, so it stays the same across
 * launches until the app's data is cleared.
 */
package com.galvano.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Device data the SDK sends to its servers: the device id (sent as udid), the SDK's own device id
 * (kept in the app's preferences, given to Unity and to guest sign-in), MCC, language, locale,
 * local IP and whether the device is rooted.
 */
public class DeviceUtilsManager {
    /**
     * Read once when the class loads; Build.MODEL does not change while the app runs.
     */
    public static final String DEVICE_MODEL = Build.MODEL;

    private static final String PREFERENCE_NAME = "com.galvano.android.device";
    private static final String JOYPLE_DEVICE_ID_KEY = "joyple_device_id";

    private static final class DeviceUtilsManagerHolder {
        static final DeviceUtilsManager instance = new DeviceUtilsManager();
    }

    public static DeviceUtilsManager getInstance() {
        return DeviceUtilsManagerHolder.instance;
    }

    private Context context;
    private String deviceId = "";
    private String joypleDeviceId = "";

    public synchronized void initialize(Context context) {
        if (context == null) return;
        // Keeping the application context stops the long-lived singleton from holding an activity;
        // the given context is used only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, which is stored as "" so getDeviceId never returns null after
        // initialize.
        deviceId = androidId == null ? "" : androidId;

        SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        joypleDeviceId = preferences.getString(JOYPLE_DEVICE_ID_KEY, "");
        // A new UUID is made only when none is stored, so every later initialize reuses the saved
        // one. apply writes in the background, but the field already holds the value for this run.
        if (TextUtils.isEmpty(joypleDeviceId)) {
            joypleDeviceId = UUID.randomUUID().toString();
            preferences.edit().putString(JOYPLE_DEVICE_ID_KEY, joypleDeviceId).apply();
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getJoypleDeviceId() {
        return joypleDeviceId;
    }

    public static String getJoypleDeviceId(Context context) {
        // The context field marks whether initialize ran. A first call with a null context leaves
        // it unset and returns the empty id.
        if (getInstance().context == null) getInstance().initialize(context);
        return getInstance().getJoypleDeviceId();
    }

    public String getMcc() {
        return context == null ? "" : getMcc(context);
    }

    /**
     * The mobile country code of the network, else of the SIM, else of the configuration; "" when
     * none is known.
     */
    public static String getMcc(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // The first three digits of an operator code are the MCC; for example, 12345 gives
            // 123. The network operator is tried before the SIM, and a code shorter than three
            // characters is skipped.
            for (String operator : new String[]{telephony.getNetworkOperator(), telephony.getSimOperator()}) {
                if (operator != null && operator.length() >= 3) {
                    return operator.substring(0, 3);
                }
            }
        }
        // Configuration.mcc is 0 when unknown, which becomes "".
        int mcc = context.getResources().getConfiguration().mcc;
        return mcc == 0 ? "" : String.valueOf(mcc);
    }

    /**
     * The device language in the SDK's codes: ko, ja, zh (simplified), zt (traditional); any other
     * language is en.
     */
    public static String getDeviceLanguage(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Takes the first of the configuration's locales, or the JVM default when that list is
        // empty.
        Locale locale = configuration.getLocales().isEmpty() ? Locale.getDefault() : configuration.getLocales().get(0);
        String language = locale.getLanguage();
        if ("ko".equals(language) || "ja".equals(language)) {
            return language;
        }
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            // Chinese counts as traditional by script Hant or by country TW, HK or MO. For
            // example, zh-Hant-SG and zh-TW give zt, while zh-CN and plain zh give zh.
            boolean traditional = "Hant".equals(locale.getScript())
                    || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            return traditional ? "zt" : "zh";
        }
        return "en";
    }

    /**
     * The country of the device locale.
     */
    public String getLocale() {
        // Reads the JVM default locale, not the configuration locale used by getDeviceLanguage, so
        // the two can differ.
        return Locale.getDefault().getCountry();
    }

    public String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Returns the first non-loopback IPv4 address in interface order. IPv6
                    // addresses are passed over, and "" comes back when none exists or the lookup
                    // throws.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            JoypleLogger.d("[DeviceUtilsManager] getLocalIpAddress : %s", e.getMessage());
        }
        return "";
    }

    public boolean isRooted() {
        // A build signed with test keys counts as rooted before any file is checked.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the app holds every permission named.
     */
    public static boolean isValidPermissions(Context context, List<String> permissions) {
        PackageManager packageManager = context.getPackageManager();
        // An empty list gives true, as there is nothing to check.
        for (String permission : permissions) {
            if (packageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
