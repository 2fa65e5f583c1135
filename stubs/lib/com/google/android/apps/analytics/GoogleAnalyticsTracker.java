// Stand-in for Google Analytics for Android SDK v1 (libGoogleAnalytics.jar, served by no registry here).
// No-op: nothing is sent or recorded.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
    }

    public void trackPageView(String page) {
    }
}
