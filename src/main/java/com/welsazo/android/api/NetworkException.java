/*
 * Unchecked exception that carries network failures up through callers, with the I/O error as its
 * cause.
 */
package com.welsazo.android.api;

public final class NetworkException extends RuntimeException {
    public NetworkException() { }

    public NetworkException(Throwable throwable) {
        super(throwable);
    }

}
