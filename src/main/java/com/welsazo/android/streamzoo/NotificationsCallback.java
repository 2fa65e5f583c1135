package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class NotificationsCallback extends JsonCallback {

    private Notifications notifications;

    NotificationsCallback(Notifications activity) {
        this.notifications = activity;
    }

    @Override
    public void onResponse(JSONObject data, boolean fromCache, boolean cacheIsStale) {
        notifications.loadItems(data, "feedItems");
        // Items are loaded either way. Loading ends unless this is a stale cached copy.
        if (!fromCache || !cacheIsStale) {
            notifications.initHelper();
        }
    }
}
