package com.welsazo.android.streamzoo;

/**
 * What a screen hands to GroupApi to receive an answer: an ApiRequest built around an
 * ApiCallback. GroupApi takes its callback and sends the request through ServerApi.
 */
public interface ActionTarget {

    ApiCallback getCallback();
}
