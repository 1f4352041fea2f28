/*
 * Holds one JSONObject of texts that initialize loads, and answers lookups from it for the current
 * SDK language. Both methods synchronize on the singleton, so a lookup never sees a half-replaced
 * object. Before initialize, or after a failed load, texts stays an empty object and every lookup
 * returns the key itself.
 */
package com.galvano.android.database;

import android.content.Context;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.Galvano;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's texts in the current SDK language, read from res/raw/galvano_language.json (one object
 * of keys per language); a language without the text falls back to English, and an unknown key
 * reads as itself.
 */
public class LanguageDataAdapter {
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialization makes that thread-safe.
     */
    private static final class LanguageDataAdapterHolder {
        static final LanguageDataAdapter instance = new LanguageDataAdapter();
    }

    public static LanguageDataAdapter getInstance() {
        return LanguageDataAdapterHolder.instance;
    }

    private JSONObject texts = new JSONObject();

    public synchronized void initialize() {
        Context context = Galvano.getStaticContext();
        // If the resource is absent the id is 0, openRawResource throws, and the catch keeps the
        // previous texts.
        int id = context.getResources().getIdentifier("galvano_language", "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at end of stream, then decodes the whole file at once
            // as UTF-8, so a multi-byte character split across two buffers still reads correctly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            texts = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            JoypleLogger.e(e, "[LanguageDataAdapter] cannot read the texts : %s", e.getMessage());
        }
    }

    public synchronized String getLocalizeString(String key) {
        JSONObject language = texts.optJSONObject(Galvano.getInstance().getJoypleLanguage());
        // has() is checked first so that a key missing in this language falls back to English
        // instead of yielding optString's empty default.
        if (language != null && language.has(key)) {
            return language.optString(key);
        }
        JSONObject fallback = texts.optJSONObject(DEFAULT_LANGUAGE);
        return fallback != null && fallback.has(key) ? fallback.optString(key) : key;
    }
}
