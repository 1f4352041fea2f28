/*
 * Two log levels; the int overload maps 1 to DEBUG and every other value to RELEASE.
 */
package com.galvano.platform;

public enum LogLevel {
    DEBUG,
    RELEASE;

    public static LogLevel valueOf(int server) {
        switch (server) {
            case 1:
                return LogLevel.DEBUG;
            case 2:
                return LogLevel.RELEASE;
            default:
                return LogLevel.RELEASE;
        }
    }
}
