package com.welsazo.android.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes in pixels, for laying out tiles and bounding images.
 */
public final class ScreenUtils {

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /** An image shown in a list row may take the whole screen width... */
    public static int getMaxImageWidth(Context context) {
        return getScreenWidth(context);
    }

    /** ...and at most the screen height. */
    public static int getMaxImageHeight(Context context) {
        return getScreenHeight(context);
    }
}
