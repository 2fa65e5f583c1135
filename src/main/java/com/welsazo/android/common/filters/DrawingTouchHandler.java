/*
 * Bridges TouchController gestures to a DrawingView. getPosition seeds the controller from the
 * view's current transform and records its aspect ratio. setPosition clamps each proposed size and
 * centre and writes them back as a new CropTransform. onPointerUpdate reports the final transform
 * through the callback once the pointer lifts. getPosition has to run before setPosition so that
 * aspectRatio is set.
 */
package com.welsazo.android.common.filters;

import android.graphics.RectF;

import com.welsazo.android.crop.CropCallback;
import com.welsazo.android.crop.CropTransform;

import ext.touch.multitouch.controller.TouchController;

/**
 * Turns touch gestures on a DrawingView into a new frame transform, as CropHandler does for
 * CropView: the frame moves, scales (keeping its aspect when asked), turns when rotation is on, and
 * stays inside the bounds when bounded (else between a fifth and ten times the bounds' shorter side).
 */
public final class DrawingTouchHandler implements TouchController.TouchTarget {
    private final RectF bounds;
    private final DrawingView drawingView;
    private final CropCallback callback;
    private final boolean keepAspect;
    private final boolean rotate;
    private final boolean bounded;
    private final float minSize;
    private final float maxSize;
    private float aspectRatio;

    public DrawingTouchHandler(RectF bounds, DrawingView drawingView, CropCallback callback,
                               boolean keepAspect, boolean rotate, boolean bounded) {
        this.bounds = bounds;
        this.drawingView = drawingView;
        this.callback = callback;
        this.keepAspect = keepAspect;
        this.rotate = rotate;
        this.bounded = bounded;
        // Limits for unbounded frames come from the shorter side: for bounds of 500 by 300, sizes
        // stay between 60 and 3000.
        float minDim = Math.min(bounds.width(), bounds.height());
        minSize = 0.2f * minDim;
        maxSize = 10 * minDim;
    }

    @Override
    public Object getDraggableObject() {
        // When the aspect is not locked, the controller is offered no object, so no gesture
        // reaches setPosition.
        return callback.isAspectLocked() ? drawingView : null;
    }

    @Override
    public void onPointerUpdate(TouchController.PointerState state) {
        if (!state.isDown()) {
            // Runs only on release, so the callback sees each gesture's final transform rather
            // than every move.
            callback.refresh();
            callback.onTransformChanged(drawingView.getTransformation());
        }
    }

    @Override
    public void getPosition(Object object, TouchController.TouchPosition position) {
        CropTransform t = ((DrawingView) object).getTransformation();
        // Height over width, captured at gesture start so that keepAspect can rebuild the height
        // from the width.
        aspectRatio = t.getScaleY() / t.getScaleX();
        position.set(t.getTranslateX(), t.getTranslateY(), t.getScaleX(), t.getScaleX(), t.getScaleY(), t.getRotation());
    }

    @Override
    public boolean setPosition(Object object, TouchController.TouchPosition position) {
        float w = keepAspect ? position.getScale() : position.getScaleX();
        float h = position.getScaleY();
        w = bounded ? Math.min(w, bounds.width()) : Math.min(Math.max(w, minSize), maxSize);
        h = keepAspect ? w * aspectRatio : h;
        // A bounded height that overflows is cut to the bounds, and with keepAspect the width
        // follows. For example, aspect 2 and bounds 400 by 300: width 400 gives height 800, which
        // is cut to 300, so the width becomes 150.
        if (bounded && h > bounds.height()) {
            h = bounds.height();
            if (keepAspect) {
                w = h / aspectRatio;
            }
        } else if (!bounded) {
            h = Math.min(Math.max(h, minSize), maxSize);
        }

        float x = position.getX();
        float y = position.getY();
        // Bounded centres keep the whole frame inside the bounds; unbounded centres may go up to
        // half the frame's size past each edge.
        if (bounded) {
            x = Math.min(Math.max(x, bounds.left + 0.5f * w), bounds.right - 0.5f * w);
            y = Math.min(Math.max(y, bounds.top + 0.5f * h), bounds.bottom - 0.5f * h);
        } else {
            x = Math.min(Math.max(x, bounds.left - 0.5f * w), bounds.right + 0.5f * w);
            y = Math.min(Math.max(y, bounds.top - 0.5f * h), bounds.bottom + 0.5f * h);
        }

        ((DrawingView) object).setDrawingTransformation(new CropTransform(x, y, w, h, rotate ? position.getAngle() : 0));
        return true;
    }
}
