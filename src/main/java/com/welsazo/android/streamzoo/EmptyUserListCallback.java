/*
 * Accepts a user-list reply and discards it, leaving the UserListView unchanged.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class EmptyUserListCallback extends JsonCallback {
    private UserListView view;

    EmptyUserListCallback(UserListView view) {
        this.view = view;
    }

    @Override
    public final void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {

    }

}
