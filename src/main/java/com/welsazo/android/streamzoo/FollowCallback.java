/*
 * After a follow request succeeds, refreshes the grid's follower display and broadcasts the follow
 * action with the tag id and the stream's current followed state.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;

import org.json.JSONObject;

final class FollowCallback extends JsonCallback {
    private StreamDetailGrid grid;

    FollowCallback(StreamDetailGrid grid) {
        this.grid = grid;

    }

    @Override
    public final void onResponse(JSONObject data, boolean fromCache, boolean cacheIsStale) {
        grid.updateFollowers();
        Bundle extras = new Bundle();
        // Each extra key is the package name with "tagId" or "isFollowed" appended directly, with
        // no separator; receivers must build the same keys.
        extras.putString(grid.getPackageName() + "tagId", grid.tagId);
        extras.putBoolean(grid.getPackageName() + "isFollowed", grid.stream.isFollowed());
        grid.broadcastAction("com.welsazo.android.streamzoo.stream.follow", extras);
    }
}
