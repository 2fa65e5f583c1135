package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Callback for the Feeds activity; every response is accepted and discarded here.
 */
final class FeedsCallback extends JsonCallback {

    private Feeds feeds;

    FeedsCallback (Feeds activity) {
        this.feeds = activity;
    }

    @Override
    public void onResponse(JSONObject data, boolean success, boolean hasMoreItems) {
    }
}
