/*
 * Sends answers to Unity and gives the host activity's lifecycle callbacks a place to land. Each
 * SendEventMessage overload builds one UnitySendObject and sends it. Success uses status 1 and
 * carries the data. Failure uses status 0 and carries the error code and message. Both kinds first
 * pass through eventData, which copies the data and adds the event name and the event's enum name.
 * The overloads without an event name pass null. The lifecycle methods do nothing here, so a
 * subclass overrides only the ones it needs.
 */
package com.galvano.platform.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the Unity plugins: the activity Unity runs in, the event answers, and the lifecycle hooks
 * that the host activity forwards (CommonPlugin overrides them).
 */
public class UnityCommon {

    /**
     * Read afresh on every call, so it follows whichever activity Unity has set as current at that
     * moment.
     */
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    protected static void SendEventMessage(String tag, String methodName, String callbackID, Enum<?> event, JSONObject data) {
        SendEventMessage(tag, methodName, callbackID, null, event, data);
    }

    protected static void SendEventMessage(String tag, String methodName, String callbackID, Enum<?> event, int errorCode, String errorMessage) {
        SendEventMessage(tag, methodName, callbackID, null, event, errorCode, errorMessage);
    }

    /**
     * A success: the data, with the event name and the event (when given) beside it.
     */
    protected static void SendEventMessage(String tag, String methodName, String callbackID, String eventName, Enum<?> event, JSONObject data) {
        // The two-argument Builder leaves keep false.
        new UnitySendObject.Builder(callbackID, 1)
                .methodName(methodName)
                .responseData(eventData(eventName, event, data))
                .logTag(tag)
                .build()
                .SendUnityMessage();
    }

    protected static void SendEventMessage(String tag, String methodName, String callbackID, String eventName, Enum<?> event, int errorCode, String errorMessage) {
        // Status 0 still sends a result object, holding only the event name and event, never data.
        new UnitySendObject.Builder(callbackID, 0)
                .methodName(methodName)
                .responseData(eventData(eventName, event, null))
                .errorCode(errorCode)
                .errorMessage(errorMessage)
                .logTag(tag)
                .build()
                .SendUnityMessage();
    }

    private static JSONObject eventData(String eventName, Enum<?> event, JSONObject data) {
        try {
            // The copy goes through the text form, so adding keys never changes the caller's
            // object. For example, data {"a":1}, eventName "login" and event X give
            // {"a":1,"eventName":"login","event":"X"}. An "eventName" or "event" key already in
            // data is overwritten.
            JSONObject result = data == null ? new JSONObject() : new JSONObject(data.toString());
            if (eventName != null) result.put("eventName", eventName);
            if (event != null) result.put("event", event.name());
            return result;
        } catch (JSONException e) {
            // If copying or adding fails, an empty object is sent instead of a partly built one.
            return new JSONObject();
        }
    }

    /**
     * The lifecycle hooks below are deliberately empty, so an unused callback costs nothing.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
