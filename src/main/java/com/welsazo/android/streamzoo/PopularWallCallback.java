package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class PopularWallCallback extends JsonCallback {

    private PopularWallGrid grid;

    PopularWallCallback(PopularWallGrid activity) {
        this.grid = activity;
    }

    @Override
    public void onResponse(JSONObject data, boolean success, boolean hasMoreItems) {
        // Items sit under "items". Loading ends on failure or on the last page.
        grid.loadItems(data, success, "items");
        if (!success || !hasMoreItems) {
            grid.initHelper();
        }
    }
}
