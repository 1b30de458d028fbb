/*
 * Static wrapper over one private SharedPreferences file of the application, so values survive
 * restarts. Each call fetches the file again through the application instance. Writes use apply,
 * which updates memory at once and saves to disk in the background. JSON values are stored as
 * fastjson text.
 */
package com.jallafen.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.app.Application;

/**
 * The app's key-value store (one SharedPreferences file), kept across restarts. JSON values are
 * stored as text and parsed again on each read.
 */
public class StaticPrefs {

    private static final String PREFS_NAME = "StaticPrefs";

    private static SharedPreferences prefs() {
        return Application.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static Long getLong(String key, Long defaultValue) {
        SharedPreferences prefs = prefs();
        // contains is checked first so a missing key yields the caller's default, which may be
        // null; the 0L fallback is never returned.
        return prefs.contains(key) ? Long.valueOf(prefs.getLong(key, 0L)) : defaultValue;
    }

    public static void putLong(String key, Long value) {
        // value must be non-null, because putLong takes a primitive long.
        prefs().edit().putLong(key, value).apply();
    }

    public static Boolean getBool(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, Boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * The stored JSONObject or JSONArray, or null when the key holds nothing.
     */
    public static Object getJson(String key) {
        String json = prefs().getString(key, null);
        // Every read parses anew, so each caller gets its own objects and changing them leaves the
        // stored text as it was.
        return json == null ? null : JSON.parse(json);
    }

    public static void putJson(String key, Object json) {
        prefs().edit().putString(key, JSON.toJSONString(json)).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
