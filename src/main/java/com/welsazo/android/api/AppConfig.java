/*
 * Typed accessors for image width, description length, comment size and paging limits, each
 * reading an integer setting through the inherited getIntOr with a built-in fallback.
 */
package com.welsazo.android.api;

import com.welsazo.android.common.util.PropertiesConfig;

public final class AppConfig extends PropertiesConfig {

    public static int getLargeImageWidth() {
        return getIntOr("maxScaledImageWidth", 720);
    }

    /**
     * Reads the same maxScaledImageWidth key as getLargeImageWidth; only the fallback differs, 600
     * instead of 720.
     */
    public static int getImageWidth() {
        return getIntOr("maxScaledImageWidth", 600);
    }

    public static int getMaxDescriptionLength() {
        return getIntOr("maxDescriptionLength", 100);
    }

    public static int getMaxCommentSize() {
        return getIntOr("maxCommentSize", 1024);
    }

    public static int getFindFollowPageSize() {
        return getIntOr("findFollowPageSize", 1000);
    }
}
