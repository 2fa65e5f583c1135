package com.welsazo.android.streamzoo;

/**
 * Base of the screens' JSON callbacks: every event has a do-nothing default to override.
 */
public abstract class JsonCallback implements ResponseCallback {
}
