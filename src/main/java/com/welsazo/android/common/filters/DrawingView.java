/*
 * Draws a crop outline whose centre, size and rotation come from a CropTransform: the translate
 * point is the centre, the scale values are the full width and height, and the rotation (converted
 * from radians to degrees) turns the canvas about that centre before anything is drawn. setupEdges
 * sets whether the band between edgeBounds and the outline is shaded and whether a thirds grid is
 * drawn, but only setDrawingTransformation requests a redraw.
 */
package com.welsazo.android.common.filters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.welsazo.android.crop.CropTransform;

/**
 * Overlay that draws a rectangle, circle or ellipse from a CropTransform, with optional shading
 * outside it and a thirds grid.
 */
public class DrawingView extends View {

    public enum Shape { RECTANGLE, CIRCLE, ELLIPSE }
    private final Shape shape;
    private final Paint strokePaint;
    private final Paint gridPaint;
    private final Paint fillPaint;
    private RectF edgeBounds;
    private boolean showEdges = false;
    private boolean showGrid = false;
    private CropTransform transformation;

    public DrawingView(Context context, Shape shape) {
        super(context);
        this.shape = shape;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(0x99FFFFFF);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x99000000);

        transformation = new CropTransform();
    }

    /**
     * Stores the flags without invalidating, so they take effect on the next draw, for example
     * after setDrawingTransformation.
     */
    public void setupEdges(RectF edgeBounds, boolean showEdges, boolean showGrid) {
        this.edgeBounds = edgeBounds;
        this.showEdges = showEdges;
        this.showGrid = showGrid;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rotating about the translate point, which is the centre of bounds, turns the shading,
        // outline and grid around the middle of the crop.
        canvas.rotate((float)Math.toDegrees(transformation.getRotation()),
                transformation.getTranslateX(), transformation.getTranslateY());

        // Centres a scaleX by scaleY box on the translate point: translate (500, 400) and scale
        // (300, 200) give left 350, top 300, right 650, bottom 500.
        RectF bounds = new RectF(transformation.getTranslateX() - 0.5f * transformation.getScaleX(),
                transformation.getTranslateY() - 0.5f * transformation.getScaleY(),
                transformation.getTranslateX() + 0.5f * transformation.getScaleX(),
                transformation.getTranslateY() + 0.5f * transformation.getScaleY());

        if (showEdges) {
            switch (this.shape) {
                case RECTANGLE:
                    // edgeBounds runs clockwise and bounds counter-clockwise, so under the default
                    // winding fill the inner box is a hole and only the outer band is shaded; the
                    // canvas is already rotated, so edgeBounds turns too.
                    Path clipPath = new Path();
                    clipPath.addRect(edgeBounds, Path.Direction.CW);
                    clipPath.addRect(bounds, Path.Direction.CCW);
                    canvas.drawPath(clipPath, fillPaint);
                    break;
            }
        }

        switch (this.shape) {
            case RECTANGLE:
                canvas.drawRect(bounds, strokePaint);
                if (showGrid) {
                    float boundsWidth = transformation.getScaleX();
                    float boundsHeight = transformation.getScaleY();
                    // Eight point pairs make four lines at one and two thirds of each side; with
                    // left 350 and width 300 the vertical lines sit at x 450 and 550.
                    float lines[] = {bounds.left + boundsWidth / 3, bounds.top,
                            bounds.left + boundsWidth / 3, bounds.bottom,
                            bounds.left + 2 * boundsWidth / 3, bounds.top,
                            2 * boundsWidth / 3 + bounds.left, bounds.bottom,
                            bounds.left, bounds.top + boundsHeight / 3,
                            bounds.right, bounds.top + boundsHeight / 3,
                            bounds.left, bounds.top + boundsHeight * 2 / 3,
                            bounds.right, bounds.top + boundsHeight * 2 / 3};
                    canvas.drawLines(lines, gridPaint);
                }
                break;
            case CIRCLE:
            case ELLIPSE:
                // Both shapes draw the oval inscribed in bounds, so the result is round only when
                // scaleX equals scaleY.
                canvas.drawOval(bounds, strokePaint);
                break;
        }
    }

    public CropTransform getTransformation() {
        return transformation;
    }

    public void setDrawingTransformation(CropTransform transformation) {
        this.transformation = transformation;
        invalidate();
    }
}
