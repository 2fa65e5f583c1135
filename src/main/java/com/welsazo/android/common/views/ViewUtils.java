package com.welsazo.android.common.views;

import android.view.View;

/**
 * Helpers for views that play video.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Keeps the screen on while the given video view is attached to a window.
     */
    public static void configureView(View view) {
        if (view != null) {
            view.setKeepScreenOn(true);
        }
    }
}
