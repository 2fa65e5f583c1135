/*
 * Shows a bitmap through imageMatrix and lets the user drag, pinch-scale and optionally rotate it.
 * options.isScaleRotate selects the mode: in scale-rotate mode the image is placed from ShapeTile
 * percentages and touches outside it are ignored; otherwise it is scaled to cover the view and
 * drags are clamped so no gap opens at its edges. Each gesture copies imageMatrix into savedMatrix
 * when it starts and rebuilds imageMatrix from that copy on every move. An optional frame with
 * rounded inner corners is drawn over the image and follows imageMatrix.
 */
package com.welsazo.android.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.welsazo.android.common.filters.ShapeTile;
import com.welsazo.filters.FilterOptions;
import com.sonyericsson.zoom.e;

import java.util.Random;

public class TouchImageView extends ImageView {
    public interface TouchListener {
        public void onTouchUp(TouchImageView view, e event);
        public void onTouchDown(TouchImageView view, e event);
    }

    private Bitmap bitmap;
    private FilterOptions options;
    private ShapeTile filterParams;
    private float minScale;
    private float maxScale;
    private Matrix imageMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private int viewWidth;
    private int viewHeight;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * 0 when idle, 1 for a one-finger drag after a down, 2 for a pinch once a second pointer goes
     * down far enough from the first.
     */
    int touchMode = 0;
    private PointF startPoint = new PointF();
    private PointF lastPoint = new PointF();
    private float startAngle = 0f;
    private PointF startMidPoint = new PointF();
    private PointF midPoint = new PointF();
    private float startDistance = 1f;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean rotationEnabled = false;
    private TouchListener touchListener = null;
    private TouchImageView self = this;
    private long addAnimationDuration = 0L;

    /**
     * Starts empty because bitmapWidth and bitmapHeight are still 0 when this initializer runs;
     * onSizeChanged rebuilds it.
     */
    RectF bounds = new RectF(0, 0, bitmapWidth, bitmapHeight);
    private Path borderPath = new Path();
    private RectF outerRect = new RectF(), innerRect = new RectF();
    private Bitmap borderShaderBitmap = null;
    /**
     * Frame width in screen pixels, set by updateBorderWidth from borderThickness.
     */
    private float borderWidth;
    private float borderThickness = 1.8f;
    /**
     * Percentage of half the image's shorter side, turned into cornerRadiusPx by
     * updateCornerRadius.
     */
    private float cornerRadius = 0f;
    private float cornerRadiusPx;
    private Paint borderPaint = new Paint();
    private boolean drawBorder = false;

