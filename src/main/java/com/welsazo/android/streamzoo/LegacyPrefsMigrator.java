/*
 * Runs in the background to move the legacy per-app SharedPreferences file (package name plus
 * "-app") into the database's appPreferences table. Afterwards it empties both that file and the
 * legacy store passed in. It relies on PreferencesCache.cacheStore already being set and on
 * AppState having a current activity.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Map;

import com.welsazo.android.api.Logger;

final class LegacyPrefsMigrator implements Runnable {
    private SharedPreferences legacyPrefs;

    LegacyPrefsMigrator(SharedPreferences legacyPrefs) {
        this.legacyPrefs = legacyPrefs;
    }

    public void run() {
        SharedPreferences globalSP = AppState.getCurrentActivity().getApplicationContext().getSharedPreferences(AppState.getCurrentActivity().getPackageName() + "-app", Context.MODE_PRIVATE);
        Map<String, ?> allGlobal = globalSP.getAll();
        for (Map.Entry<String, ?> entry : allGlobal.entrySet()) {
            Logger.debug("migrating app cache:" + entry.getKey() + "," + entry.getValue());
            // Every value is stored as text via String.valueOf, so numbers and booleans lose their
            // type. Each row is stamped with the current time.
            PreferencesCache.cacheStore.insertPreference("appPreferences", entry.getKey(), String.valueOf(entry.getValue()), (new Date()).getTime());
        }
        SharedPreferences.Editor prefEditor = legacyPrefs.edit();
        // Both stores are cleared only after the copy loop, using commit, which writes
        // synchronously on this background thread.
        prefEditor.clear();
        prefEditor.commit();
        prefEditor = globalSP.edit();
        prefEditor.clear();
        prefEditor.commit();
    }
}
