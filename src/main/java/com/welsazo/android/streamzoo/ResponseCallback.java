package com.welsazo.android.streamzoo;

/**
 * An ApiCallback whose answer a screen handles itself; UiThreadCallback wraps one.
 */
public interface ResponseCallback extends ApiCallback {
}
