/*
 * Stand-in for the Unity host (com.unity3d.player.UnityPlayer), which is not rebuilt: it holds the
 * activity the game runs in and records every message the SDK sends to Unity, printing one line
 * each, in the order they were sent.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** The messages sent to Unity so far, oldest first. */
    public static final List<String> messages = new ArrayList<>();

    /**
     * Nothing calls the method here, unlike Unity.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println("[Unity] " + gameObject + "." + method + " " + message);
    }
}
