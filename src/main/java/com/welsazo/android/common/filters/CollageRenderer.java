package com.welsazo.android.common.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.welsazo.android.common.util.FileUtils;
import com.welsazo.filters.BorderTile;
import com.welsazo.filters.Collage;
import com.welsazo.filters.CollageCatalog;
import com.welsazo.filters.RenderParams;
import com.welsazo.filters.SZShape;

import java.io.InputStream;
import java.util.List;

/**
 * Draws collage frames. A fixed layout's frame is the whole params-sized picture with each cell cut
 * out (transparent) where SZShape places it inside the outer border and inner gaps, rounded by the
 * corner radius; the images are drawn under it afterwards.
 */
public final class CollageRenderer {

    private CollageRenderer() {
    }

    /**
     * The frame of a fixed layout: filled with color, or with the params' background tile when color
     * is null. fullSize tells the saved output from a preview; both are drawn at the params' size.
     */
    public static Bitmap render(Context context, Collage collage, RenderParams params, Integer color, boolean fullSize) {
        int w = params.getWidth();
        int h = params.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap tile = null;
        if (color != null) {
            framePaint.setColor(color.intValue());
        } else {
            tile = renderBackground(context, params.getBackground());
            framePaint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
        canvas.drawRect(0, 0, w, h, framePaint);

        Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        List<SZShape> shapes = collage.getShapes();
        if (shapes != null) {
            for (SZShape shape : shapes) {
                RectF cell = new RectF(shape.getLeft(params), shape.getTop(params), shape.getRight(params), shape.getBottom(params));
                if (shape.isShapeCircle()) {
                    canvas.drawCircle(cell.centerX(), cell.centerY(), Math.min(cell.width(), cell.height()) / 2f, holePaint);
                } else if (shape.isShapeOval()) {
                    canvas.drawOval(cell, holePaint);
                } else {
                    float radius = params.computeCornerRadius((int) cell.width(), (int) cell.height());
                    canvas.drawRoundRect(cell, radius, radius, holePaint);
                }
            }
        }
        if (tile != null) {
            tile.recycle();
        }
        return result;
    }

    /**
     * The thumbnail of a free-form layout: each shape as a square of its initial scale (percent of
     * the shorter side) at its centre (percent) turned by its initial angle, outlined in color.
     */
    public static Bitmap render(Context context, Collage collage, RenderParams params, int color) {
        int w = params.getWidth();
        int h = params.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(color);
        fillPaint.setAlpha(0x55);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, RenderParams.computeStrokeWidth(w, h, params.getOuterBorder())));

        List<SZShape> shapes = collage.getShapes();
        if (shapes != null) {
            for (SZShape shape : shapes) {
                float side = Math.min(w, h) * shape.getInitialScale() / 100f;
                float cx = w * shape.getCenterX() / 100f;
                float cy = h * shape.getCenterY() / 100f;
                RectF square = new RectF(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
                canvas.save();
                canvas.rotate(shape.getInitialAngle(), cx, cy);
                canvas.drawRect(square, fillPaint);
                canvas.drawRect(square, strokePaint);
                canvas.restore();
            }
        }
        return result;
    }

    /**
     * A new bitmap of the border tile with that internal name (from assets/filters/), to be tiled;
     * plain white when there is no such tile or its image cannot be read.
     */
    public static Bitmap renderBackground(Context context, String tileName) {
        BorderTile tile = CollageCatalog.getBorderTile(tileName);
        Bitmap bitmap = null;
        if (tile != null && tile.getImageFile() != null) {
            InputStream in = null;
            try {
                in = context.getAssets().open("filters/" + tile.getImageFile());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                bitmap = null;
            } finally {
                FileUtils.closeQuietly(in);
            }
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        }
        return bitmap;
    }
}
