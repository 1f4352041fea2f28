/*
 * Builds one JSON answer and delivers it to Unity's OnNativeResponse method on the GalvanoPlatform
 * game object. The Builder fixes the callback id, status and keep flag when it is created. Method
 * name, log tag, result and error fields are set by chained calls. build only wraps the Builder,
 * so toJSON reads the Builder's fields when the message is sent. SendUnityMessage turns toJSON
 * into text, logs it and hands it to UnityPlayer.UnitySendMessage.
 */
package com.galvano.platform.unity;

import com.galvano.android.utils.JoypleLogger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One answer to Unity: {"callbackId", "status" (1 success, 0 failure), "keep" (the callback id
 * stays registered for more answers), "result", and on failure "errorCode" and "errorMessage"},
 * sent through UnityPlayer.UnitySendMessage.
 */
public class UnitySendObject {
    /**
     * UnitySendMessage finds its receiver by these two names, so they must match a game object and
     * method on the Unity side.
     */
    public static final String UNITY_GAME_OBJECT = "GalvanoPlatform";
    public static final String UNITY_METHOD = "OnNativeResponse";

    private final Builder builder;

    private UnitySendObject(Builder builder) {
        this.builder = builder;
    }

    public JSONObject toJSON() {
        JSONObject message = new JSONObject();
        try {
            message.put("callbackId", builder.callbackID);
            message.put("status", builder.status);
            message.put("keep", builder.keep);
            // A null result is sent as {}, so "result" is always present for the Unity side to
            // read.
            message.put("result", builder.responseData == null ? new JSONObject() : builder.responseData);
            // errorCode is an Integer so that unset (null) differs from 0. Calling errorCode(0)
            // still sends "errorCode":0.
            if (builder.errorCode != null) message.put("errorCode", builder.errorCode.intValue());
            if (builder.errorMessage != null) message.put("errorMessage", builder.errorMessage);
        } catch (JSONException e) {
            // A failed put is only logged, and the message is returned with whatever keys were
            // added before the failure.
            JoypleLogger.d("[UnitySendObject] %s", e.getMessage());
        }
        return message;
    }

    public void SendUnityMessage() {
        String message = toJSON().toString();
        // Tag and method name are joined with no separator. For example, tag "[Auth] " and method
        // "Login" log as "[Auth] Login -> {...}".
        JoypleLogger.d("%s%s -> %s", builder.logTag, builder.methodName, message);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, message);
    }

    public static class Builder {
        private final String callbackID;
        private final int status;
        private final boolean keep;
        /**
         * These start as "" so the log line never shows "null" when they are not set.
         */
        private String methodName = "";
        private String logTag = "";
        private JSONObject responseData;
        private Integer errorCode;
        private String errorMessage;

        public Builder(String callbackID, int status) {
            this(callbackID, status, false);
        }

        /**
         * With keep true, Unity keeps the callback id registered for further answers.
         */
        public Builder(String callbackID, int status, boolean keep) {
            this.callbackID = callbackID;
            this.status = status;
            this.keep = keep;
        }

        public Builder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public Builder logTag(String logTag) {
            this.logTag = logTag;
            return this;
        }

        public Builder responseData(JSONObject responseData) {
            this.responseData = responseData;
            return this;
        }

        /**
         * Enum values are sent by name.
         */
        public Builder responseData(Map<String, ?> responseData) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, ?> entry : responseData.entrySet()) {
                    Object value = entry.getValue();
                    // Enums go by name(). Other values go through JSONObject.wrap, which turns
                    // maps, collections and arrays into JSON. A null value makes put drop the key
                    // rather than store null.
                    json.put(entry.getKey(), value instanceof Enum ? ((Enum<?>) value).name() : JSONObject.wrap(value));
                }
            } catch (JSONException e) {
                // Entries put before the failure are kept, and this map still replaces any earlier
                // responseData.
                JoypleLogger.d("[UnitySendObject] %s", e.getMessage());
            }
            this.responseData = json;
            return this;
        }

        public Builder errorCode(Integer errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public UnitySendObject build() {
            return new UnitySendObject(this);
        }
    }
}
