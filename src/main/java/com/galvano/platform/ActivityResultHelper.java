package com.galvano.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts an activity for a result with a listener for its request code; the host's
 * onActivityResult hands each result to handleOnActivityResult, which calls that listener once.
 */
public class ActivityResultHelper {
    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    /**
     * One listener per request code: starting again with the same code replaces the first
     * listener, which then never hears.
     */
    private static final SparseArray<ActivityResultListener> listeners = new SparseArray<>();

    public static void startActivityForResult(Activity activity, int requestCode, Intent intent, ActivityResultListener listener) {
        synchronized (listeners) {
            // Registered before the start, so the result cannot arrive before its listener.
            listeners.put(requestCode, listener);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns whether a listener took the result.
     */
    public static boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener;
        synchronized (listeners) {
            listener = listeners.get(requestCode);
            // Removed before the call so it runs once; the call is outside the lock, so the
            // listener may start another activity with the same code.
            listeners.remove(requestCode);
        }
        if (listener == null) {
            return false;
        }
        listener.onActivityResult(resultCode, data);
        return true;
    }
}
