/*
 * Stand-in for the Facebook SDK's LoggingBehavior: the one behaviour the SDK's debug switch adds.
 */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
