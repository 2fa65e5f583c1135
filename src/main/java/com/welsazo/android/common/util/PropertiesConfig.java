/*
 * Serves configuration values from two sources: a JSON object pushed in through setRemoteConfig,
 * and Properties that load reads once from two bundled asset files. getStringOr looks a key up in
 * the remote object first, then in the properties, and returns the trimmed value, or the caller's
 * default when the value is blank. The typed getters go through getString and fall back to their
 * default, zero or false when the value is missing or does not parse. Bundled values are visible
 * only after load has run.
 */
package com.welsazo.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

public class PropertiesConfig {
    private static Properties properties = null;
    private static JSONObject remoteConfig = null;

    public static void setRemoteConfig(JSONObject remote)
    {
        // A null argument leaves the previous remote config in place, so it cannot be cleared
        // through this method.
        if (remote != null) {
            remoteConfig = remote;
        }
    }

    public static void load(Context activity){
        // Runs only once: later calls return at once, even if the first call found no files.
        if (properties == null) {
            properties = new Properties();

            InputStream inputStreamPropertiesDevelopment = null;
            InputStream inputStreamPropertiesEnvironment = null;
            AssetManager assetManager = activity.getResources().getAssets();

            try {
                inputStreamPropertiesDevelopment = assetManager.open("streamzoo.properties");
                properties.load(inputStreamPropertiesDevelopment);

                // Keys in this second file override the same keys from the first; if the first
                // file fails to open, the exception skips this load too.
                inputStreamPropertiesEnvironment = assetManager.open("streamzoo_env.properties");
                properties.load(inputStreamPropertiesEnvironment);
            }
            catch (Exception e)
            {
                // There are no properties defined
            }
            finally {
                FileUtils.closeQuietly(inputStreamPropertiesDevelopment);
                FileUtils.closeQuietly(inputStreamPropertiesEnvironment);
            }
        }
    }

    public static String getStringOr(String value, String defaultValue) {
        String result = null;

        /*
         * Remote values take precedence over the bundled properties
         */
        if (remoteConfig != null) {
            // The null fallback makes a missing key return null, so the bundled properties are
            // consulted next.
            result = remoteConfig.optString(value, null);
        }
        if (result == null) {
            if (properties != null) {
                result = properties.getProperty(value);
            }
        }

        // Blank values give way to the default, which is returned untrimmed; a found value such as
        // " 42 " becomes "42".
        if (StringUtil.isBlank(result)) {
            result = defaultValue;
        }
        else {
            result = result.trim();
        }

        return result;
    }

    public static String getString(String value) {

        String result = getStringOr(value, null);
        if (result != null) {
            result = result.trim();
        }

        return result;
    }

    public static int getInt(String value) {
        return getIntOr(value, 0);
    }

    /**
     * The Integer constructor throws NumberFormatException for text like "12a", which is caught so
     * the default comes back.
     */
    public static Integer getIntOr(String value, int defaultValue) {
        Integer result = defaultValue;

        try {
            String sIntValue = getString(value);
            if (StringUtil.isNotBlank(sIntValue))
               result = new Integer(sIntValue);
        } catch (Exception e) {

        }

        return result;
    }

    public static double getDouble(String value) {
        return parseDouble(value);
    }

    public static long getLong(String value) {
        return getLongOr(value, 0);
    }

    /**
     * Works like getIntOr but with long range, so "3000000000" parses here even though it exceeds
     * int.
     */
    public static long getLongOr(String value, long defaultValue) {
        long result = defaultValue;

        try {
            String sValue = getString(value);
            if (StringUtil.isNotBlank(sValue))
                result = new Long(sValue);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * A missing key or unparsable text leaves the result at 0.
     */
    private static double parseDouble(String value) {

        double result = 0;

        try {
            String sValue = getString(value);
            if (StringUtil.isNotBlank(sValue))
                result = new Double(sValue);
        } catch (Exception e) {

        }

        return result;
    }

    public static boolean getBoolean(String value) {
        return parseBoolean(value);
    }

    /**
     * new Boolean is true only for "true" in any letter case, so "yes" or "1" give false.
     */
    public static boolean parseBoolean(String value) {

        boolean result = false;

        try {
            String sValue = getString(value);
            if (StringUtil.isNotBlank(sValue))
                result = new Boolean (sValue);
        } catch (Exception e) {

        }

        return result;
    }
}
