/*
 * Recycles a non-null bitmap and always returns null, so callers can clear their reference in one
 * assignment.
 */
package com.welsazo.android.common.util;

import android.graphics.Bitmap;

public final class BitmapUtils
{

    public static final Bitmap recycleBitmap(Bitmap source)
    {
        if (source != null)
            source.recycle();
        return null;
    }
}
