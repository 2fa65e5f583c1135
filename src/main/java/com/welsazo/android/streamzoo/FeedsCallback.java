package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Callback for the Feeds activity; the rows sit under "feedItems".
 */
final class FeedsCallback extends JsonCallback {

    private Feeds feeds;

    FeedsCallback (Feeds activity) {
        this.feeds = activity;
    }

    @Override
    public void onResponse(JSONObject data, boolean fromCache, boolean cacheIsStale) {
        feeds.loadItems(data, "feedItems");
        if (!fromCache || !cacheIsStale) {
            feeds.initHelper();
        }
    }
}
