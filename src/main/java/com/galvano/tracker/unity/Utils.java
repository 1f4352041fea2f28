/*
 * Turns a JSON object string into a map of its top-level keys to string values, returning null for
 * empty input or on a parse failure.
 */
package com.galvano.tracker.unity;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static Map<Object, Object> StringToMap(String info) {
        Map<Object, Object> strMap = null;
		if (TextUtils.isEmpty(info)) {
            strMap = null;
		} else {
            strMap = new HashMap<>();
			try {
                JSONObject json = new JSONObject(info);
                Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns numbers and booleans into text; for example, {"n":2} gives n
                    // mapped to "2".
                    String value = json.getString(key);
					if (value != null) {
						strMap.put(key, value);
					}
				}
			} catch (JSONException e) {
				JTLog.e(e, "", "get json error");
                strMap = null;
			}
		}
		return strMap;
	}
}
