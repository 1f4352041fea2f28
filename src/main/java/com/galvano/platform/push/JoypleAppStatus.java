/*
 * Counts started activities through the lifecycle callbacks, so isForeground answers from that
 * count alone. Only start and stop change it; the other callbacks do nothing.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities: the app is in the foreground while one of them is started.
 */
public class JoypleAppStatus implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts at 0, so the app counts as in the background until the first activity starts.
     */
    private int _startedActivities = 0;

    public boolean isForeground() {
        return _startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        _startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The floor at 0 keeps an unmatched stop from hiding a later start. At a count of 0 a stop
        // leaves 0, and the next start gives 1, which is foreground.
        if (_startedActivities > 0) {
            _startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
