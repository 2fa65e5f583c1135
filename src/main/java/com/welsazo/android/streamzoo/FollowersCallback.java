/*
 * Fills the followers list from the reply's users array, then calls initHelper unless the data is
 * a stale cached copy that a network reply will follow.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class FollowersCallback extends JsonCallback {
    private UserListView followers;

    FollowersCallback(UserListView followers) {
        this.followers = followers;

    }

    @Override
    public final void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
        followers.loadItems(json, "users");

        if (!fromCache || !cacheIsStale) {
            followers.initHelper();
        }
    }
}
