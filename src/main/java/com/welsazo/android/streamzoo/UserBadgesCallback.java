package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class UserBadgesCallback extends JsonCallback {
    private UserBadges badgesPage;

    UserBadgesCallback(UserBadges activity) {
        this.badgesPage = activity;
    }

    @Override
    public void onResponse(JSONObject data, boolean success, boolean hasMoreItems) {
        // success is passed on so loadItems can tell a failed response from an empty one.
        badgesPage.loadItems(data, success, "badges");
        // Loading ends on failure or on the last page.
        if (!success || !hasMoreItems) {
            badgesPage.initHelper();
        }
    }
}
