/*
 * Refreshes a stream detail grid from a reply. The tag object replaces grid.stream, then the media
 * count, items and followers are updated in that order. initHelper runs unless the reply is a
 * stale cached copy.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.streamzoo.model.StreamDesc;

import org.json.JSONObject;

final class StreamDetailCallback extends JsonCallback {
    private StreamDetailGrid grid;

    StreamDetailCallback(StreamDetailGrid grid) {
        this.grid = grid;

    }

    @Override
    public final void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
        StreamDesc stream = StreamDesc.fromJson(json.optJSONObject("tag"));
        // When fromJson yields null the previous stream is kept.
        if (stream != null) {
            grid.stream = stream;
        }
        grid.updateMediaCount();
        grid.loadItems(json, fromCache, "items");
        grid.updateFollowers();
        if (!fromCache || !cacheIsStale) {
            grid.initHelper();
        }
    }
}
