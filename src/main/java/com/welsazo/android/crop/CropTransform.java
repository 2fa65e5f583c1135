/*
 * Holds a crop's center, its width and height as x and y scale, and its rotation in radians, and
 * converts to and from an Android Matrix. toMatrix composes translate, scale and rotate, so points
 * are rotated first, then scaled, then moved to the center. The Matrix constructor reads that same
 * layout back.
 */
package com.welsazo.android.crop;

import android.graphics.Matrix;

public final class CropTransform
{
    private float translateX;
    private float translateY;
    private float scaleX;
    private float scaleY;
    private float rotation;

    public CropTransform()
    {
        translateX = 0;
        translateY = 0;
        scaleX = 1.0f;
        scaleY = 1.0f;
        rotation = 0;
    }

    public CropTransform(float x, float y, float sx, float sy, float angle)
    {
        translateX = x;
        translateY = y;
        scaleX = sx;
        scaleY = sy;
        rotation = angle;
    }

    public CropTransform(Matrix transform)
    {
        float[] v = new float[9];
        transform.getValues(v);

        translateX = v[2];
        translateY = v[5];

        // In toMatrix's layout, v[0] is sx·cos and v[1] is -sx·sin, so atan2(-v[1], v[0]) recovers
        // the angle when sx is positive.
        rotation = (float)Math.atan2(-v[1], v[0]);

        float cos = (float)Math.cos(rotation);
        if (-EPSILON < cos && cos < EPSILON)
        {
            // The cosine is too close to zero to divide by: snap to +/-90 degrees
            // and take the scale from the remaining matrix terms.

            rotation = (float)(90 * Math.PI/180) * (rotation >= 0 ? 1 : -1);
            // Here v[1] is -sx·sin and v[3] is sy·sin, so dividing by the snapped sine gives both
            // scales.
            scaleX = -v[1] / (float)Math.sin(rotation);
            scaleY = v[3] / (float)Math.sin(rotation);
        }
        else
        {
            // v[0] and v[4] hold sx·cos and sy·cos; with no rotation and sx=2, v[0]=2 and cos=1,
            // giving 2.
            scaleX = v[0] / cos;
            scaleY = v[4] / cos;
        }
    }

    public final Matrix toMatrix()
    {
        Matrix m = new Matrix();

        // Each pre-operation applies before the ones already in the matrix, so the last call,
        // rotate, acts on points first.
        m.preTranslate(translateX, translateY);
        m.preScale(scaleX, scaleY);
        m.preRotate((float) Math.toDegrees(rotation));

        return m;
    }

    @Override
    public final String toString()
    {
        return String.format("%f %f %f %f %f", translateX, translateY, scaleX, scaleY, rotation);
    }

    public final float getTranslateX() {
        return translateX;
    }

    public final float getTranslateY() {
        return translateY;
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final float getScaleY() {
        return scaleY;
    }

    public final float getRotation() {
        return rotation;
    }

    /**
     * Cosines within 0.001 of zero take the sine branch instead of dividing.
     */
    private static float EPSILON = 0.001f;
}
