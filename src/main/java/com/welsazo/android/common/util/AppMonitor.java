/*
 * Registers one lifecycle listener on the application, so that whichever activity resumes becomes
 * AppState's current activity. Each call to start adds another listener.
 */
package com.welsazo.android.common.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.welsazo.android.streamzoo.AppState;

/**
 * Follows the application's activities so that AppState always names the one in front, whatever
 * base class it has.
 */
public final class AppMonitor {

    public static void start(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                // Only resume is tracked, so a paused or destroyed activity stays recorded until
                // another one resumes.
                AppState.setActivity(activity);
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
