/*
 * Holds the SDK's current log level and switches JoypleLogger on or off to match whenever the
 * level is set.
 */
package com.galvano.platform;

import com.galvano.android.utils.JoypleLogger;

public class GalvanoLogger {

    final static String JOYPLE_PKG = "com.galvano.platform";

    final static String TAG = "JoypleLog";
    /**
     * Built once at class load from the contents host, so it reflects only a host set before then.
     */
    final static String SERVER_LOG_URI = GalvanoConfig.JOYPLE_API_HOST + "/logs/client/add";

    protected static LogLevel logLevel = LogLevel.DEBUG;

    public static boolean isDebug() {
        // DEBUG is the first constant, ordinal 0, so this is true only for DEBUG.
        return logLevel.ordinal() <= LogLevel.DEBUG.ordinal();
    }

    public static boolean isRelease() {
        return logLevel.ordinal() == LogLevel.RELEASE.ordinal();
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(LogLevel logLevel) {
        GalvanoLogger.logLevel = logLevel;

        if (logLevel == LogLevel.DEBUG) {
            JoypleLogger.enableLog();
        } else if (logLevel == LogLevel.RELEASE) {
            JoypleLogger.disableLog();
        }
    }

}
