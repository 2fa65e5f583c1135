/*
 * Turns the reply into a UserDesc and stores it on the UserStreams activity's user field. It does
 * not look at the cache flags.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

final class UserStreamsCallback extends JsonCallback {

    private UserStreams streams;

    UserStreamsCallback(UserStreams activity) {
        this.streams = activity;
    }

    @Override
    public void onResponse(JSONObject data, boolean fromCache, boolean cacheIsStale) {
        streams.user = UserDesc.fromJson(data);
    }
}
