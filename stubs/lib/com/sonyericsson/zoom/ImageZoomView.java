// Stand-in for the Sony Ericsson zoom tutorial library (com.sonyericsson.zoom), which the code calls partly
// under obfuscated names; no registry here serves it. A small real pan and zoom of one image.
// ImageZoomView: an ImageView that draws its image fitted, then zoomed and panned by its ZoomState.
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends ImageView implements Observer {
    private final AspectQuotient aspectQuotient = new AspectQuotient();
    private ZoomState state;

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view's aspect quotient, for the zoom control. */
    public AspectQuotient a() {
        return aspectQuotient;
    }

    /** Sets the zoom state this view follows. */
    public void a(ZoomState state) {
        if (this.state != null) {
            this.state.deleteObserver(this);
        }
        this.state = state;
        if (state != null) {
            state.addObserver(this);
        }
        invalidate();
    }

    /** Sets the image (null clears it). */
    public void a(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    @Override
    public void update(Observable observable, Object data) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        int iw = d == null ? 0 : d.getIntrinsicWidth();
        int ih = d == null ? 0 : d.getIntrinsicHeight();
        int vw = getWidth();
        int vh = getHeight();
        if (state == null || iw <= 0 || ih <= 0 || vw <= 0 || vh <= 0) {
            super.onDraw(canvas);
            return;
        }
        aspectQuotient.update(vw, vh, iw, ih);
        float scale = Math.min((float) vw / iw, (float) vh / ih) * state.getZoom();
        canvas.save();
        canvas.translate(vw / 2f, vh / 2f);
        canvas.scale(scale, scale);
        canvas.translate(-state.getPanX() * iw, -state.getPanY() * ih);
        d.setBounds(0, 0, iw, ih);
        d.draw(canvas);
        canvas.restore();
    }
}
