/*
 * Connects multitouch gestures to a CropView's transform. The touch controller reads the current
 * center, size and angle through getPosition. It then passes gesture results to setPosition, which
 * clamps size and center and writes a new CropTransform to the view. When the pointer lifts, the
 * callback is refreshed and given the final transform. setPosition depends on the height-to-width
 * ratio that getPosition records.
 */
package com.welsazo.android.crop;

import android.graphics.RectF;

import ext.touch.multitouch.controller.TouchController;

public final class CropHandler implements TouchController.TouchTarget
{
    private boolean keepAspect = true;
    private boolean keepRotation = true;
    private boolean bounded = false;
    private RectF bounds;
    private CropView cropView;
    private float aspectRatio;
    private float minSize;
    private float maxSize;
    private CropCallback shape;

    @Override
    public final Object getDraggableObject()
    {
        // Dragging is offered only while the callback reports the aspect as locked; null means
        // there is nothing to move.
        return shape.isAspectLocked() ? cropView : null;
    }

    @Override
    public final void onPointerUpdate(TouchController.PointerState result)
    {
        // Only pointer release triggers the refresh and the transform report, not each move.
        if (!result.isDown())
        {
            shape.refresh();
            shape.onTransformChanged(cropView.getTransform());
        }
    }

    @Override
    public final void getPosition(Object object, TouchController.TouchPosition position)
    {
        CropTransform transform = ((CropView) object).getTransform();
        // Recorded when the gesture starts: a 200x100 crop gives 0.5, so with keepAspect a width
        // of 300 yields a height of 150.
        aspectRatio = transform.getScaleY() / transform.getScaleX();

        // scaleX is passed as both the uniform scale and the x scale, so a uniform pinch starts
        // from the crop's width.
        position.set(
                transform.getTranslateX(), transform.getTranslateY(),
                transform.getScaleX(), transform.getScaleX(), transform.getScaleY(),
                transform.getRotation());
    }

    @Override
    public final boolean setPosition (Object object, TouchController.TouchPosition position)
    {
        CropView view = ((CropView) object);

        float w = keepAspect ? position.getScale() : position.getScaleX();
        float h = position.getScaleY();

        // When bounded, the width is capped only by the bounds width; when unbounded, it is
        // clamped between minSize and maxSize.
        w = bounded ? Math.min(w, bounds.width()) : Math.min(Math.max(w, minSize), maxSize);
        // With keepAspect the height follows the width before its own clamp, so a bounded height
        // cap can still change the final ratio.
        h = keepAspect ? w * aspectRatio : h;
        h = bounded ? Math.min(h, bounds.height()) : Math.min(Math.max(h, minSize), maxSize);

        float x = position.getX();
        float y = position.getY();
        // Bounded keeps the whole rect inside: for bounds 0..400 and w=100, x stays in 50..350.
        // Unbounded lets the center reach half a width past each edge, so x stays in -50..450.
        x = bounded ? Math.min(Math.max(x, bounds.left + 0.5f * w), bounds.right - 0.5f * w) : Math.min(Math.max(x, bounds.left - 0.5f * w), bounds.right + 0.5f * w);
        y = bounded ? Math.min(Math.max(y, bounds.top + 0.5f * h), bounds.bottom - 0.5f * h) : Math.min(Math.max(y, bounds.top - 0.5f * h), bounds.bottom + 0.5f * h);

        float angle = position.getAngle();

        // Rotation is dropped to 0 unless keepRotation is set.
        angle = keepRotation ? angle : 0;

        view.setTransform(new CropTransform(x, y, w, h, angle));
        return true;
    }

    public CropHandler (RectF bounds, CropView view, CropCallback callback)
    {
        setup(bounds, view, callback);
    }

    public CropHandler (RectF bounds, CropView view, CropCallback callback, boolean keepAspect)
    {
        this.keepAspect = keepAspect;
        // This constructor always disables rotation and confines the crop to the bounds; the other
        // one keeps the field defaults of kept aspect, free rotation and no bounds.
        this.keepRotation = false;
        this.bounded = true;

        setup(bounds, view, callback);
    }

    private void setup(RectF b, CropView view, CropCallback cb)
    {
        bounds = b;
        cropView = view;
        shape = cb;

        float minDim = Math.min(bounds.width(), bounds.height());

        // Limits come from the smaller side: 400x300 bounds give a minimum of 60 and a maximum of
        // 3000.
        minSize = 0.2f * minDim;
        maxSize = 10 * minDim;
    }
}