    public TouchImageView(Context context, FilterOptions options, ShapeTile filterParams) {
        super(context);
        super.setClickable(true);
        this.options = options;
        this.filterParams = filterParams;

        // A stored matrix is reused only in scale-rotate mode; otherwise the image starts offset
        // by one pixel until initMatrix runs from onSizeChanged.
        if(filterParams.getMatrix() != null && options.isScaleRotate()){
            imageMatrix.set(filterParams.getMatrix());
        }else{
            imageMatrix.setTranslate(1f, 1f);
        }
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // handleTouch always returns false, so the view's own onTouchEvent still receives
                // every event.
                if (!touchEnabled) {
                    return false;
                }
                return handleTouch(event);
            }
        });

        if (borderShaderBitmap != null) {
            BitmapShader bitmapShader = new BitmapShader(borderShaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            borderPaint.setShader(bitmapShader);
        }
        borderPaint.setAntiAlias(true);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public boolean handleTouch(MotionEvent event) {
        e touchEvent = e.a(event);

        // In scale-rotate mode, touches outside the image are ignored
        if (options.isScaleRotate() && !containsPoint(touchEvent.b(), touchEvent.c())) {
            // Outside the image and its border margin the event returns before the switch,
            // changing neither touchMode nor the matrix.
            return false;
        }

        switch (touchEvent.a() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (touchListener != null) {
                    touchListener.onTouchDown(self, touchEvent);
                }
                // Each move rebuilds from savedMatrix, so offsets are measured from this down
                // rather than added up per event.
                savedMatrix.set(imageMatrix);
                startPoint.set(touchEvent.b(), touchEvent.c());
                if (options.isScaleRotate()) {
                }
                touchMode = 1;
                break;


            case MotionEvent.ACTION_UP:
                if (touchListener != null) {
                    touchListener.onTouchUp(self, touchEvent);
                }
                // A release within 15 pixels of the start on both axes counts as a tap: moving 10
                // and 8 clicks, moving 20 and 2 does not.
                int stopX = (int)Math.abs(touchEvent.b() - startPoint.x);
                int stopY = (int)Math.abs(touchEvent.c() - startPoint.y);
                if( stopX < 15 && stopY < 15  ) {
                    performClick();
                }

            // ACTION_UP has no break and falls through here, so both kinds of up end the drag or
            // pinch.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    if (dragEnabled) {
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate(touchEvent.b() - startPoint.x, touchEvent.c() - startPoint.y);
                        imageMatrix.setValues(constrainMatrixValues(imageMatrix));
                    }
                } else if (touchMode == 2) {
                    float fingerDistance = getFingerDistance(touchEvent);
                    // Distances of 10 or less are skipped, which includes the 0 that
                    // getFingerDistance returns after catching an exception.
                    if (fingerDistance > 10f) {
                        imageMatrix.set(savedMatrix);
                        // Ratio to the distance at pointer down: spreading from 100 to 150 pixels
                        // gives 1.5 before clamping.
                        float scale = fingerDistance / startDistance;
                        computeMidPoint(midPoint, touchEvent);
                        if (scaleEnabled) {
                            scale = clampScale(imageMatrix, scale);
                        }
                        if (dragEnabled) {
                            // Translation, scale and rotation are applied in this order after the
                            // saved matrix, with scale and rotation around the current midpoint.
                            imageMatrix.postTranslate(midPoint.x - startMidPoint.x, midPoint.y - startMidPoint.y);
                        }
                        if (scaleEnabled) {
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                        if (rotationEnabled) {
                            float fingerAngle = getFingerRotation(touchEvent);
                            imageMatrix.postRotate(startAngle - fingerAngle, midPoint.x, midPoint.y);
                        }
                        imageMatrix.setValues(constrainMatrixValues(imageMatrix));
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = getFingerDistance(touchEvent);
                // A second pointer 10 pixels or closer does not start a pinch and leaves touchMode
                // as it was.
                if (startDistance > 10f) {
                    savedMatrix.set(imageMatrix);
                    computeMidPoint(startMidPoint, touchEvent);
                    startAngle = getFingerRotation(touchEvent);
                    touchMode = 2;
                }
                break;
        }

        setImageMatrix(imageMatrix);
        return false;
    }

    public boolean containsPoint(float x, float y) {
        Matrix revertedMatrix = new Matrix();
        // Inverting imageMatrix maps the point into bitmap coordinates, so one box test covers any
        // scale and rotation.
        imageMatrix.invert(revertedMatrix);
        float[] point = new float[]{x, y};
        revertedMatrix.mapPoints(point);

        float origX = point[0];
        float origY = point[1];

        // The border margin in bitmap units: borderWidth 18 at scale 2 allows 9 bitmap pixels
        // beyond each edge.
        float extraWidth = borderWidth / getMatrixScale(imageMatrix);
        if (origX < -extraWidth || origX > bitmapWidth + extraWidth ||
                origY < -extraWidth || origY > bitmapHeight + extraWidth) {
            return false;
        }

        return true;
    }

    private float clampScale(Matrix matrix, float scale) {
        // Tries the factor on a copy and, if the result leaves minScale to maxScale, returns the
        // factor that lands on the limit: at scale 2 with maxScale 4, factor 3 would give 6, so 4
        // / 2 = 2 is returned.
        float curScale = getMatrixScale(matrix);
        Matrix matrixCopy = new Matrix(matrix);
        matrixCopy.postScale(scale, scale, startMidPoint.x, startMidPoint.y);
        float finalScale = getMatrixScale(matrixCopy);

        if (finalScale > maxScale) {
            scale = maxScale / curScale;
        } else if (finalScale < minScale) {
            scale = minScale / curScale;
        }

        return scale;
    }

    private float[] constrainMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float dx = values[2];
        float dy = values[5];

        float scale = values[0];
        int scaledWidth = (int)(bitmapWidth * scale);
        int scaledHeight = (int)(bitmapHeight * scale);

        // Only translation changes, and only outside scale-rotate mode; scale is read from
        // values[0].
        if (!options.isScaleRotate()) {
            float right = dx + scaledWidth - viewWidth;
            float bottom = dy + scaledHeight - viewHeight;

            // Example: a bitmap 800 wide at scale 1.5 spans 1200 in a 1000-wide view; with dx
            // -300, right is -100, so dx becomes -200 and the right edges meet.
            if (dx > 0) {
                dx = 0;
            } else if (right < 0) {
                dx = values[2] - right;
            }

            if (dy > 0) {
                dy = 0;
            } else if (bottom < 0) {
                dy = values[5] - bottom;
            }

            values[2] = dx;
            values[5] = dy;
        }

        return values;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, true, null);
    }

    public void setImageBitmap(Bitmap bitmap, boolean reset, Matrix matrix) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        if (this.bitmap != null) {
            bitmapHeight = this.bitmap.getHeight();
            bitmapWidth = this.bitmap.getWidth();
        } else {
            bitmapWidth = bitmapHeight = 0;
        }
        // Before layout these are 0, which makes initScaleRotate return early until onSizeChanged
        // repeats the setup.
        viewWidth = super.getWidth();
        viewHeight = super.getHeight();

        // With reset false the current imageMatrix is kept for the new bitmap.
        if(reset) {
            initMatrix(matrix);
        }
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        if (bitmap != null) {
            bitmapHeight = bitmap.getHeight();
            bitmapWidth = bitmap.getWidth();
        } else {
            bitmapWidth = bitmapHeight = 0;
        }
        viewWidth = super.getWidth();
        viewHeight = super.getHeight();
        bounds = new RectF(0, 0, bitmapWidth, bitmapHeight);
        updateBorderWidth();
        // In fit mode every size change recentres the image; initScaleRotate rebuilds only while
        // filterParams is not initialized. The corner radius is updated afterwards because it uses
        // the new scale.
        initMatrix(null);
        updateCornerRadius();
    }

    public void initMatrix(Matrix matrix) {
        if (options.isScaleRotate()) {
            initScaleRotate();
        } else {
            fitImage(matrix);
        }
    }

    public void initScaleRotate() {
        if(bitmapWidth == 0 || bitmapHeight == 0 || viewWidth == 0 || viewHeight == 0)
            return;

        maxScale = 4;
        // scalePercent 50 gives scale 0.5 and minScale 0.25; xPercent 50 in a 1000-wide view gives
        // x 500 after rounding.
        float scale = filterParams.getScalePercent() * 1f / 100;
        minScale = scale / 2;
        int x = (int) (filterParams.getXPercent() * viewWidth / 100f + 0.5f);
        int y = (int) (filterParams.getYPercent() * viewHeight / 100f + 0.5f);
        float rotation;

        if(!options.isRandFreeFormInitAngle()){
            rotation = filterParams.getAngle();
        }else{
            float max = Math.abs(filterParams.getAngle());
            // Whole-degree random angle: for an angle of 30, nextInt(60) yields 0 to 59, minus 30
            // gives -30 to 29; angles below 1 give 0.
            rotation = max < 1 ? 0 : (new Random().nextInt((int) max * 2) - max);
        }

        // Centres the scaled bitmap on (x, y): a 400-wide bitmap at scale 0.5 with x 500 gets dx
        // 400.
        float dx = x - bitmapWidth * scale / 2;
        float dy = y - bitmapHeight * scale / 2;

        // The matrix is built once per filterParams, scaled, moved, then turned about its own
        // centre; every call still passes imageMatrix to filterParams.
        if (!filterParams.isInitialized()) {
            imageMatrix.reset();
            savedMatrix.reset();
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate(dx, dy);
            imageMatrix.postRotate(rotation, x, y);
            savedMatrix.set(imageMatrix);
            setImageMatrix(imageMatrix);
            filterParams.setInitialized(true);
            updateCornerRadius();
        }
        filterParams.setMatrix(this.imageMatrix);
    }

    public void fitImage(Matrix matrix) {
        if(bitmapWidth == 0 || bitmapHeight == 0)
            return;

        // A supplied matrix is used as is, skipping the cover fit.
        if (matrix != null) {
            imageMatrix.reset();
            savedMatrix.reset();
            imageMatrix.set(matrix);
            savedMatrix.set(matrix);
        } else {
            float originalAspect = bitmapWidth * 1f / bitmapHeight;
            float viewAspect = viewWidth * 1f / viewHeight;

            maxScale = 4;

            imageMatrix.reset();
            savedMatrix.reset();

            float scale;

            // Picks the scale that makes the image cover the view and also uses it as minScale: a
            // 1080x1920 view and a 4000x3000 bitmap give 1920/3000 = 0.64, a scaled width of 2560
            // and dx -740, cropping both sides equally.
            if (viewAspect > originalAspect) {
                minScale = viewWidth * 1f / bitmapWidth;
                scale = viewWidth * 1f / bitmapWidth;
            } else {
                minScale = viewHeight * 1f / bitmapHeight;
                scale = viewHeight * 1f / bitmapHeight;
            }

            setImageMatrix(imageMatrix);
            imageMatrix.postScale(scale, scale);
            float dy = (viewHeight - bitmapHeight * scale) / 2;
            float dx = (viewWidth - bitmapWidth * scale) / 2;
            imageMatrix.postTranslate(dx, dy);

            savedMatrix.set(imageMatrix);
        }
        setImageMatrix(imageMatrix);
    }

    private float getFingerDistance(e event) {
        float distance = 0f;
        try {
            // An IllegalArgumentException from these calls leaves distance at 0.
            float x = event.a(0) - event.a(1);
            float y = event.b(0) - event.b(1);
            distance = (float) Math.sqrt(x * x + y * y);
        } catch (IllegalArgumentException iae) {
        }
        return distance;
    }

    private float getFingerRotation(e event) {
        Double radians = Math.atan2(event.a(0) - event.a(1), event.b(0) - event.b(1));
        return (float) Math.toDegrees(radians);
    }

    private void computeMidPoint(PointF point, e event) {
        float x = event.a(0) + event.a(1);
        float y = event.b(0) + event.b(1);
        point.set(x / 2, y / 2);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (addAnimationDuration > 0) {
            // Fades in from 10% opacity; setFillAfter keeps full opacity once the animation ends.
            AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
            animation.setDuration(addAnimationDuration);
            animation.setFillAfter(true);
            startAnimation(animation);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn unless drawBorder is set and either thickness or radius is positive.
        if (!drawBorder || (borderThickness <= 0 && cornerRadius <= 0)) {
            return;
        }

        // Dividing by the matrix scale before transforming keeps the frame borderWidth screen
        // pixels wide and the corners cornerRadiusPx round at any zoom.
        float matrixScale = getMatrixScale(imageMatrix);
        float extraWidth = borderWidth / matrixScale;
        float rxy = cornerRadiusPx / matrixScale;

        borderPath.reset();
        outerRect.set(-extraWidth, -extraWidth, bitmapWidth + extraWidth, bitmapHeight + extraWidth); // outer rect
        innerRect.set(1, 1, bitmapWidth - 2, bitmapHeight - 2);
        // Outer rect counter-clockwise and inner rounded rect clockwise make the inner area a hole
        // under the default winding fill, so only the frame is painted.
        borderPath.addRect(outerRect, Path.Direction.CCW);
        borderPath.addRoundRect(innerRect, rxy, rxy, Path.Direction.CW); // inner rect
        borderPath.transform(imageMatrix);

        canvas.drawPath(borderPath, borderPaint);
    }

    private float getMatrixScale(Matrix matrix) {
        // mapRadius(0) is 0, so this is the mapped length of a unit radius: 2 for a matrix scaling
        // by 2, rotated or not.
        return matrix.mapRadius(1) - matrix.mapRadius(0);
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }

    public void setBorderShaderBitmap(Bitmap borderShaderBitmap) {
        this.borderShaderBitmap = borderShaderBitmap;
        // A null bitmap leaves the previous shader in place.
        if (this.borderShaderBitmap != null) {
            BitmapShader bitmapShader = new BitmapShader(this.borderShaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            borderPaint.setShader(bitmapShader);
        }
        invalidate();
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    public void setBorderThickness(float borderThickness) {
        this.borderThickness = borderThickness;
        updateBorderWidth();
        invalidate();
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        updateCornerRadius();
        invalidate();
    }

    public void updateCornerRadius() {
        int imageShortSide = viewWidth < viewHeight ? viewWidth : viewHeight;
        if (bitmapWidth > 0 && bitmapHeight > 0) {
            imageShortSide = bitmapWidth < bitmapHeight ? bitmapWidth : bitmapHeight;
        }
        // Example: shorter bitmap side 400, scale 0.5 and cornerRadius 50 give 400 * 0.5 / 2 * 0.5
        // = 50 pixels; with no bitmap the view's shorter side is used.
        cornerRadiusPx = imageShortSide * getCurrentScale() / 2f * cornerRadius / 100f;
    }

    public void updateBorderWidth() {
        int imageLongSide = viewWidth > viewHeight ? viewWidth : viewHeight;
        // A 1080x1920 view with borderThickness 1.8 gives 34.56 pixels.
        borderWidth = imageLongSide * borderThickness / 100f;
    }

    public void setAddAnimationDuration(long addAnimationDuration) {
        this.addAnimationDuration = addAnimationDuration;
    }

    public void setViewAlpha(float alpha) {
        if (alpha < 0f || alpha > 1f) {
            return;
        }
        int major = Build.VERSION.SDK_INT;
        // API 11 and later use the float View alpha; older versions use ImageView's integer alpha,
        // so 0.5 becomes 127.
        if (major >= 11) {
            setAlpha(alpha * 1.0f);
        } else {
            setAlpha((int) (255f * alpha));
        }
    }

    private float getCurrentScale() {
        return imageMatrix.mapRadius(1) - imageMatrix.mapRadius(0);
    }
}
