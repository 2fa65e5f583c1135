/*
 * Fills the stream list from the reply's tags array, then calls initHelper unless the data is a
 * stale cached copy that a network reply will follow.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class StreamsListCallback extends JsonCallback {
    private StreamsListView view;

    StreamsListCallback(StreamsListView view) {
        this.view = view;
    }

    @Override
    public final void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
        view.loadItems(json, "tags");

        if (!fromCache || !cacheIsStale) {
            view.initHelper();
        }
    }

}
