package com.welsazo.android.streamzoo;

/**
 * What the newer screens hand to GroupApi to receive an answer: an ApiRequest built around an
 * ApiCallback. GroupApi takes its callback and sends the request through ServerApi.
 */
public interface ActionTarget {

    ApiCallback getCallback();
}
