package com.galvano.android.utils;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * printf-style logger of the SDK. GalvanoLogger turns it on for DEBUG and off for RELEASE. A format
 * given without arguments is printed as it is, since many callers concatenate data into it.
 */
public class JoypleLogger {
    private static final String TAG = "JoypleLog";
    /**
     * Volatile, so a switch made on one thread is seen by logging on others; logging is on by
     * default.
     */
    private static volatile boolean enabled = true;

    public static void enableLog() {
        enabled = true;
    }

    public static void disableLog() {
        enabled = false;
    }

    public static void v(String format, Object... args) {
        // Formatting happens only when logging is on.
        if (enabled) Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        if (enabled) Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        if (enabled) Log.i(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        if (enabled) Log.e(TAG, format(format, args));
    }

    public static void e(Throwable throwable, String format, Object... args) {
        if (enabled) Log.e(TAG, format(format, args), throwable);
    }

    static String format(String format, Object... args) {
        // Without arguments the text is not formatted, so a '%' in concatenated data cannot throw;
        // a null format prints "null".
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A format that does not fit its arguments is printed as it is, followed by them.
            StringBuilder builder = new StringBuilder(format);
            // E.g. format("%d", "x") gives "%d x".
            for (Object arg : args) {
                builder.append(' ').append(arg);
            }
            return builder.toString();
        }
    }
}
