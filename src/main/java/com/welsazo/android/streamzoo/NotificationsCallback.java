package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class NotificationsCallback extends JsonCallback {

    private Notifications notifications;

    NotificationsCallback(Notifications activity) {
        this.notifications = activity;
    }

    @Override
    public void onResponse(JSONObject data, boolean success, boolean hasMoreItems) {
        notifications.loadItems(data, "feedItems");
        // Items are loaded either way. Loading ends on failure or once no more pages remain.
        if (!success || !hasMoreItems) {
            notifications.initHelper();
        }
    }
}
