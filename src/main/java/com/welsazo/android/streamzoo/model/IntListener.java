/*
 * Callback taking one int; onEvent does nothing unless a subclass overrides it.
 */
package com.welsazo.android.streamzoo.model;

public class IntListener {
    public void onEvent(int value) {
    }
}
