package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class UserItemsCallback extends JsonCallback {
    private UserItems items;

    UserItemsCallback(UserItems items) {
        this.items = items;
    }

    @Override
    public final void onResponse(JSONObject json, boolean cachedData, boolean cacheIsStale) {
        items.loadItems(json, cachedData, "items");
        // Upload items are refreshed on every delivery; finishing waits for non-stale data.
        items.refreshUploadItems();
        if (!cachedData || !cacheIsStale) {
            items.initHelper();
        }
    }
}
