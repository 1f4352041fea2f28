/*
 * Maps the SDK's own orientation codes 1 to 3 to Android's sensor-based ActivityInfo orientation
 * constants, with a lookup in each direction.
 */
package com.galvano.platform;

import android.content.pm.ActivityInfo;

public enum JoypleScreenOrientation {
    AUTO(1, ActivityInfo.SCREEN_ORIENTATION_SENSOR),
    LANDSCAPE(2, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
    PORTRAIT(3, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

    int joypleScreenValue;
    int androidScreenValue;
    JoypleScreenOrientation(int joypleScreenValue, int androidScreenValue) {
        this.joypleScreenValue = joypleScreenValue;
        this.androidScreenValue = androidScreenValue;
    }

    public int getJoypleScreenValue() {
        return joypleScreenValue;
    }

    public int getAndroidScreenValue() {
        return androidScreenValue;
    }

    /**
     * Linear search over the three constants; an unmatched value such as 0 or 4 falls back to AUTO
     * instead of returning null.
     */
    public static JoypleScreenOrientation findByJoypleScreenValue(int value) {
        for (JoypleScreenOrientation type : JoypleScreenOrientation.values()) {
            if (value == type.getJoypleScreenValue()) {
                return type;
            }
        }
        return AUTO;
    }

    /**
     * Same fallback: an Android value such as SCREEN_ORIENTATION_PORTRAIT, which is not one of the
     * sensor constants used here, yields AUTO.
     */
    public static JoypleScreenOrientation findByAndroidScreenValue(int value) {
        for (JoypleScreenOrientation type : JoypleScreenOrientation.values()) {
            if (value == type.getAndroidScreenValue()) {
                return type;
            }
        }
        return AUTO;
    }
}
