package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class PopularWallCallback extends JsonCallback {

    private PopularWallGrid grid;

    PopularWallCallback(PopularWallGrid activity) {
        this.grid = activity;
    }

    @Override
    public void onResponse(JSONObject data, boolean fromCache, boolean cacheIsStale) {
        // Items sit under "items". Loading ends unless this is a stale cached copy.
        grid.loadItems(data, fromCache, "items");
        if (!fromCache || !cacheIsStale) {
            grid.initHelper();
        }
    }
}
