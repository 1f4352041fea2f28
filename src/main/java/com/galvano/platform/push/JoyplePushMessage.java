/*
 * Wraps a received push Bundle, reading from it the display rule, title, text and caption URL, and
 * uses the context to supply the notification ID, launch intent and icon resources. The icon names
 * are read from JoypleSharedPreferenceManager when the message is created, while the bundle is
 * read again on each call.
 */
package com.galvano.platform.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.JoypleSharedPreferenceManager;

public class JoyplePushMessage {

    private static final String DISPLAY_TYPE_TAG = "display_type";
    private static final String TITLE_TAG = "title";
    private static final String MESSAGE_TAG = "msg";
    private static final String CAPTION_TAG = "img";

    private String _smallIcon = "";
    private String _largeIcon = "";

    private Context _context;
    private Bundle _bundle;

    public JoyplePushMessage(Context aContext, Bundle aBundle) {
        this._context = aContext;
        this._bundle = aBundle;
        this._smallIcon = JoypleSharedPreferenceManager.getNotificationSmallIconName(_context);
        this._largeIcon = JoypleSharedPreferenceManager.getNotificationLargeIconName(_context);
    }

    /**
     * Casting the millisecond clock to int keeps its low 32 bits, so each millisecond gives a new
     * ID; the ID may be negative, and values repeat after about 49.7 days.
     */
    public int getNotificationId() {
        return (int) System.currentTimeMillis();
    }

    /**
     * Only a display_type of 2, given either as the string "2" or as an Integer, hides the message
     * in the foreground; an absent key or any other value shows it.
     */
    public boolean isShowForeground() {
        boolean result = true;
        Object displayType = _bundle.get(DISPLAY_TYPE_TAG);
        if (displayType instanceof String) {
            if (displayType.equals("2")) {
                result = false;
            }
        } else if (displayType instanceof Integer) {
            if (displayType.equals(2)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * A missing or empty value becomes an empty string, so callers never get null; getContent and
     * getCaptionUrl follow the same rule.
     */
    public String getTitle() {
        String result = _bundle.getString(TITLE_TAG);
        if (TextUtils.isEmpty(result)) {
            result = "";
        }

        return result;
    }

    public String getContent() {
        String result = _bundle.getString(MESSAGE_TAG);
        if (TextUtils.isEmpty(result)) {
            result = "";
        }

        return result;
    }

    public String getCaptionUrl() {
        String result = _bundle.getString(CAPTION_TAG);
        if (TextUtils.isEmpty(result)) {
            result = "";
        }

        return result;
    }

    /**
     * Wraps this package's launch intent with CLEAR_TOP. Request code 0 together with
     * FLAG_UPDATE_CURRENT makes every message share one PendingIntent, which each call updates in
     * place.
     */
    public PendingIntent getAppPendingIntent() {
        Intent pushIntent = this._context.getPackageManager().getLaunchIntentForPackage(this._context.getPackageName());
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestCode = 0;
        return PendingIntent.getActivity(this._context, requestCode, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Falls back to the app icon when no name is stored or when getIdentifier finds no drawable
     * and returns 0; getLargeIconResId follows the same rule.
     */
    public int getSmallIconResId() {
        int iconDrawableId;
        if (TextUtils.isEmpty(_smallIcon)) {
            iconDrawableId = _context.getApplicationInfo().icon;
        } else {
            iconDrawableId = _context.getResources().getIdentifier(
                    _smallIcon, "drawable", _context.getPackageName());
            if (iconDrawableId <= 0) {
                iconDrawableId = _context.getApplicationInfo().icon;
            }
        }

        return iconDrawableId;
    }

    public int getLargeIconResId() {
        int iconDrawableId;
        if (TextUtils.isEmpty(_largeIcon)) {
            iconDrawableId = _context.getApplicationInfo().icon;
        } else {
            iconDrawableId = _context.getResources().getIdentifier(
                    _largeIcon, "drawable", _context.getPackageName());
            if (iconDrawableId <= 0) {
                iconDrawableId = _context.getApplicationInfo().icon;
            }
        }

        return iconDrawableId;
    }

    /**
     * The other getters read _bundle directly, so callers check this method first, as
     * JoypleNotificationHandler.onReceive does.
     */
    public boolean isAvailable() {
        return (this._bundle != null);
    }
}
