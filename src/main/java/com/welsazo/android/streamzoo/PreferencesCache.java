package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Map;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.AppDatabase;
import com.welsazo.android.api.Logger;
import com.welsazo.android.api.RecordEntry;
import com.welsazo.android.common.util.StringUtil;

import org.json.JSONObject;

/**
 * Keeps user and application preferences in memory and saves them to a local database. User preferences older
 * than {@code expiryThreshold} are removed by {@link #flushUserCache()}.
 */
public final class PreferencesCache {

    /**
     * Set by flushUserCache before it starts the flush thread and cleared once the delete has run;
     * flushUserCache starts no new thread while this is true.
     */
    private static volatile boolean saving = false;

    /**
     * Maximum age in milliseconds before isPreferenceStale reports a user entry as stale; read
     * from AppConfig once, at class load.
     */
    private static Long cacheTimeout = AppConfig.getLong("cacheTimeoutInterval");
    /**
     * Fixed at class load and never refreshed: load time minus 14 × 86400000 ms = 1209600000 ms,
     * which still fits in an int before widening to long.
     */
    private static Long expiryThreshold = (new Date().getTime()) - (86400000 * 14); // two weeks ago
    /**
     * Both maps stay null until initCache has loaded them; every read and write below dereferences
     * them.
     */
    private static Map<String, RecordEntry> userCache = null;
    private static Map<String, RecordEntry> appCache = null;

    static AppDatabase cacheStore = null;

    /**
     * Opens the store and loads both caches into memory. Errors are logged, not thrown. If the
     * store never opens, cacheStore stays null and the next call tries again.
     */
    public static void initCache() {
        if (cacheStore == null) {
            try {
                cacheStore = AppDatabase.getInstance(AppState.getCurrentActivity());
                userCache = cacheStore.queryPreferences("userPreferences");
                appCache = cacheStore.queryPreferences("appPreferences");

                // No values in the app cache: migrate values from the legacy shared preferences.
                if (appCache.isEmpty()) {
                    // The legacy file is named after the package itself.
                    SharedPreferences sp = AppState.getCurrentActivity().getApplicationContext().getSharedPreferences(AppState.getCurrentActivity().getPackageName(), Context.MODE_PRIVATE);
                    Map<String, ?> all = sp.getAll();

                    // Only these three keys are copied into user preferences. They go to the store
                    // only, so userCache does not hold them until the caches are next loaded.
                    String[] keys = {"pushDeviceToken", "fbAccessToken", "twAccessToken"};

                    for (int i = 0; i < keys.length; i++) {
                        // A non-String value here throws ClassCastException, which the outer catch
                        // logs, ending the migration.
                        String s = (String) all.get(keys[i]);
                        if (StringUtil.isNotBlank(s)) {
                            Logger.debug("migrating user cache:" + keys[i]);
                            cacheStore.insertPreference("userPreferences", keys[i], s, (new Date()).getTime());
                        }
                    }

                    // Migrate the legacy app preferences and clear both legacy stores in the background:
                    new Thread(new LegacyPrefsMigrator(sp)).start();
                }
            } catch (Exception e) {
                if (userCache == null || appCache == null) {
                    cacheStore = null;
                }
                Logger.logError(e.toString());
            }
        }
    }

    public static String getPreference(String key) {
           return lookupPreference(key, false);
    }

    /**
     * global true reads app preferences, false reads user preferences. A null key or a missing
     * entry gives null.
     */
    public static String lookupPreference(String key, boolean global) {
        if (key == null) {
            return null;
        } else {
            RecordEntry entry = (global) ? appCache.get(key) : userCache.get(key);
            return (entry != null) ? entry.getLabel() : null;
        }
    }

    /**
     * Reads app preferences, not user preferences. A missing or non-numeric value gives 0.
     */
    public static Long getLongPreference(String key) {

        boolean global = true;

        String sval = lookupPreference(key, global);

        if (sval != null) {
            try {
                return Long.valueOf(sval);
            } catch (Exception e) {
                // ignore
            }
        }
        return 0L;
    }

