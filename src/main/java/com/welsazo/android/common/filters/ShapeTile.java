package com.welsazo.android.common.filters;

import android.graphics.Matrix;

import com.welsazo.filters.SZShape;

/**
 * One tile of a collage on screen: its shape, where a free-form tile starts (scale, centre and angle
 * in percent and degrees) and the image matrix the user left it with.
 */
public class ShapeTile {
    private final SZShape shape;
    private Matrix matrix;
    private boolean initialized = false;

    public ShapeTile(SZShape shape) {
        this.shape = shape;
    }

    public SZShape getShape() {
        return shape;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public float getScalePercent() {
        return shape.getInitialScale();
    }

    public float getXPercent() {
        return shape.getCenterX();
    }

    public float getYPercent() {
        return shape.getCenterY();
    }

    public float getAngle() {
        return shape.getInitialAngle();
    }

    /** True once the tile has been placed, so later size changes keep the user's placement. */
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
