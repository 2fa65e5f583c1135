package com.welsazo.android.streamzoo;

/**
 * Memory clean-up when a screen is destroyed: asks the runtime to reclaim the bitmaps and views it
 * left behind.
 */
final class Cleaner {

    static void clean() {
        Runtime.getRuntime().gc();
    }
}
