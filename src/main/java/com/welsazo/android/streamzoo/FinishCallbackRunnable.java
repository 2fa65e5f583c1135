/*
 * Wraps a callback's onFinish in a Runnable so it can be handed to anything that runs Runnables.
 */
package com.welsazo.android.streamzoo;

final class FinishCallbackRunnable implements Runnable {
    private ApiCallback callback;

    FinishCallbackRunnable(ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onFinish();
    }
}
