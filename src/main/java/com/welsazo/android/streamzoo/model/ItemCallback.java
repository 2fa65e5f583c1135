/*
 * Supplies onStart and onFinish callbacks that do nothing unless a subclass overrides them.
 */
package com.welsazo.android.streamzoo.model;

public class ItemCallback {
    public void onStart() {
    }

    public void onFinish() {
    }
}
