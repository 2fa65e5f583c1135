package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Hands a response to its callback when posted to the UI thread.
 */
final class SuccessNotifier implements Runnable {
    private final JSONObject data;
    private final boolean success;
    private final boolean hasMoreItems;
    private final ApiCallback callback;

    SuccessNotifier(JSONObject data, boolean success, boolean hasMoreItems, ApiCallback callback) {
        this.data = data;
        this.success = success;
        this.hasMoreItems = hasMoreItems;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onResponse(data, success, hasMoreItems);
    }
}