    public static JSONObject getJsonPreference(String key) {
        return parseJsonPreference(key);
    }

    /**
     * Reads user preferences. A missing value, an empty string or invalid JSON all give null.
     */
    private static JSONObject parseJsonPreference(String key) {
        String json = lookupPreference(key, false);
        if (json != null) {
            try {
                if (json.length() > 0) {
                    return new JSONObject(json);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    public static boolean setPreference(String key, String value) {
        return storePreference(key, value, false);
    }

    /**
     * Updates memory first, then writes to the store on the calling thread. A null key or value
     * stores nothing and returns false. The timestamp is what isPreferenceStale measures.
     */
    public static boolean storePreference(String key, String value, boolean global) {
        boolean saved;

        if (key != null && value != null) {
            Long timestamp = (new Date()).getTime();
            RecordEntry entry = new RecordEntry(key, value, timestamp);

            if (global) {
                appCache.put(key, entry);
                cacheStore.insertPreference("appPreferences", key, value, timestamp);
            } else {
                userCache.put(key, entry);
                cacheStore.insertPreference("userPreferences", key, value, timestamp);
            }
            saved = true;
        } else {
            saved = false;
        }
        return saved;
    }

    /**
     * A null value is stored as the text "null", which getLongPreference then reads back as 0.
     */
    public static void setAppPreference(String key, Long value) {
        savePreferenceAsync(key, String.valueOf(value), true);
    }

    public static void setPreferenceAsync(String key, String value) {
        savePreferenceAsync(key, value, false);
    }

    /**
     * Returns before the write happens, so a read right after may not see the new value.
     */
    public static void savePreferenceAsync(final String key, final String value, final boolean global) {
        (new Thread(new Runnable() {
            public void run() {
                storePreference(key, value, global);
            }
        })).start();
    }

    public static boolean removeUserPreference(String key) {
        return removeUserPreferenceLocal(key);
    }

    /**
     * Returns true for any non-null key, whether or not it was stored.
     */
    public static boolean removeUserPreferenceLocal(String key) {
        boolean success = false;
        if (key == null) {
            success = false;
        } else {
            userCache.remove(key);
            cacheStore.deletePreference("userPreferences", key);
            success = true;
        }
        return success;
    }

    public static boolean clearUserPreferences() {
        return clearUserPreferencesNow();
    }

    public static boolean clearUserPreferencesNow() {
        userCache.clear();
        cacheStore.clearTable("userPreferences");
        return true;
    }

    public static void setJsonPreference(String key, JSONObject value) {
        // Null and empty JSON objects are not saved. Others go to user preferences asynchronously.
        if (key != null && value != null && value.length() != 0) {
            String sval = value.toString();
            savePreferenceAsync(key, sval, false);
        }
    }

    /**
     * Checks if the current stored value is stale for {@code key} by looking at the timestamp for the given key. The
     * timestamp is checked against the configured cache timeout interval.
     * <p/>
     * <p>
     * A null key or a key without a stored user value counts as stale.
     *
     * @param key The key to check freshness of.
     * @return Whether or not the value for {@code key} is stale.
     */
    public static boolean isPreferenceStale(String key) {
        boolean isStale;
        if (key == null) {
            isStale = true;
        } else {
            RecordEntry entry = userCache.get(key);
            if (entry == null) {
                isStale = true;
            } else {
                long now = new Date().getTime();
                long age = now - entry.getTimestamp();
                // Strictly greater: with a 60000 ms timeout, an entry exactly 60000 ms old is
                // still fresh.
                isStale = age > cacheTimeout;
            }
        }
        return isStale;
    }

    /**
     * Deletes only from the store; entries already in userCache stay in memory. The threshold is
     * the one fixed at class load.
     */
    public static synchronized void flushUserCache() {

        if (!saving) {
            saving = true;
            (new Thread(new Runnable() {
                public void run() {
                    cacheStore.deleteOlderThan("userPreferences", expiryThreshold);
                    saving = false;
                }
            })).start();
        }
    }
}
