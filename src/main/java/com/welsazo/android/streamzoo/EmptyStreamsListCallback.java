/*
 * Accepts a stream-list reply and discards it, leaving the StreamsListView unchanged.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class EmptyStreamsListCallback extends JsonCallback {
    private StreamsListView view;

    EmptyStreamsListCallback(StreamsListView view) {
        this.view = view;
    }

    @Override
    public final void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {

    }

}
