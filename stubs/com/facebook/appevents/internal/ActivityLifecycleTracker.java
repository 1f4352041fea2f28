/*
 * Stand-in for the Facebook SDK's ActivityLifecycleTracker: app-event sessions are not measured
 * here, so being told of an activity changes nothing.
 */
package com.facebook.appevents.internal;

import android.app.Activity;

public class ActivityLifecycleTracker {
    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityResumed(Activity activity) {
    }
}
