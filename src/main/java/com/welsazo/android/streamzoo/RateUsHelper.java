package com.welsazo.android.streamzoo;

/**
 * Has no members. The rate-us dialog's handlers are RateUsHelper$1 through $4.
 */
public final class RateUsHelper {
}
