/*
 * Fills the message list from the reply's messages array, then calls initHelper unless the data is
 * a stale cached copy that a network reply will follow.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class MessagesCallback extends JsonCallback {
    private Messages messages;

    MessagesCallback(Messages messages) {
        super();
        this.messages = messages;
    }

    @Override
    public final void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
        messages.loadItems(json, "messages");

        if (!fromCache || !cacheIsStale) {
            messages.initHelper();
        }
    }
}
