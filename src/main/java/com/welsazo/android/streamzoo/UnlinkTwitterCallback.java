/*
 * Ends the Twitter unlink request from the settings screen. On success it dismisses the progress
 * indicator, marks Twitter as unlinked in AppState, shows a toast and calls setAutoLoad with
 * showOptionsMenu. On error it only dismisses the progress indicator.
 */
package com.welsazo.android.streamzoo;

import android.widget.Toast;

import org.json.JSONObject;

final class UnlinkTwitterCallback extends JsonCallback {
    private Settings settings;

    UnlinkTwitterCallback(Settings settings) {
        this.settings = settings;

    }

    @Override
    public final void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
        NavigationHelper.dismissProgress();
        AppState.getInstance().setTwitterLinked(false);
        Toast.makeText(settings, settings.getString(R.string.unlink_twitter_successful), Toast.LENGTH_LONG).show();
        settings.setAutoLoad(settings.showOptionsMenu);
    }

    @Override
    public final void onError(Throwable err, int statusCode, String message) {
        NavigationHelper.dismissProgress();
    }
}
