package com.galvano.platform.unity;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The JSON parameters that Unity passes as one string; a missing key reads as "", 0, false or an
 * empty array, and text that is not JSON reads as no parameters.
 */
public class UnityParams {
    private final JSONObject json;

    private UnityParams(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    /**
     * Any exception while parsing leaves empty parameters, so callers never get a null object.
     */
    public static UnityParams parse(String data) {
        try {
            return new UnityParams(new JSONObject(data));
        } catch (Exception e) {
            return new UnityParams(null);
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public String getString(String key) {
        return json.optString(key);
    }

    public double getDouble(String key) {
        // Missing or non-numeric values read as 0.
        return json.optDouble(key, 0);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    public String[] getStringArray(String key) {
        JSONArray array = json.optJSONArray(key);
        // A missing key, or one that is not an array, gives a zero-length array. Non-string
        // elements come back as their text.
        String[] values = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    public UnityParams getParamsObject(String key) {
        // A missing key gives empty parameters rather than null, so reads can be chained.
        return new UnityParams(json.optJSONObject(key));
    }

    /**
     * Every value as text, in a Bundle.
     */
    public Bundle getStringParams() {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays go in as their JSON text.
            bundle.putString(key, json.optString(key));
        }
        return bundle;
    }
}
