/*
 * Holds one process-wide map of tracking fields keyed by short string codes, along with the
 * constants that name those codes and the groups they belong to. Callers reach the single instance
 * through getInstance. They write with the set overloads, which store numbers as their decimal
 * text. They read back with getString or with typed getters that parse that text, and the getters
 * fall back to the caller's default only when the key is absent. All callers share the one map, so
 * a write under a key replaces whatever any earlier caller stored there.
 */
package com.galvano.tracker;

import java.util.HashMap;
import java.util.Map;

public class JoypleTrackerProperties {
    /**
     * Group names for the codes below; the storage methods in this class never read them.
     */
    public static final String COMMON_INFO          = "common";
    public static final String DESC_INFO            = "desc";
    public static final String GAME_INFO            = "game";
    public static final String ITEM                 = "item";
    public static final String GOODS                = "goods";
    public static final String PAYMENT              = "pay";
    public static final String FUNNEL               = "funnel";
    public static final String MEDIUM               = "medium";
    public static final String CONTENTS             = "conts";

    /**
     * Readable keys used at setup, kept apart from the short coded keys that follow.
     */
    public static final String INIT_GAME_ID         = "game_id";
    public static final String INIT_GCODE           = "gcode";

    public static final String ACCESS               = "access";
    public static final String LOGS                 = "logs";
    public static final String MEDIA                = "m1";
    public static final String CAMPAIGN             = "m2";
    public static final String IS_SUCCESS           = "m3";
    public static final String EVENT_ID             = "f1";
    public static final String EVENT_NAME           = "f2";
    public static final String ACCESS_TYPE_ID       = "a1";
    public static final String GAME_ACTIVITY_TIME   = "a2";

    public static final String GAME_USER_LEVEL      = "c15";
    public static final String GCODE                = "c3";
    public static final String GAME_ID              = "c1";
    public static final String WORLD_ID             = "c2";
    public static final String GAME_BUILD_VERSION   = "c4";
    public static final String GAME_SERVER_ID       = "c5";
    public static final String MARKET_ID            = "c6";
    public static final String OS                   = "c7";
    public static final String OS_VERSION           = "c8";
    public static final String AUTH_TYPE_ID         = "c9";
    public static final String AUTH_USERKEY         = "c10";
    public static final String GAME_USERKEY         = "c11";
    public static final String UDID                 = "c12";
    public static final String DEVICE_MODEL         = "c13";
    public static final String TRACKER_ID           = "c14";
    public static final String LOCAL_CREATE_DATE    = "c17";
    public static final String GAME_SUB_USERKEY     = "c18";
    public static final String ADID                 = "c16";

    /**
     * The content codes reuse the strings c1 to c7 already taken by GAME_ID through
     * GAME_SERVER_ID, OS and OS_VERSION above, so in this single map, setting GAME_CONTENT_ID and
     * setting GAME_ID write the same entry.
     */
    public static final String GAME_CONTENT_ID      = "c1";
    public static final String GAME_CONTENT_NAME    = "c2";
    public static final String GAME_CONTENT_SUB_CATEGORY_NAME = "c3";
    public static final String GAME_CONTENT_MAIN_CATEGORY_NAME  = "c4";
    public static final String GAME_CONTENT_SUCCESS = "c5";
    public static final String GAME_CONTENT_SCORE   = "c6";
    public static final String GAME_CONTENT_PLAY_TIME = "c7";

    public static final String GOODS_ACTION_ID      = "g1";
    public static final String GOODS_ACTION_NAME    = "g2";
    public static final String GOODS_ACTION_SUB_CATEGORY_NAME = "g3";
    public static final String GOODS_ACTION_MAIN_CATEGORY_NAME = "g4";
    public static final String GAME_MONEY_ID        = "g5";
    public static final String GAME_MONEY_NAME      = "g6";
    public static final String GAME_MONEY_CATEGORY  = "g7";
    public static final String GAME_MONEY_CHANGE_VALUE = "g8";

