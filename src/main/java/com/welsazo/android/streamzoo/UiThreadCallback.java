/*
 * Wraps an ApiCallback so its response, error and finish notifications each run on the current
 * activity's UI thread. Each notification is packed into its own runnable together with the
 * wrapped callback and handed to AppState.getCurrentActivity().runOnUiThread, which requires a
 * current activity whenever a notification arrives.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONObject;

final class UiThreadCallback implements ResponseCallback {

    private ApiCallback callback;

    UiThreadCallback(ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject data, boolean fromCache, boolean cacheIsStale) {
        SuccessNotifier notifier = new SuccessNotifier(data, fromCache, cacheIsStale, callback);
        AppState.getCurrentActivity().runOnUiThread(notifier);
    }

    @Override
    public final void onError(Throwable t, int errorCode, String errorDetails) {
        ErrorDialogRunnable notifier = new ErrorDialogRunnable(t, errorCode, errorDetails, callback);
        AppState.getCurrentActivity().runOnUiThread(notifier);
    }

    @Override
    public final void onFinish() {
        FinishCallbackRunnable notifier = new FinishCallbackRunnable(callback);
        AppState.getCurrentActivity().runOnUiThread(notifier);
    }
}
