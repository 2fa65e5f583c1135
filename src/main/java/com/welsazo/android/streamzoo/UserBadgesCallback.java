package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class UserBadgesCallback extends JsonCallback {
    private UserBadges badgesPage;

    UserBadgesCallback(UserBadges activity) {
        this.badgesPage = activity;
    }

    @Override
    public void onResponse(JSONObject data, boolean fromCache, boolean cacheIsStale) {
        // fromCache is passed on to loadItems.
        badgesPage.loadItems(data, fromCache, "badges");
        // Loading ends unless this is a stale cached copy.
        if (!fromCache || !cacheIsStale) {
            badgesPage.initHelper();
        }
    }
}
