/*
 * Draws the crop outline for one shape. The current CropTransform gives the outline's center,
 * width, height and angle. onDraw rotates the canvas around that center and draws a rectangle or
 * oval of that size. For rectangles it can also shade the area between an outer rectangle and the
 * crop and draw rule-of-thirds guides. setOuterRect turns on shading and guides, and setTransform
 * swaps the transform and schedules a redraw.
 */
package com.welsazo.android.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class CropView extends View {
    public enum CropShape
    {
        RECTANGLE,
        CIRCLE,
        ELLIPSE
    }

    private final CropShape shape;
    private final Paint borderPaint;
    private final Paint guidePaint;
    private final Paint shadePaint;

    /**
     * The outer area to shade; it is only read after setOuterRect has turned dimOutside on.
     */
    private RectF cropRect;
    private boolean dimOutside = false;
    private boolean showGuides = false;

    private CropTransform transform;

    public final void setOuterRect(RectF r)
    {
        cropRect = r;
        dimOutside = true;
        showGuides = true;
    }

    public CropView(Context context, CropShape shape) {
        super(context);

        this.shape = shape;

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setColor(0x99FFFFFF);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(1);

        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(0x99000000);

        transform = new CropTransform();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rotating about the crop center lets the rect below be built axis-aligned; the shading
        // and guides are drawn in this rotated frame too.
        canvas.rotate((float)Math.toDegrees(transform.getRotation()),
                transform.getTranslateX(),
                transform.getTranslateY());

        // This local shadows the outer-rect field: the scales act as width and height around the
        // center, so center (100,50) with scales 40x20 gives (80,40)-(120,60).
        RectF cropRect = new RectF(
                -0.5f * transform.getScaleX() + transform.getTranslateX(),
                -0.5f * transform.getScaleY() + transform.getTranslateY(),
                0.5f * transform.getScaleX() + transform.getTranslateX(),
                0.5f * transform.getScaleY() + transform.getTranslateY());

        if (dimOutside)
        {
            // Only rectangles get shading; circle and ellipse draw just their outline.
            switch (shape)
            {
                case RECTANGLE:
                    Path outerRectPath = new Path();
                    // A clockwise outer rect plus a counter-clockwise inner one cancel under the
                    // default winding fill, so only the ring outside the crop is darkened.
                    outerRectPath.addRect(this.cropRect, Path.Direction.CW);
                    outerRectPath.addRect(cropRect, Path.Direction.CCW);
                    canvas.drawPath(outerRectPath, shadePaint);
                    break;
            }
        }

        switch (shape)
        {
            case RECTANGLE:
                canvas.drawRect(cropRect, borderPaint);

                if (showGuides)
                {
                    // The guides split width and height into thirds: a width of 90 puts vertical
                    // lines at left+30 and left+60.
                    float cellW = transform.getScaleX();
                    float cellH = transform.getScaleY();

                    canvas.drawLines(new float[]{
                            cropRect.left + cellW / 3, cropRect.top,
                            cropRect.left + cellW / 3, cropRect.bottom,

                            cropRect.left + 2 * cellW / 3, cropRect.top,
                            cropRect.left + 2 * cellW / 3, cropRect.bottom,

                            cropRect.left, cropRect.top + cellH / 3,
                            cropRect.right, cropRect.top + cellH / 3,

                            cropRect.left, cropRect.top + 2 * cellH / 3,
                            cropRect.right, cropRect.top + 2 * cellH / 3
                    }, guidePaint);
                }
                break;

            case CIRCLE:
            case ELLIPSE:
                // Both shapes draw the oval inscribed in the rect, so a circle appears only when
                // width equals height.
                canvas.drawOval(cropRect, borderPaint);
                break;
        }
    }

    /**
     * Returns the instance the view holds, not a copy.
     */
    public final CropTransform getTransform() {
        return transform;
    }

    public final void setTransform(CropTransform transform)
    {
        // invalidate schedules onDraw with the new transform, and View requires it to be called on
        // the UI thread.
        this.transform = transform;
        this.invalidate();
    }
}
