/*
 * An ImageView that remembers the pixel width and height of the last non-null bitmap given to it,
 * so callers can read the source image size rather than the view size. Passing null leaves the
 * previous size in place, and both values stay 0 until a first bitmap arrives.
 */
package com.welsazo.android.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AFImageView extends ImageView {

    private int imageHeight=0;
    private int imageWidth=0;

    public final int getImageHeight() {
        return imageHeight;
    }

    public final int getImageWidth() {
        return imageWidth;
    }

    public AFImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public AFImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setImageBitmap(Bitmap bm) {
        // Null is passed through to the view unchanged but does not reset the stored size.
        if (bm != null) { imageHeight = bm.getHeight(); imageWidth = bm.getWidth(); }
        super.setImageBitmap(bm);
    }


}
