/*
 * Carries one response, its two cache flags and its callback, so that a posted Runnable can call
 * onResponse with them later on whatever thread runs it; no field changes after construction.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Hands a response to its callback when posted to the UI thread.
 */
final class SuccessNotifier implements Runnable {
    private final JSONObject data;
    private final boolean fromCache;
    private final boolean cacheIsStale;
    private final ApiCallback callback;

    SuccessNotifier(JSONObject data, boolean fromCache, boolean cacheIsStale, ApiCallback callback) {
        this.data = data;
        this.fromCache = fromCache;
        this.cacheIsStale = cacheIsStale;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onResponse(data, fromCache, cacheIsStale);
    }
}
