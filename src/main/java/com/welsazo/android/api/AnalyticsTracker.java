/*
 * Starts up to two analytics sessions the first time it is needed and keeps them in static fields.
 * Every public method except endFlurrySession first calls initAnalytics. initAnalytics does
 * nothing unless the device identifier from DeviceInfo is not blank and the matching AppConfig
 * flag is true. Once a field is set it is never cleared, so later calls reuse it. trackActivity
 * then records the activity's class name as a page view, and the Flurry methods act only once the
 * session marker exists.
 */
package com.welsazo.android.api;

import android.app.Activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.welsazo.android.common.util.DeviceInfo;
import com.welsazo.android.common.util.StringUtil;

public final class AnalyticsTracker {

    /**
     * Assigned only in initAnalytics. It stays null while Google Analytics is disabled or the
     * device identifier is blank.
     */
    private static GoogleAnalyticsTracker analyticsTracker = null;
    /**
     * A plain marker object. When it is non-null, the calls that use flurryKey below are made.
     */
    private static Object flurrySession = null;
    private static String gaKey;
    private static String flurryKey;

    private static void initAnalytics(Activity activity) {
        String androidId = DeviceInfo.getImei(activity);
        if(StringUtil.isNotBlank(androidId)) {
            if(analyticsTracker == null && AppConfig.getBoolean("googleAnalyticsEnabled")) {
                // Falls back to the built-in default key when GoogleAnalyticsKey is absent from
                // the config.
                String key = AppConfig.getStringOr("GoogleAnalyticsKey", "UA-XXXXXXX-X");
                if(analyticsTracker == null) {
                    analyticsTracker = GoogleAnalyticsTracker.getInstance();
                    gaKey = key;
                    analyticsTracker.start(key, activity);
                }
            }
            if(flurrySession == null && AppConfig.getBoolean("flurryAnalyticsEnabled")) {
                String key = AppConfig.getStringOr("FlurryAnalyticsKey", "YOUR_FLURRY_API_KEY");
                if(flurrySession == null) {
                    flurrySession = new Object();
                    flurryKey = key;
                }
            }
        }
    }

    public static void trackActivity(Activity activity) {
        initAnalytics(activity);
        if(analyticsTracker != null) {
            analyticsTracker.trackPageView(activity.getClass().getName());
        }
        if(flurrySession != null) {
            com.b.a.e.a();
        }
    }

    public static void startFlurrySession(Activity activity) {
        initAnalytics(activity);
        if(flurrySession != null) {
            com.b.a.e.b();
            com.b.a.e.a(activity, flurryKey);
        }
    }

    /**
     * Does not call initAnalytics, so ending a session before any start does nothing.
     */
    public static void endFlurrySession(Activity activity) {
        if(flurrySession != null) {
            com.b.a.e.a(activity);
        }
    }

}
