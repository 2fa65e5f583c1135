/*
 * Splash-screen startup work that runs off the UI thread. It first checks connectivity, then
 * builds a NavigationHelper, pads the elapsed time to about 1500ms, and opens the start screen
 * before closing the splash activity. The result is false when offline or on any exception, and in
 * both cases an error dialog whose button finishes the activity is posted to the UI thread.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.welsazo.android.api.Connectivity;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.Logger;

final class StartupTask extends AsyncTask<Context, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Context... contexts) {
        return startApp(contexts);
    }

    private Boolean startApp(Context... contexts) {

        // The first context must be the splash Activity, since it is used for intents, dialogs and
        // finish().
        Activity activity = (Activity) contexts[0];

        try {
            if (!Connectivity.isOnline(activity)) {
                final Activity a = activity;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Dialogs.createDialogFromResource(a, android.R.drawable.ic_dialog_alert, R.string.error_no_internet_connectivity, new Runnable() {
                            public void run() {
                                a.finish();
                            }
                        }).show();
                    }
                });
                return false;
            }

            /* Wait so that startup takes about 1500ms in total. */
            long start = System.currentTimeMillis();

            new NavigationHelper(activity, true);

            long end = System.currentTimeMillis();

            // Example: if building the helper took 400ms, it sleeps 1100ms. If it took 2000ms,
            // diff is -500 and becomes a fixed 200ms.
            long diff = 1500 - (end - start); // remaining time up to 1500ms

            if (diff < 0) {
                diff = 200;
            }

            // Never sleep longer than 1500ms
            if (diff > 1500) {
                diff = 1500;
            }

            Thread.sleep(diff);

            // The popular wall takes priority. The feeds screen opens only when feed start is set
            // and a user is logged in, and Home is the fallback.
            boolean popularWall = AppState.isPopularWallStart();
            if (popularWall) {
                Intent intent = new Intent(activity, PopularWallGrid.class);
                activity.startActivity(intent);
            } else {
                if (AppState.isFeedStart() && AppState.isLoggedIn()) {
                    Intent intent = new Intent(activity, Feeds.class);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, Home.class);
                    activity.startActivity(intent);
                }
            }
            activity.finish();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            final Activity a = activity;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Dialogs.createDialogFromResource(a, android.R.drawable.ic_dialog_alert, R.string.error_loading_application, new Runnable() {
                        public void run() {
                            a.finish();
                        }
                    }).show();
                }
            });
            return false;
        }
        return true;
    }

}