    public static final String ITEM_ACTION_ID       = "i1";
    public static final String ITEM_ACTION_NAME     = "i2";
    public static final String ITEM_ACTION_SUB_CATEGORY_NAME = "i3";
    public static final String ITEM_ACTION_MAIN_CATEGORY_NAME = "i4";
    public static final String GAME_ITEM_ID         = "i5";
    public static final String GAME_ITEM_NAME       = "i6";
    public static final String GAME_ITEM_SUB_CATEGORY_NAME  = "i7";
    public static final String GAME_ITEM_MAIN_CATEGORY_NAME = "i8";
    public static final String GAME_ITEM_CHANGE_VALUE = "i9";

    public static final String PAY_PRODUCT_CODE     = "p1";
    public static final String PAY_PRODUCT_NAME     = "p2";
    public static final String PAY_PRODUCT_SUB_CATEGORY_NAME = "p3";
    public static final String PAY_PRODUCT_MAIN_CATEGORY_NAME = "p4";
    public static final String PAY_CURRENCY_CODE    = "p5";
    public static final String PAY_PRICE            = "p6";
    public static final String PAY_ORDER_ID         = "p7";
    public static final String PAY_PG_ID            = "p8";

    /**
     * RESULT_LOGS has the same value as LOGS, and RESULT_KEY the same as LOG_KEY, so each pair
     * addresses one entry when stored here.
     */
    public static final String RESULT_CHECK_CODE    = "check_code";
    public static final String RESULT_RESULT        = "result";
    public static final String RESULT_ERROR_CODE    = "error_code";
    public static final String RESULT_LOGS          = "logs";
    public static final String RESULT_STATUS        = "status";
    public static final String RESULT_KEY           = "key";

    public static final String LOG_ID               = "logid";
    public static final String LOG_SUB_ID           = "subid";
    public static final String LOG_KEY              = "key";

    /**
     * Built when the class loads, so getInstance needs no null check or lazy creation.
     */
    private static JoypleTrackerProperties instance = new JoypleTrackerProperties();

    /**
     * The typed set overloads always store a String; only set(String, Object) can put in another
     * type.
     */
    private Map<String, Object> properties;

    private JoypleTrackerProperties() {
        properties = new HashMap<String, Object>();
    }

    public static JoypleTrackerProperties getInstance() {
        return instance;
    }

    /**
     * A boxed Integer, Long or Double argument binds to this overload, because Java picks it by
     * subtyping before trying unboxing, so the number is stored as an object, not as text.
     */
    public void set(String key, Object value) {
        properties.put(key, value);
    }

    public void set(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Example: set(GAME_USER_LEVEL, 7) stores "7", which getInt(GAME_USER_LEVEL, 0) parses back to
     * 7.
     */
    public void set(String key, int value) {
        properties.put(key, Integer.toString(value));
    }

    public void set(String key, double value) {
        properties.put(key, Double.toString(value));
    }

    public void set(String key, long value) {
        properties.put(key, Long.toString(value));
    }



    /**
     * Casts the stored value, so a non-String put in through set(String, Object) makes this throw
     * ClassCastException; use getObject for such values.
     */
    public String getString(String key) {
        return (String) properties.get(key);
    }

    /**
     * The default is returned only for a missing key; a value such as "1.5", stored by set(key,
     * 1.5), makes Integer.valueOf throw NumberFormatException.
     */
    public int getInt(String key, int defValue) {
        String value = getString(key);
        if (value != null)
            return Integer.valueOf(value);
        else
            return defValue;
    }

    /**
     * Accepts text from any numeric set overload: "7" from set(key, 7) comes back as 7.0.
     */
    public double getDouble(String key, double defValue) {
        String value = getString(key);
        if (value != null)
            return Double.valueOf(value);
        else
            return defValue;
    }

    /**
     * Like getInt, this parses "123" from set(key, 123L) to 123, and throws on "1.5".
     */
    public long getLong(String key, long defValue) {
        String value = getString(key);
        if (value != null)
            return Long.valueOf(value);
        else
            return defValue;
    }

    /**
     * Returns the stored value as is, whatever its type, or null when the key is absent.
     */
    public Object getObject(String key) {
        return properties.get(key);
    }
}
