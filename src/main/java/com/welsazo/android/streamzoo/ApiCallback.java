package com.welsazo.android.streamzoo;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Answer of an ApiRequest. The request calls onResponse, onError and onFinish; callers override
 * whichever spelling they use, and each default hands on to the next spelling of the same event.
 * Serializable so that an upload's callback can travel to FileUploadService in its Intent.
 */
public interface ApiCallback extends Serializable {

    default void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
        onSuccess(json, fromCache, cacheIsStale);
    }

    default void onSuccess(JSONObject json, boolean fromCache, boolean cacheIsStale) {
        onResult(json, fromCache, cacheIsStale);
    }

    default void onResult(JSONObject json, boolean fromCache, boolean cacheIsStale) {
    }

    default void onError(Throwable t, int statusCode, String message) {
        onFailure(t, statusCode, message);
    }

    default void onFailure(Throwable t, int statusCode, String message) {
        onError(null, t, statusCode, message);
    }

    default void onError(String api, Throwable t, int statusCode, String message) {
        onFailure(api, t, statusCode, message);
    }

    default void onFailure(String api, Throwable t, int statusCode, String message) {
    }

    default void onFinish() {
    }
}
