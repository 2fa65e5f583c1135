/*
 * Loads the items array into UserItems, passing whether it came from cache, and refreshes the
 * upload entries. It then calls initHelper unless the data is a stale cached copy.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class UserItemsCallback extends JsonCallback {
    private UserItems items;

    UserItemsCallback(UserItems items) {
        this.items = items;
    }

    @Override
    public final void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
        items.loadItems(json, fromCache, "items");
        items.refreshUploadItems();
        if (!fromCache || !cacheIsStale) {
            items.initHelper();
        }
    }
}
