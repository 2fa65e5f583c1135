package com.welsazo.android.streamzoo;

import android.content.Context;

import com.welsazo.android.common.util.PropertiesConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small stored settings on top of PreferencesCache: plain values, string lists (search and login
 * suggestions) and cached JSON answers. global true keeps a value app-wide, false per user.
 */
public final class AppSetup {

    private AppSetup() {
    }

    /** Loads the app's settings at application start, so that they are there before any screen. */
    public static void init(Context context) {
        PropertiesConfig.load(context);
    }

    public static void put(String key, String value) {
        PreferencesCache.storePreference(key, value, false);
    }

    public static String get(String key) {
        return PreferencesCache.lookupPreference(key, false);
    }

    /**
     * The stored list, newest first; null when nothing was stored.
     */
    public static String[] getStringList(String key, boolean global) {
        JSONArray array = readArray(key, global);
        if (array == null || array.length() == 0) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    /**
     * Puts value first in the list and keeps at most limit entries. Unless allowDuplicates is set,
     * an equal older entry is dropped. Blank values are not stored.
     */
    public static void addToStringList(String key, String value, boolean global, boolean allowDuplicates, int limit) {
        if (value == null || value.trim().length() == 0) {
            return;
        }
        JSONArray old = readArray(key, global);
        JSONArray list = new JSONArray();
        list.put(value);
        for (int i = 0; old != null && i < old.length() && list.length() < limit; i++) {
            String entry = old.optString(i);
            if (allowDuplicates || !value.equals(entry)) {
                list.put(entry);
            }
        }
        PreferencesCache.storePreference(key, list.toString(), global);
    }

    public static JSONObject loadCachedJson(String key, boolean global) {
        String text = PreferencesCache.lookupPreference(key, global);
        try {
            return text == null || text.length() == 0 ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveCachedJson(String key, JSONObject value, boolean global) {
        if (value != null) {
            PreferencesCache.storePreference(key, value.toString(), global);
        }
    }

    private static JSONArray readArray(String key, boolean global) {
        String text = PreferencesCache.lookupPreference(key, global);
        try {
            return text == null || text.length() == 0 ? null : new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }
}
