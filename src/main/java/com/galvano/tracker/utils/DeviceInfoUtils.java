package com.galvano.tracker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The device values each log carries: the Android id (c12), the OS version (c8), the model (c13)
 * and the local time the log was made (c17).
 */
public class DeviceInfoUtils {
    public static String getAndroidID(Context context) {
        // Read from Settings.Secure each time, with nothing cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe. The time uses the
     * default zone and a 24-hour clock, and the text carries no zone.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getCurrentLocalDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
