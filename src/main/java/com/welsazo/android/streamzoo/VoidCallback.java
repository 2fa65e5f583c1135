package com.welsazo.android.streamzoo;

/**
 * Run by ApiRequest after a successful call, as its Refreshable: refresh() runs onSuccess() and
 * execute(), whichever the caller overrides.
 */
public abstract class VoidCallback implements Refreshable {

    public void onSuccess() {
    }

    public void execute() {
    }

    @Override
    public void refresh() {
        onSuccess();
        execute();
    }
}
