/*
 * Static Android bitmap routines that reorient, crop and downscale a photo and then run it through
 * an editing pipeline driven by an EditState. applyEffects passes the image through up to four
 * stages in a fixed order: manual hue, saturation, brightness and contrast; one preset filter; a
 * tilt-shift blur; and a border frame. Each stage reads the previous stage's bitmap, and
 * intermediates that are neither the caller's source nor the returned image are recycled along the
 * way. Colour work is done with ColorMatrix instances built by the adjust helpers and chained with
 * postConcat. Curves, texture blending and blurring read and write int pixel arrays in horizontal
 * bands. Crop bounds come from static calls on Tool, and the contrast curve lives in a shared
 * static table.
 */
package com.welsazo.android.filters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.welsazo.android.common.util.BitmapUtils;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.filters.Border;
import com.welsazo.filters.Effect;
import com.welsazo.filters.EditState;
import com.welsazo.filters.Filter;
import com.welsazo.filters.PixelOps;
import com.welsazo.filters.TiltShift;
import com.welsazo.filters.Tool;

import java.io.InputStream;

/**
 * A collection of static image effects and filters.
 */
public final class FilterEffects {

    /**
     * Rotates the source image and optionally mirrors it horizontally.
     * @param source the image the transformations are applied to
     * @param angle the rotation angle in degrees
     * @param horizontalMirror whether the image is mirrored horizontally
     * @return an image with the corresponding transformations applied
     */
    public static Bitmap rotateAndMirror(Bitmap source, int angle, boolean horizontalMirror) {
        Bitmap result;
        // A null source yields null rather than throwing.
        if (source == null) {
            result = null;
        } else if (angle == 0 && !horizontalMirror) {
            // Returns the very same instance when nothing changes, so in that case a caller must
            // not recycle source and result separately.
            result = source;
        } else {
            int srcWidth = source.getWidth();
            int srcHeight = source.getHeight();
            Matrix matrix = new Matrix();
            if (horizontalMirror) {
                // preScale puts the mirror before the rotation added by postRotate, so the image
                // is flipped in its own frame and then turned. For angles other than 0 or 180
                // degrees, mirroring after the rotation would give a different picture.
                matrix.preScale(-1, 1);
            }
            // The pivot is the integer centre. createBitmap sizes the output to the bounds of the
            // transformed rectangle, so a 90-degree turn of a 400x300 image gives 300x400, and
            // other angles enlarge the box to hold the rotated corners.
            matrix.postRotate(angle, srcWidth / 2, srcHeight / 2);
            // The final true requests bilinear filtering while the transformed pixels are sampled.
            result = Bitmap.createBitmap(source, 0, 0, srcWidth, srcHeight, matrix, true);
        }
        return result;
    }

    /**
     * Applies cropping and scaling transformations to the source image.
     * @param source the image the transformations are applied to
     * @param maxSize the maximum length (width or length) of the output image
     * @return an image with the corresponding transformations applied
     */
    public static Bitmap cropAndScale(Bitmap source, int maxSize) {
        Bitmap result;
        // A null source yields null; crop state is not consulted.
        if (source == null) {
            result = null;
        } else {
            int srcWidth = source.getWidth();
            int srcHeight = source.getHeight();

            Rect srcRect;
            int outWidth, outHeight;

            // Crop bounds are read from Tool's static crop state for this width and height, then
            // clamped so the source rect stays inside the image. For example, a right edge of 1050
            // on a 1000-pixel-wide image becomes 1000.
            if (Tool.isCropped()) {
                // Compute the crop region
                int cropXLeft = Tool.getLeft(srcWidth, srcHeight);
                if (cropXLeft < 0) {
                    cropXLeft = 0;
                }

                int cropXRight = Tool.getRight(srcWidth, srcHeight);
                if (cropXRight > srcWidth) {
                    cropXRight = srcWidth;
                }

                int cropYTop = Tool.getTop(srcWidth, srcHeight);
                if (cropYTop < 0) {
                    cropYTop = 0;
                }

                int cropYBottom = Tool.getBottom(srcWidth, srcHeight);
                if (cropYBottom > srcHeight) {
                    cropYBottom = srcHeight;
                }
                // Output size starts as the clamped crop size, before any downscaling.
                outHeight = cropYBottom - cropYTop;
                outWidth = cropXRight - cropXLeft;
                srcRect = new Rect(cropXLeft, cropYTop, cropXRight, cropYBottom);
            } else {
                outWidth = srcWidth;
                outHeight = srcHeight;

                srcRect = new Rect(0, 0, srcWidth, srcHeight);
            }

            // Compute the scale factor
            if (outWidth > maxSize || outHeight > maxSize) {
                // Ties go to the width branch, so a square shrinks to maxSize on both sides.
                if (outWidth >= outHeight) {
                    outHeight = (outHeight * maxSize) / outWidth;
                    outWidth = maxSize;
                } else {
                    outWidth = (outWidth * maxSize) / outHeight;
                    outHeight = maxSize;
                }
            }

            // Draw the result
            Rect outRect = new Rect(0, 0, outWidth, outHeight);
            // A new ARGB_8888 bitmap is produced even when there is no crop and no scaling, so the
            // caller owns it and must recycle it separately from source.
            result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            final Paint paint = new Paint();
            // With filtering off, downscaling picks nearest pixels instead of averaging them.
            paint.setFilterBitmap(false);
            // drawBitmap stretches srcRect onto outRect, which performs the crop and the scale in
            // one step.
            canvas.drawBitmap(source, srcRect, outRect, paint);
        }
        return result;
    }

    /**
     * Applies the filters and effects to the source image (can be either the original or a cropped
     * version). If there are no actual filters or effects selected, the source image is the one
     * that is returned.
     * @param activity the activity the resources are loaded from
     * @param source the source image (can be either the original or a cropped version of it)
     * @param state contains filter and effect settings
     * @return an image with filters applied
     */
    public static Bitmap applyEffects(Activity activity, Bitmap source, EditState state) {
        Bitmap result = source;

        Effect effectAdjustments = state.getEffect();
        Filter filter = state.getFilter();
        Border border = state.getBorder();
        TiltShift tiltShift = state.getTiltShift();

        // Effects count only when an Effect is present and not empty; the filter, border and tilt
        // shift count whenever they are non-null.
        boolean effectsApplied = (effectAdjustments != null && !effectAdjustments.isEmpty());

        boolean filterApplied = filter != null;

        boolean borderApplied = border != null;

        boolean tiltShiftApplied = tiltShift != null;

        // With nothing enabled, no bitmap is allocated and the caller's own bitmap comes back.
        if (effectsApplied || filterApplied || borderApplied || tiltShiftApplied) {
            Bitmap filterSource;
            Bitmap filterResult = null;

            // From here, each stage's input and output are tracked in separate variables so
            // intermediates can be recycled later without touching source or the returned bitmap.
            Bitmap effectsSource = source;
            Bitmap effectsResult;
            if (effectsApplied) {
                int width = effectsSource.getWidth();
                int height = effectsSource.getHeight();

                // Hue and saturation
                effectsResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(effectsResult);

                Paint p = new Paint();
                p.setFilterBitmap(false);
                // The source is first copied unchanged into the new bitmap. Both colour passes
                // below then draw effectsResult back onto its own canvas through a colour filter.
                canvas.drawBitmap(effectsSource, 0, 0, p);

                ColorMatrix cm = new ColorMatrix();
                // The helpers postConcat onto cm, so a later call acts on the earlier one's
                // output; here saturation follows the hue rotation. A level of zero leaves cm as
                // the identity.
                adjustHue(cm, effectAdjustments.getHue());
                adjustSaturation(cm, effectAdjustments.getSaturation());

                Paint paint3 = new Paint();
                paint3.setFilterBitmap(false);
                paint3.setColorFilter(new ColorMatrixColorFilter(cm));
                canvas.drawBitmap(effectsResult, 0, 0, paint3);

                // Brightness and contrast
                cm.reset();
                // cm is reset to identity first, so this pass carries only brightness followed by
                // contrast. With contrast 20, for example, each channel is lifted by the
                // brightness amount, then scaled by 1.25 and shifted by about -15.9.
                adjustBrightness(cm, effectAdjustments.getBrightness());
                adjustContrast(cm, effectAdjustments.getContrast());

                Paint paint4 = new Paint();
                paint4.setFilterBitmap(false);
                paint4.setColorFilter(new ColorMatrixColorFilter(cm));
                canvas.drawBitmap(effectsResult, 0, 0, paint4);
            } else {
                effectsResult = effectsSource;
            }
            // The preset flags are tested in this order and the first match wins.
            if (filter != null) {
                // Presets read the output of the effects stage, which is the caller's source when
                // no effects ran.
                filterSource = effectsResult;
                if (filter.isFilterSepia()) {
                    // sepia returns a separate bitmap, so filterSource stays available for
                    // recycling below.
                    filterResult = sepia(filterSource);
                } else if (filter.isFilterLomo()) {
                    filterResult = lomo(filterSource);
                } else if (filter.isFilterBW()) {
                    // Black and white: contrast 23 (table value 0.30, so channels scale by 1.30
                    // and shift by about -19) runs before a +15 brightness lift. A -100 saturation
                    // pass then reduces each pixel to its weighted grey.
                    int width = filterSource.getWidth();
                    int height = filterSource.getHeight();
                    // temp and filterResult refer to the same bitmap, so the saturation draw reads
                    // and writes it in place.
                    Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    filterResult = temp;

                    Canvas canvas = new Canvas(filterResult);

                    // Apply contrast and brightness modifications
                    ColorMatrix cm = new ColorMatrix();
                    FilterEffects.adjustContrast(cm, 23);
                    FilterEffects.adjustBrightness(cm, 15);

                    Paint p = new Paint();
                    p.setFilterBitmap(false);
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(filterSource, 0, 0, p);

                    // Apply saturation modifications

                    cm.reset();
                    FilterEffects.adjustSaturation(cm, -100);

                    Paint p2 = new Paint();
                    p2.setFilterBitmap(false);
                    p2.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(temp, 0, 0, p2);
                } else if (filter.isFilterLofi()) {
                    // Lo-fi: a 10-degree hue shift with -20 saturation, then +10 brightness and
                    // contrast 20. The lomo curves come last; they produce a new bitmap, so temp
                    // is recycled afterwards.
                    int width = filterSource.getWidth();
                    int height = filterSource.getHeight();
                    Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(temp);

                    // Apply hue and saturation modifications
                    ColorMatrix cm = new ColorMatrix();
                    FilterEffects.adjustHue(cm, 10);
                    FilterEffects.adjustSaturation(cm, -20);

                    Paint p = new Paint();
                    p.setFilterBitmap(false);
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(filterSource, 0, 0, p);

                    // Apply brightness and contrast modifications
                    cm.reset();
                    FilterEffects.adjustBrightness(cm, 10);
                    FilterEffects.adjustContrast(cm, 20);

                    Paint p2 = new Paint();
                    p2.setFilterBitmap(false);
                    p2.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(temp, 0, 0, p2);

                    filterResult = lomo(temp);
                    BitmapUtils.recycleBitmap(temp);
                } else if (filter.isFilterToyHipster()) {
                    // Toy hipster: +50 brightness with contrast -20, then -10 degrees of hue and
                    // +20 saturation in place. The lomo curves are copied back over the same
                    // canvas, and a faint red wash finishes it.
                    int width = filterSource.getWidth();
                    int height = filterSource.getHeight();
                    filterResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(filterResult);

                    // Apply brightness and contrast modifications
                    ColorMatrix cm = new ColorMatrix();
                    FilterEffects.adjustBrightness(cm, 50);
                    FilterEffects.adjustContrast(cm, -20);

                    Paint p = new Paint();
                    p.setFilterBitmap(false);
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(filterSource, 0, 0, p);

                    // Apply hue and saturation modifications
                    cm.reset();
                    FilterEffects.adjustHue(cm, -10);
                    FilterEffects.adjustSaturation(cm, 20);

                    Paint p2 = new Paint();
                    p2.setFilterBitmap(false);
                    p2.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(filterResult, 0, 0, p2);

                    // lomo returns a separate, fully opaque bitmap. Drawing it with the default
                    // SRC_OVER paint therefore replaces filterResult's pixels outright, after
                    // which the copy is recycled.
                    Bitmap temp = lomo(filterResult);

                    Paint p3 = new Paint();
                    p3.setFilterBitmap(false);
                    canvas.drawBitmap(temp, 0, 0, p3);

                    BitmapUtils.recycleBitmap(temp);

                    // Draw a red overlay
                    Paint p4 = new Paint();
                    p4.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    // Alpha 15 out of 255 lays roughly 6 percent red over every pixel.
                    p4.setColor(Color.argb(15, 255, 0, 0));
                    canvas.drawRect(new Rect(0, 0, width, height), p4);

                } else if (filter.isFilterGolden()) {
                    // Golden: sepia followed by the lomo curves. The sepia intermediate is
                    // recycled once lomo has copied it.
                    Bitmap temp = sepia(filterSource);
                    filterResult = lomo(temp);

                    BitmapUtils.recycleBitmap(temp);
                } else if (filter.isFilterXProcess()) {
                    // Cross process: +20 brightness with contrast -20 (scale 0.8, shift about
                    // +12.7), then the lomo curves drawn back over the canvas, then a yellow wash
                    // at alpha 25, about 10 percent.
                    int width = filterSource.getWidth();
                    int height = filterSource.getHeight();
                    filterResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(filterResult);


                    // Apply brightness and contrast modifications
                    ColorMatrix cm = new ColorMatrix();
                    FilterEffects.adjustBrightness(cm, 20);
                    FilterEffects.adjustContrast(cm, -20);

                    Paint p = new Paint();
                    p.setFilterBitmap(false);
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(filterSource, 0, 0, p);

                    Bitmap temp = lomo(filterResult);

                    Paint p3 = new Paint();
                    p3.setFilterBitmap(false);
                    canvas.drawBitmap(temp, 0, 0, p3);

                    BitmapUtils.recycleBitmap(temp);

                    // Draw a yellow overlay
                    Paint p4 = new Paint();
                    p4.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    p4.setColor(Color.argb(25, 255, 255, 102));
                    canvas.drawRect(new Rect(0, 0, width, height), p4);
                } else if (filter.isFilterC41()) {
                    // C41: brightness -1 with contrast 26 (table value 0.36, scale 1.36), then the
                    // lomo curves. temp holds the intermediate and is recycled.
                    int width = filterSource.getWidth();
                    int height = filterSource.getHeight();
                    Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(temp);

                    // Apply brightness and contrast modifications
                    ColorMatrix cm = new ColorMatrix();
                    FilterEffects.adjustBrightness(cm, -1);
                    FilterEffects.adjustContrast(cm, 26);

                    Paint p = new Paint();
                    p.setFilterBitmap(false);
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(filterSource, 0, 0, p);

                    filterResult = lomo(temp);
                    BitmapUtils.recycleBitmap(temp);
                } else if (filter.isFilterVienna()) {
                    // Vienna: +20 brightness and contrast 20, desaturated to grey in place, then
                    // the lomo curves. Because blue uses a different curve from red and green, the
                    // grey picks up a tint.
                    int width = filterSource.getWidth();
                    int height = filterSource.getHeight();
                    Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp);

                    // Apply brightness and contrast modifications
                    ColorMatrix cm = new ColorMatrix();
                    adjustBrightness(cm, 20);
                    adjustContrast(cm, 20);

                    Paint p = new Paint();
                    p.setFilterBitmap(false);
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(filterSource, 0, 0, p);

                    // Apply saturation modifications
                    cm.reset();
                    adjustSaturation(cm, -100);

                    Paint p2 = new Paint();
                    p2.setFilterBitmap(false);
                    p2.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(temp, 0, 0, p2);

                    filterResult = lomo(temp);
                    BitmapUtils.recycleBitmap(temp);
                } else if (filter.isFilterVibrance()) {
                    // Vibrance: a 20-degree hue shift with +25 saturation (factor 1.75), followed
                    // in place by +5 brightness and contrast 21.
                    int width = filterSource.getWidth();
                    int height = filterSource.getHeight();
                    filterResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(filterResult);

                    // Apply hue and saturation modifications
                    ColorMatrix cm = new ColorMatrix();
                    FilterEffects.adjustHue(cm, 20);
                    FilterEffects.adjustSaturation(cm, 25);

                    Paint p = new Paint();
                    p.setFilterBitmap(false);
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(filterSource, 0, 0, p);

                    // Apply some more brightness and contrast modifications
                    Paint p2 = new Paint();
                    p2.setFilterBitmap(false);

                    cm.reset();
                    FilterEffects.adjustBrightness(cm, 5);
                    FilterEffects.adjustContrast(cm, 21);
                    p2.setColorFilter(new ColorMatrixColorFilter(cm));
                    canvas.drawBitmap(filterResult, 0, 0, p2);
                } else if (filter.isFilterOldschool() || filter.isFilterMasterpiece() || filter.isFilterClasscial()
                        || filter.isFilterIndustrial() || filter.isFilterSunshine()) {

                    // The five textured presets share one pattern. Each colour-adjusts the source
                    // into a new bitmap, then applyTexture blends the filter's texture asset over
                    // it using the filter's blend mode and opacity.
                    if (filter.isFilterOldschool()) {
                        String textureFilename = filter.getTextureFile();

                        int width = filterSource.getWidth();
                        int height = filterSource.getHeight();
                        filterResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(filterResult);

                        // Apply hue and saturation modifications
                        ColorMatrix cm = new ColorMatrix();
                        // A -58 degree hue rotation with -80 saturation (grey factor 0.2) runs
                        // before brightness 6 and contrast 15.
                        FilterEffects.adjustHue(cm, -58);
                        FilterEffects.adjustSaturation(cm, -80);

                        Paint p = new Paint();
                        p.setFilterBitmap(false);
                        p.setColorFilter(new ColorMatrixColorFilter(cm));
                        canvas.drawBitmap(filterSource, 0, 0, p);

                        // Apply brightness and contrast modifications
                        cm.reset();
                        FilterEffects.adjustBrightness(cm, 6);
                        FilterEffects.adjustContrast(cm, 15);

                        Paint p2 = new Paint();
                        p2.setColorFilter(new ColorMatrixColorFilter(cm));
                        canvas.drawBitmap(filterResult, 0, 0, p2);

                        applyTexture(activity, canvas, filterResult, textureFilename, state, width, height);
                    } else if (filter.isFilterMasterpiece()) {
                        String textureFilename = filter.getTextureFile();

                        int width = filterSource.getWidth();
                        int height = filterSource.getHeight();
                        filterResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(filterResult);

                        // Apply brightness and contrast modifications
                        ColorMatrix cm = new ColorMatrix();
                        // Contrast 50 hits the table value 1.00, doubling each channel and
                        // shifting it by -63.5, on top of a +10 brightness lift.
                        FilterEffects.adjustBrightness(cm, 10);
                        FilterEffects.adjustContrast(cm, 50);

                        Paint p = new Paint();
                        p.setFilterBitmap(false);
                        p.setColorFilter(new ColorMatrixColorFilter(cm));
                        canvas.drawBitmap(filterSource, 0, 0, p);

                        applyTexture(activity, canvas, filterResult, textureFilename, state, width, height);
                    } else if (filter.isFilterClasscial()) {
                        String textureFilename = filter.getTextureFile();

                        int width = filterSource.getWidth();
                        int height = filterSource.getHeight();
                        filterResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(filterResult);

                        // Apply brightness modifications
                        ColorMatrix cm = new ColorMatrix();
                        // Brightness -10 comes first; a -100 degree hue rotation with -80
                        // saturation is then applied in place.
                        FilterEffects.adjustBrightness(cm, -10);

                        Paint p = new Paint();
                        p.setFilterBitmap(false);
                        p.setColorFilter(new ColorMatrixColorFilter(cm));
                        canvas.drawBitmap(filterSource, 0, 0, p);

                        // Apply hue and saturation modifications
                        cm.reset();
                        FilterEffects.adjustHue(cm, -100);
                        FilterEffects.adjustSaturation(cm, -80);

                        Paint p2 = new Paint();
                        p2.setFilterBitmap(false);
                        p2.setColorFilter(new ColorMatrixColorFilter(cm));
                        canvas.drawBitmap(filterResult, 0, 0, p2);

                        applyTexture(activity, canvas, filterResult, textureFilename, state, width, height);
                    } else if (filter.isFilterIndustrial()) {
                        String textureFilename = filter.getTextureFile();

                        int width = filterSource.getWidth();
                        int height = filterSource.getHeight();
                        filterResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(filterResult);

                        // Apply brightness and contrast modifications
                        ColorMatrix cm = new ColorMatrix();
                        // A mild +5 brightness and contrast 20 (scale 1.25) are the only colour
                        // changes before the texture.
                        FilterEffects.adjustBrightness(cm, 5);
                        FilterEffects.adjustContrast(cm, 20);

                        Paint p = new Paint();
                        p.setFilterBitmap(false);
                        p.setColorFilter(new ColorMatrixColorFilter(cm));
                        canvas.drawBitmap(filterSource, 0, 0, p);

                        applyTexture(activity, canvas, filterResult, textureFilename, state, width, height);
                    } else if (filter.isFilterSunshine()) {
                        String textureFilename = filter.getTextureFile();

                        int width = filterSource.getWidth();
                        int height = filterSource.getHeight();
                        filterResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(filterResult);

                        // Sunshine copies the source unchanged, so only the texture blend alters
                        // it.
                        Paint p = new Paint();
                        p.setFilterBitmap(false);

                        canvas.drawBitmap(filterSource, 0, 0, p);

                        applyTexture(activity, canvas, filterResult, textureFilename, state, width, height);
                    }
                }
            } else {
                // With no filter, the effects output passes straight through. filterSource is set
                // to null so no recycling check touches it.
                filterSource = null;
                filterResult = effectsResult;
            }
            // The effects bitmap is recycled once a preset has produced a different bitmap, but
            // never when it is the caller's source.
            if (filterSource != null && filterResult != filterSource && filterSource != source) {
                filterSource = BitmapUtils.recycleBitmap(filterSource);
            }
            Bitmap borderSource;
            // Tilt shift produces a new bitmap and keeps filterResult so it can be recycled.
            // Otherwise filterResult becomes borderSource and is nulled, so the later checks
            // cannot recycle the image still in use.
            if (state.getTiltShift() != null) {
                borderSource = applyTiltShift(filterResult, state);
            } else {
                borderSource = filterResult;
                filterResult = null;
            }

            if (filterResult != null && borderSource != filterResult && filterResult != source) {
                filterResult = BitmapUtils.recycleBitmap(filterResult);
            }
            if (filterSource != null && filterResult != filterSource && filterSource != source) {
                filterSource = BitmapUtils.recycleBitmap(filterSource);
            }
            // The border's input image, kept so it can be recycled afterwards
            Bitmap borderInput;
            // Border stage: result is a new canvas the size of the image. Onto it go an optional
            // background colour, the overlay artwork, transparent cut-outs and finally the photo,
            // in that order.
            if (state.getBorder() != null) {
                border = state.getBorder();
                if (border == null) {
                    result = borderSource;
                } else {

                    int srcWidth = borderSource.getWidth();
                    int srcHeight = borderSource.getHeight();

                    result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);

                    // Border colour values are read as alpha, red, green and blue in that index
                    // order, and are used only when exactly four are given.
                    int[] color = border.getBorderColorValues();
                    if (color != null && color.length == 4) {
                        Paint paint = new Paint();
                        paint.setFilterBitmap(false);

                        paint.setColor(Color.argb(color[0], color[1], color[2], color[3]));
                        canvas.drawRect(new RectF(0, 0, srcWidth, srcHeight), paint);
                    }

                    // The overlay is decoded from the filters asset folder. A blank or unreadable
                    // file yields null, and all overlay steps are skipped.
                    Bitmap overlay = loadTexture(activity, border.getImageFile());
                    if (overlay != null) {
                        int overlayWidth = overlay.getWidth();
                        int overlayHeight = overlay.getHeight();

                        // Determine whether the output image needs Portrait/Landscape rotation.
                        boolean rotate = false;
                        // getRotate returns a Boolean that is unboxed here, so the border must
                        // supply a non-null value.
                        Boolean makeRotatable = border.getRotate();
                        if (makeRotatable.booleanValue()) {
                            // The overlay is turned only when its orientation disagrees with the
                            // image. A 1000x800 image with a 600x900 overlay rotates it, while a
                            // 900x600 overlay is not rotated.
                            if (srcWidth >= srcHeight) {
                                // Landscape
                                rotate = (overlayWidth < overlayHeight);
                            } else {
                                // Portrait
                                rotate = (overlayWidth > overlayHeight);
                            }
                        }

                        Paint p = new Paint();
                        p.setFilterBitmap(false);

                        if (rotate) {
                            // The four point pairs send the overlay's bottom-left, top-left,
                            // top-right and bottom-right corners to the output's top-left,
                            // top-right, bottom-right and bottom-left. This is a quarter turn
                            // clockwise that also stretches the overlay to fill srcWidth by
                            // srcHeight.
                            float[] src = {0.0f, overlayHeight, 0.0f, 0.0f, overlayWidth, 0.0f, overlayWidth, overlayHeight};
                            float[] dst = {0.0f, 0.0f, srcWidth, 0.0f, srcWidth, srcHeight, 0.0f, srcHeight};

                            Matrix matrix = new Matrix();
                            matrix.setPolyToPoly(src, 0, dst, 0, 4);

                            canvas.drawBitmap(overlay, matrix, p);
                        } else {
                            // A null source rect draws the whole overlay stretched to the output
                            // size.
                            canvas.drawBitmap(overlay, null, new Rect(0, 0, srcWidth, srcHeight), p);
                        }

                        // Paint over the areas that match the transparency color
                        color = border.getTransparencyColorValues();
                        if (color != null && color.length == 4) {
                            // Pixels within the tolerance of the transparency colour (on each of
                            // red, green and blue) are cleared, which punches holes in the overlay.
                            int tolerance = border.getTransparencyTolerance();
                            // The whole border canvas is read into one array of srcWidth times
                            // srcHeight ints. Only indices 1 to 3 of the transparency colour are
                            // compared, as red, green and blue. With values {255, 0, 255, 0} and
                            // tolerance 10, a pixel (5, 250, 8) is cleared, while (5, 250, 12) is
                            // kept.
                            int[] pixels = new int[srcWidth * srcHeight];
                            result.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
                            for (int i = 0; i < pixels.length; i++) {
                                if (Math.abs(Color.red(pixels[i]) - color[1]) <= tolerance
                                        && Math.abs(Color.green(pixels[i]) - color[2]) <= tolerance
                                        && Math.abs(Color.blue(pixels[i]) - color[3]) <= tolerance) {
                                    pixels[i] = Color.TRANSPARENT;
                                }
                            }
                            result.setPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
                        }
                        // The decoded overlay is no longer needed once it is painted onto result.
                        BitmapUtils.recycleBitmap(overlay);
                    }
                    // A positive border width clears a rounded rectangle inset by the thickness
                    // from every edge, leaving a frame. SRC with a transparent colour replaces
                    // pixels with transparency instead of drawing over them.
                    float borderWidthValue = border.getBorderWidthPercent();
                    if (borderWidthValue > 0) {
                        Paint paint = new Paint();
                        paint.setColor(Color.TRANSPARENT);
                        paint.setAntiAlias(true);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));


                        // Thickness and corner radius are percentages of the longer side. Five
                        // percent on a 1000x800 image gives 50 pixels, and the cleared area runs
                        // from (50, 50) to (950, 750).
                        int widthBorderThickness = (int) (border.getBorderWidthPercent() * srcWidth / 100.0f);
                        if (srcHeight > srcWidth) {
                            widthBorderThickness = (int) (border.getBorderWidthPercent() * srcHeight / 100.0f);
                        }
                        int radius = (int) (border.getCornerRadiusPercent() * srcWidth / 100.0f);
                        if (srcHeight > srcWidth) {
                            radius = (int) (border.getCornerRadiusPercent() * srcHeight / 100.0f);
                        }
                        RectF rect = new RectF(widthBorderThickness, widthBorderThickness,
                                srcWidth - widthBorderThickness, srcHeight - widthBorderThickness);
                        canvas.drawRoundRect(rect, radius, radius, paint);


                    }
                    Paint p = new Paint();
                    p.setFilterBitmap(false);
                    // The photo is combined with the frame by the border's blend mode. DST_OVER
                    // slides it underneath, so it shows only where the frame is transparent or
                    // partly so.
                    if (border.isBlendModeDstOver()) {
                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

                        canvas.drawBitmap(borderSource, 0, 0, p);
                    } else if (border.isBlendModeSrcOver()) {
                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                        // Used when the "insets" property is present.
                        int[] rect = border.getInsetValues();
                        // Insets are left, top, right and bottom distances. {20, 30, 20, 30} on an
                        // 800x600 frame places the photo, stretched, in Rect(20, 30, 780, 570),
                        // drawn on top of the frame.
                        if (rect != null && rect.length == 4) {
                            canvas.drawBitmap(borderSource, null, new Rect(rect[0], rect[1], srcWidth
                                    - rect[2], srcHeight - rect[3]), p);
                        } else {
                            canvas.drawBitmap(borderSource, 0, 0, p);
                        }
                    } else if (border.isBlendModeMultiply()) {
                        // MULTIPLY darkens the frame by the photo's colours wherever both have
                        // content.
                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

                        canvas.drawBitmap(borderSource, 0, 0, p);
                    } else if (border.isBlendModeOverlay()) {
                        // Overlay mode blends in software and writes into result, with the photo
                        // as the base layer at full opacity. The sizes match because result was
                        // created from borderSource's dimensions, which blendLayers requires.
                        blendLayers(borderSource, result, "Overlay", 1);
                    }
                }
                // borderInput remembers the photo the border consumed, so it can be recycled once
                // result is a separate bitmap.
                borderInput = borderSource;
            } else {
                borderInput = null;
                result = borderSource;
            }
            // These final checks free whichever intermediates remain, skipping the caller's source
            // and anything that became the returned image.
            if (borderInput != null && result != borderInput && borderInput != source) {
                borderInput = BitmapUtils.recycleBitmap(borderInput);
            }
            if (filterResult != null && borderInput != filterResult && filterResult != source) {
                filterResult = BitmapUtils.recycleBitmap(filterResult);
            }
            if (filterSource != null && filterResult != filterSource && filterSource != source) {
                BitmapUtils.recycleBitmap(filterSource);
            }
        } else {
            result = source;
        }
        return result;
    }

    /**
     * Copies source through a fixed sepia ColorMatrix into a new ARGB bitmap that the caller owns.
     * Each output channel is a weighted sum of input red, green and blue, and alpha is kept. White
     * maps to 1.351 and 1.203 times 255 for red and green, both clamped to 255, and to about 239
     * for blue, giving a warm tint.
     */
    private static Bitmap sepia(Bitmap source) {
        Bitmap filterResult = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(filterResult);

        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] {
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0});
        Paint p = new Paint();
        p.setFilterBitmap(false);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, 0, 0, p);
        return filterResult;
    }

    /**
     * Applies fixed tone curves to a copy of source: the table built for +40 drives red and the
     * one built for -20 drives blue. The copy is a new bitmap owned by the caller.
     */
    private static Bitmap lomo(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels;
        int[] rtable = new int[256];
        int[] btable = new int[256];
        PixelOps.buildCurveTable(40.0f, rtable);
        PixelOps.buildCurveTable(-20.0f, btable);

        // Rows are processed in at most four bands to cap the buffer size. For 1000 rows,
        // batchHeight is (1000 + 4) / 4 = 251, giving bands of 251, 251, 251 and 247 rows.
        int batchHeight = (height + 4) / 4;

        pixels = new int[width * batchHeight];

        Bitmap filterResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int idx, op, alpha, R, G, B;
        for (int i = 0; i < 4 && i * batchHeight < height; i++) {
            // The last band is cut to the rows that remain, so getPixels never reads past the
            // bottom edge.
            int curheight = i * batchHeight + batchHeight > height ? height - i * batchHeight : batchHeight;
            if (curheight <= 0) {
                break;
            }
            source.getPixels(pixels, 0, width, 0, i * batchHeight, width, curheight);
            idx = op = 0;
            // Although the loops are named x and y, op and idx simply walk the band's pixels in
            // storage order. All width times curheight entries are rewritten in place.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < curheight; y++) {
                    R = (pixels[op] >> 16) & 0xff;
                    G = (pixels[op] >> 8) & 0xff;
                    B = (pixels[op]) & 0xff;

                    // The red curve is applied to the green channel too
                    R = rtable[R];
                    G = rtable[G];
                    B = btable[B];
                    // Source alpha is discarded, so every output pixel is fully opaque.
                    alpha = 0xff000000;

                    pixels[idx] = alpha | (R << 16) | (G << 8) | B;
                    op++;
                    idx++;
                }
            }
            filterResult.setPixels(pixels, 0, width, 0, i * batchHeight, width, curheight);
        }
        return filterResult;
    }

    /**
     * Loads the texture and stretches it into a width by height layer. blendLayers then mixes the
     * already filtered image into that layer, and the layer is painted back over filterResult
     * through canvas. A blank file name leaves the image unchanged. The blend mode and opacity
     * come from state's filter, so state must carry a non-null filter.
     */
    private static void applyTexture(Context context, Canvas canvas, Bitmap filterResult,
                                     String textureFilename, EditState state, int width, int height) {
        if (StringUtil.isNotBlank(textureFilename)) {
            Bitmap textureResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas textureCanvas = new Canvas(textureResult);

            Paint textureP = new Paint();
            textureP.setFilterBitmap(false);

            Bitmap texture = loadTexture(context, textureFilename);
            if (texture != null) {
                // If loading fails, the layer stays fully transparent, but the blend and the draw
                // still run.
                textureCanvas.drawBitmap(texture, null, new Rect(0, 0, width, height), textureP);
                BitmapUtils.recycleBitmap(texture);
            }

            // blendLayers writes its output into textureResult; filterResult serves only as the
            // base pixels until the draw below.
            blendLayers(filterResult, textureResult, state.getFilter().getTextureBlendMode(),
                    state.getFilter().getTextureOpacity());

            // The default SRC_OVER transfer lets filterResult show through wherever the blended
            // pixels are partly transparent.
            canvas.drawBitmap(textureResult, 0, 0, textureP);
            BitmapUtils.recycleBitmap(textureResult);
        }
    }

    /**
     * Blends layerTop over layerBottom pixel by pixel and writes the mixed pixels back into
     * layerTop; layerBottom is only read. Nothing happens if either layer is null or the sizes
     * differ. A blend mode other than the three case-sensitive names matched below copies the base
     * pixels into layerTop unchanged.
     */
    private static void blendLayers(Bitmap layerBottom, Bitmap layerTop, String blendMode, float textureOpacity) {
        if (layerTop == null || layerBottom == null) {
            return;
        }
        int width = layerBottom.getWidth();
        int height = layerBottom.getHeight();
        if (layerTop.getWidth() != width || layerTop.getHeight() != height) {
            // Ensure that the textures (layerTop) size equals the image size (layerBottom)
            return;
        }

        // Up to eight bands bound the two buffers. For 1000 rows, batchHeight is (1000 + 8) / 8 =
        // 126, giving seven full bands and a last one of 118 rows.
        int batchHeight = (height + 8) / 8;
        int[] pixels = new int[width * batchHeight];
        int[] texturePixels = new int[width * batchHeight];

        int idx, op, alpha, R, G, B, textureR, textureG, textureB, textureAlpha;
        float opacity = 0, finalAlpha, inverseAlpha, newR, newG, newB, newAlpha;
        for (int i = 0; i < 8 && i * batchHeight < height; i++) {
            int curheight = (i * batchHeight + batchHeight > height) ? height - i * batchHeight : batchHeight;
            if (curheight <= 0) {
                break;
            }
            layerBottom.getPixels(pixels, 0, width, 0, i * batchHeight, width, curheight);
            layerTop.getPixels(texturePixels, 0, width, 0, i * batchHeight, width, curheight);

            idx = op = 0;

            opacity = (float) textureOpacity;
            // textureOpacity runs from 0 to 1 (the filter default is 1). At 1, a fully opaque
            // texture pixel replaces the base with the blended colour. At 0.5, the two are mixed
            // roughly half and half.
            float opacityRatio = opacity / 255;
            // Overlay chooses by the base channel: below 128 it multiplies, doubled through >> 7,
            // and otherwise it screens. With base 100 and texture 200, (200 * 100) >> 7 = 156.
            if ("Overlay".equals(blendMode)) {
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < curheight; y++) {
                        R = (pixels[op] >> 16) & 0xff;
                        G = (pixels[op] >> 8) & 0xff;
                        B = (pixels[op]) & 0xff;
                        alpha = (pixels[op] >> 24) & 0xff;

                        textureR = (texturePixels[idx] >> 16) & 0xff;
                        textureG = (texturePixels[idx] >> 8) & 0xff;
                        textureB = (texturePixels[idx]) & 0xff;
                        textureAlpha = (texturePixels[idx] >> 24) & 0xff;
                        // finalAlpha weights the blend by the texture pixel's alpha times
                        // opacity/255. An opaque texture at opacity 1 gives 1, so base 100 becomes
                        // 156 outright; at opacity 0.5 it gives 0.5 and a result of 128.
                        finalAlpha = textureAlpha * opacityRatio;
                        inverseAlpha = 1.0f - finalAlpha;
                        newR = R < 128 ? (textureR * R) >> 7 : 255 - (((255 - textureR) * (255 - R)) >> 7);
                        newG = G < 128 ? (textureG * G) >> 7 : 255 - (((255 - textureG) * (255 - G)) >> 7);
                        newB = B < 128 ? (textureB * B) >> 7 : 255 - (((255 - textureB) * (255 - B)) >> 7);
                        newR = R * inverseAlpha + newR * finalAlpha;
                        newG = G * inverseAlpha + newG * finalAlpha;
                        newB = B * inverseAlpha + newB * finalAlpha;
                        // For an opaque base and texture at opacity 1, this gives 0 plus 255,
                        // keeping the pixel opaque.
                        newAlpha = alpha * inverseAlpha + textureAlpha * opacity;

                        // The float channels are truncated by the int casts before being packed
                        // into ARGB.
                        pixels[op++] = ((int) newAlpha << 24) | ((int) newR << 16) | ((int) newG << 8) | ((int) newB);
                        idx++;
                    }
                }
            } else if ("hardlight".equals(blendMode)) {
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < curheight; y++) {
                        R = (pixels[op] >> 16) & 0xff;
                        G = (pixels[op] >> 8) & 0xff;
                        B = (pixels[op]) & 0xff;
                        alpha = (pixels[op] >> 24) & 0xff;

                        textureR = (texturePixels[idx] >> 16) & 0xff;
                        textureG = (texturePixels[idx] >> 8) & 0xff;
                        textureB = (texturePixels[idx]) & 0xff;
                        textureAlpha = (texturePixels[idx] >> 24) & 0xff;
                        finalAlpha = textureAlpha * opacityRatio;
                        inverseAlpha = 1.0f - finalAlpha;
                        newR = textureR < 128 ? (textureR * R) >> 7 : 255 - (((255 - textureR) * (255 - R)) >> 7);
                        newG = textureG < 128 ? (textureG * G) >> 7 : 255 - (((255 - textureG) * (255 - G)) >> 7);
                        newB = textureB < 128 ? (textureB * B) >> 7 : 255 - (((255 - textureB) * (255 - B)) >> 7);
                        newR = R * inverseAlpha + newR * finalAlpha;
                        newG = G * inverseAlpha + newG * finalAlpha;
                        newB = B * inverseAlpha + newB * finalAlpha;
                        newAlpha = alpha * inverseAlpha + textureAlpha * opacity;

                        pixels[op++] = ((int) newAlpha << 24) | ((int) newR << 16) | ((int) newG << 8) | ((int) newB);
                        idx++;
                    }
                }
            } else if ("Multiply".equals(blendMode)) {
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < curheight; y++) {
                        R = (pixels[op] >> 16) & 0xff;
                        G = (pixels[op] >> 8) & 0xff;
                        B = (pixels[op]) & 0xff;
                        alpha = (pixels[op] >> 24) & 0xff;

                        textureR = (texturePixels[idx] >> 16) & 0xff;
                        textureG = (texturePixels[idx] >> 8) & 0xff;
                        textureB = (texturePixels[idx]) & 0xff;
                        textureAlpha = (texturePixels[idx] >> 24) & 0xff;
                        finalAlpha = textureAlpha * opacityRatio;
                        inverseAlpha = 1.0f - finalAlpha;
                        newR = (textureR * R) >> 8;
                        newG = (textureG * G) >> 8;
                        newB = (textureB * B) >> 8;
                        newR = R * inverseAlpha + newR * finalAlpha;
                        newG = G * inverseAlpha + newG * finalAlpha;
                        newB = B * inverseAlpha + newB * finalAlpha;
                        newAlpha = alpha * inverseAlpha + textureAlpha * opacity;

                        pixels[op++] = ((int) newAlpha << 24) | ((int) newR << 16) | ((int) newG << 8) | ((int) newB);
                        idx++;
                    }
                }
            }
            // Each band is written into layerTop at the same rows it was read from.
            layerTop.setPixels(pixels, 0, width, 0, i * batchHeight, width, curheight);
        }
    }

    /**
     * Builds a new bitmap in which a blurred copy of source surrounds a sharp focus shape. The
     * whole image is blurred, a gradient mask fades the blur around the shape, and the shape's
     * interior is cleared. Source is then drawn underneath with DST_OVER. The shape's size, centre
     * and rotation come from state's TiltShift, and source comes back untouched only when no tilt
     * shift is set.
     */
    private static Bitmap applyTiltShift(Bitmap source, EditState state) {
        Bitmap result = source;

        TiltShift tiltShift = state.getTiltShift();
        if (tiltShift != null) {
            int srcWidth = source.getWidth();
            int srcHeight = source.getHeight();
            // outerDimension is the longer side and innerDimension the shorter. The parallel
            // gradients span the longer side, and the default circle uses the shorter one.
            int outerDimension = srcWidth;
            int innerDimension = srcHeight;
            if (srcWidth < srcHeight) {
                outerDimension = srcHeight;
                innerDimension = srcWidth;
            }
            int shapeWidth = tiltShift.getTiltShiftShapeWidthX();
            int shapeHeight = tiltShift.getTiltShiftShapeWidthY();
            int centerX = tiltShift.getTiltShiftShapeOriginX();
            int centerY = tiltShift.getTiltShiftShapeOriginY();
            int rotate = tiltShift.getTiltShiftShapeRotation();

            // If either stored extent is zero, the shape is recentred and resized to 30 percent. A
            // 1000x800 image gets a 300x240 rectangle or ellipse, or a circle of 240. These
            // extents act as half sizes when the clear area is drawn below.
            if (shapeWidth == 0 || shapeHeight == 0) {
                centerX = srcWidth / 2;
                centerY = srcHeight / 2;

                if (tiltShift.isTiltShiftShapeRectangle()) {
                    shapeHeight = (int) (srcHeight * 0.3f);
                    shapeWidth = (int) (srcWidth * 0.3f);
                } else if (tiltShift.isTiltShiftShapeCircle()) {
                    shapeHeight = (int) (innerDimension * 0.30f);
                    shapeWidth = shapeHeight;
                } else if (tiltShift.isTiltShiftShapeEllipse()) {
                    shapeHeight = (int) (srcHeight * 0.30f);
                    shapeWidth = (int) (srcWidth * 0.30f);
                }
            }
            Bitmap temp = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
            result = temp;
            Canvas canvas = new Canvas(result);

            // The blur runs on slices of about 100 rows, each read with extra rows so pixels near
            // a slice edge see real neighbours. Images of 100 rows or fewer are blurred in one
            // pass.
            int batchSize = 100;
            int effectBandwidth = 20;
            int sliceCount = 1;
            if (srcHeight > batchSize) {
                sliceCount = srcHeight / batchSize + 1;
            }

            if (sliceCount == 1) {
                int[] pixels = new int[srcWidth * srcHeight];
                source.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

                gaussianBlur(pixels, srcWidth, srcHeight);
                temp.setPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
            } else {
                // Example with 450 rows: 5 slices of batchHeight 90, and a buffer of 110 rows.
                // Slice 0 reads rows 0 to 99 and writes 0 to 89. Slice 1 reads 80 to 189 and
                // writes 90 to 189 from buffer row 10. The last slice reads 350 to 449 and writes
                // 360 to 449. After the first slice, each slice's top 10 buffer rows are never
                // written out.
                int batchHeight = srcHeight / sliceCount;
                int[] pixels = new int[(batchHeight + effectBandwidth) * srcWidth];
                for (int i = 0; i < sliceCount; i++) {
                    int sh = batchHeight + effectBandwidth;
                    int offset = i == 0 ? 0 : i * batchHeight - (effectBandwidth / 2);
                    if (i == 0 || i == sliceCount - 1) {
                        sh = batchHeight + (effectBandwidth / 2);
                        offset = i == 0 ? 0 : (srcHeight - sh);
                    }
                    source.getPixels(pixels, 0, srcWidth, 0, offset, srcWidth, sh);
                    gaussianBlur(pixels, srcWidth, sh);
                    temp.setPixels(pixels, i == 0 ? 0 : srcWidth * (effectBandwidth / 2), srcWidth, 0,
                            i == 0 ? 0 : (i == sliceCount - 1 ? srcHeight - sh + (effectBandwidth / 2) : i * batchHeight),
                            srcWidth, sh - (effectBandwidth / 2));
                }
            }
            // The mask is drawn in the shape's rotated frame. The canvas is saved and restored so
            // the rotation does not carry into later drawing.
            int restoreCount = canvas.save();
            Paint clearShapePaint = new Paint();
            clearShapePaint.setColor(Color.WHITE);
            // DST_OUT erases the blurred layer in proportion to the shader's alpha: opaque stops
            // remove blur and transparent stops keep it.
            clearShapePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            Matrix matrix = new Matrix();
            matrix.setRotate(rotate, centerX, centerY);

            canvas.concat(matrix);

            if (tiltShift.isTiltShiftShapeParallel()) {
                // Parallel mode draws two linear gradients from centerX outward, one to each side
                // along the rotated x axis. With shapeWidth 100 on a 1000-pixel long side, the
                // stops sit at 0, 0.08, 0.16 and 1. Blur is removed most 80 pixels from the centre
                // line and kept fully from 160 outward. CLAMP keeps the first stop's transparency
                // on the far side, so each gradient affects only its own half.
                int gradientLength = shapeWidth - effectBandwidth;
                int gradientLengthEnd = shapeWidth + 60;
                Shader gradientShader = new LinearGradient(
                        centerX, 0,
                        centerX + outerDimension, 0,
                        new int[] {0x00000000, 0xFF000000, 0x00000000, 0x00000000},
                        new float[] {0.0f,
                                gradientLength * 1f / (outerDimension * 1f),
                                gradientLengthEnd * 1f / (outerDimension * 1f),
                                1.0f},
                        Shader.TileMode.CLAMP);
                clearShapePaint.setShader(gradientShader);
                canvas.drawPaint(clearShapePaint);

                gradientShader = new LinearGradient(
                        centerX, 0,
                        centerX - outerDimension, 0,
                        new int[] {0x00000000, 0xFF000000, 0x00000000, 0x00000000},
                        new float[] {0.0f,
                                gradientLength * 1f / (outerDimension * 1f),
                                gradientLengthEnd * 1f / (outerDimension * 1f),
                                1.0f},
                        Shader.TileMode.CLAMP);
                clearShapePaint.setShader(gradientShader);
                canvas.drawPaint(clearShapePaint);

            } else {
                int gradientEndRadius, gradientStartRadius;
                if (tiltShift.isTiltShiftShapeRectangle()) {
                    // Rectangle uses the diagonal of the half extents. For 300 by 240,
                    // sqrt(147600) is about 384, so blur is removed most at radius 374 and returns
                    // fully at 444.
                    int diagonalGradientStartPoint = (int) (Math.sqrt(shapeWidth * shapeWidth + shapeHeight * shapeHeight));
                    gradientEndRadius = diagonalGradientStartPoint + effectBandwidth * 3;
                    gradientStartRadius = diagonalGradientStartPoint - effectBandwidth / 2;
                } else if (tiltShift.isTiltShiftShapeCircle()) {
                    // For a circle of 240, the fade starts at 220 and ends at 240 + 40 + 10 = 290.
                    gradientEndRadius = shapeWidth + effectBandwidth * 2 + effectBandwidth / 2;
                    gradientStartRadius = shapeWidth - effectBandwidth;
                } else {
                    // Ellipse takes the larger extent as a circular radius: extent 300 gives a
                    // start of 280 and an end of 320.
                    if (shapeHeight > shapeWidth) {
                        gradientEndRadius = shapeHeight;
                    } else {
                        gradientEndRadius = shapeWidth;
                    }
                    gradientStartRadius = gradientEndRadius - effectBandwidth;
                    gradientEndRadius += effectBandwidth;
                }
                // The radial stops are transparent at the centre, opaque at gradientStartRadius /
                // gradientEndRadius, and transparent at the edge. The erased ring therefore peaks
                // at the start radius, and blur remains beyond the end radius.
                Shader gradientShader = new RadialGradient(centerX, centerY, gradientEndRadius,
                        new int[] {0x00000000, 0xFF000000, 0x00000000},
                        new float[] {0.0f, 1f * gradientStartRadius / (1f * gradientEndRadius), 1.0f},
                        Shader.TileMode.CLAMP);
                clearShapePaint.setShader(gradientShader);
                canvas.drawPaint(clearShapePaint);
            }
            canvas.restoreToCount(restoreCount);

            // Clear the hollow that will be transparent on the mask behind
            int restoreCountBlurClear = canvas.save();
            // CLEAR makes the focus shape fully transparent in the blurred layer, so the sharp
            // source drawn behind shows there unmixed.
            Paint blurClearPaint = new Paint();
            blurClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            Matrix blurClearMatrix = new Matrix();
            blurClearMatrix.setScale(0.95f, 0.95f);
            blurClearMatrix.setRotate(rotate, centerX, centerY);
            canvas.concat(blurClearMatrix);

            // Rectangle and parallel clear a box of twice the stored extents around the centre.
            // Circle uses shapeWidth as the radius, and ellipse uses both extents as half axes.
            if (tiltShift.isTiltShiftShapeRectangle() || tiltShift.isTiltShiftShapeParallel()) {
                canvas.drawRect(new Rect(centerX - shapeWidth, centerY - shapeHeight, centerX + shapeWidth, centerY + shapeHeight), blurClearPaint);
            } else if (tiltShift.isTiltShiftShapeCircle()) {
                canvas.drawCircle(centerX, centerY, shapeWidth, blurClearPaint);
            } else if (tiltShift.isTiltShiftShapeEllipse()) {
                canvas.drawOval(new RectF(centerX - shapeWidth, centerY - shapeHeight, centerX + shapeWidth, centerY + shapeHeight), blurClearPaint);
            }
            canvas.restoreToCount(restoreCountBlurClear);
            Paint p2 = new Paint();
            p2.setFilterBitmap(false);
            p2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            // DST_OVER puts the untouched source beneath the masked blur. The result is sharp
            // where blur was cleared or erased, and blurred elsewhere.
            canvas.drawBitmap(source, 0, 0, p2);
        }
        return result;
    }

    /**
     * Blurs the packed pixels in place with two rounds of box blurs at radius 5; repeated box
     * blurs approximate a Gaussian. Each round runs pixels into temp and back, with width and
     * height swapped on the return call, so the final output lands in pixels.
     */
    private static void gaussianBlur(int[] pixels, int width, int height) {
        double radius = 5;
        int radiusInt = (int) Math.ceil(radius);

        int[] temp = new int[width * height];
        for (int i = 0; i < 2; i++) {
            PixelOps.boxBlur(pixels, temp, width, height, radiusInt);
            PixelOps.boxBlur(temp, pixels, height, width, radiusInt);
        }
    }

    /**
     * Adjusts the brightness of the given {@code ColorMatrix} if {@code l} is a non-zero value.
     * @param m color matrix the brightness adjustment is applied to
     * @param l brightness level where a value between -100 and 100 is valid
     */
    private static void adjustBrightness(ColorMatrix m, int l) {
        // Levels outside -100..100 are clamped, so 150 becomes 100. The level is added to each
        // colour channel on the 0..255 scale, so +15 lifts a channel of 200 to 215, and alpha is
        // left alone.
        l = clampPercent(l);
        if (l != 0) {
            float[] mat = new float[] {
                    1, 0, 0, 0, l,
                    0, 1, 0, 0, l,
                    0, 0, 1, 0, l,
                    0, 0, 0, 1, 0 };
            // postConcat appends this step after whatever cm already holds.
            m.postConcat(new ColorMatrix(mat));
        }
    }

    /**
     * Adjusts the saturation of the given {@code ColorMatrix} if {@code l} is a non-zero value.
     * @param m color matrix the saturation adjustment is applied to
     * @param l saturation level where a value between -100 and 100 is valid
     */
    private static void adjustSaturation(ColorMatrix m, int l) {
        l = clampPercent(l);
        if (l != 0) {
            // gs is the saturation factor, and positive levels scale three times faster. +20 gives
            // 1.6 and +100 gives 4, while -20 gives 0.8 and -100 gives 0.
            float gs = 1 + ((l > 0) ? ((float) 3 * (float) l / (float) 100) : ((float) l / (float) 100));
            // Each row mixes toward the luminance weights 0.3086, 0.6094 and 0.0820, which sum to
            // 1. Greys therefore map to themselves for any gs, and gs 0 collapses every pixel to
            // that weighted grey.
            float[] mat = new float[] {0.3086f * (1 - gs) + gs, 0.6094f * (1 - gs), 0.0820f * (1 - gs), 0, 0,
                    0.3086f * (1 - gs), 0.6094f * (1 - gs) + gs, 0.0820f * (1 - gs), 0, 0,
                    0.3086f * (1 - gs), 0.6094f * (1 - gs), 0.0820f * (1 - gs) + gs, 0, 0,
                    0, 0, 0, 1, 0};
            m.postConcat(new ColorMatrix(mat));
        }
    }

    /**
     * Keeps the integer adjustment levels within -100..100.
     */
    private static int clampPercent(int value) {
        return Math.min(100, Math.max(-100, value));
    }

    /**
     * Adjusts the hue of the given {@code ColorMatrix} if {@code h} is a non-zero value.
     * @param m color matrix the hue adjustment is applied to
     * @param h hue level where a value between -180 and 180 is valid
     */
    private static void adjustHue(ColorMatrix m, float h) {
        // The level is clamped to -180..180 degrees and converted to radians, so 10 becomes about
        // 0.1745.
        h = Math.min(180f, Math.max(-180f, h)) / 180f * (float) Math.PI;
        if (h != 0) {
            float cosVal = (float) Math.cos(h);
            float sinVal = (float) Math.sin(h);
            // The matrix rotates hue about the grey axis, using luminance weights 0.213, 0.715 and
            // 0.072. In every row the cosine and sine coefficients cancel when the three inputs
            // are equal, so greys stay unchanged at any angle.
            float[] mat = new float[] {0.213f + cosVal * 0.787f + sinVal * -0.213f,0.715f + cosVal * -0.715f + sinVal * -0.715f, 0.072f + cosVal * -0.072f + sinVal * 0.928f, 0, 0,
                    0.213f + cosVal * -0.213f + sinVal * 0.143f, 0.715f + cosVal * 0.28500003f + sinVal * 0.140f, 0.072f + cosVal * -0.072f + sinVal * -0.283f, 0, 0,
                    0.213f + cosVal * -0.213f + sinVal * -0.787f,0.715f + cosVal * -0.715f + sinVal * 0.715f, 0.072f + cosVal * 0.928f + sinVal * 0.072f, 0, 0,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1};
            m.postConcat(new ColorMatrix(mat));
        }
    }

    /**
     * Lookup from contrast level 0..100, used as the index, to the extra gain f used by
     * adjustContrast. It rises slowly, reaching 1.00 at 50 and 10.00 at 100, which gives channel
     * scales from 1 to 11. Its 101 entries give every clamped non-negative level an index.
     */
    private static float[] contrastLevels = new float[] {
        0.00f, 0.01f, 0.02f, 0.04f, 0.05f, 0.06f, 0.07f, 0.08f, 0.10f, 0.11f,
        0.12f, 0.14f, 0.15f, 0.16f, 0.17f, 0.18f, 0.20f, 0.21f, 0.22f, 0.24f,
        0.25f, 0.27f, 0.28f, 0.30f, 0.32f, 0.34f, 0.36f, 0.38f, 0.40f, 0.42f,
        0.44f, 0.46f, 0.48f, 0.50f, 0.53f, 0.56f, 0.59f, 0.62f, 0.65f, 0.68f,
        0.71f, 0.74f, 0.77f, 0.80f, 0.83f, 0.86f, 0.89f, 0.92f, 0.95f, 0.98f,
        1.00f, 1.06f, 1.12f, 1.18f, 1.24f, 1.30f, 1.36f, 1.42f, 1.48f, 1.54f,
        1.60f, 1.66f, 1.72f, 1.78f, 1.84f, 1.90f, 1.96f, 2.00f, 2.12f, 2.25f,
        2.37f, 2.50f, 2.62f, 2.75f, 2.87f, 3.00f, 3.20f, 3.40f, 3.60f, 3.80f,
        4.00f, 4.30f, 4.70f, 4.90f, 5.00f, 5.50f, 6.00f, 6.50f, 6.80f, 7.00f,
        7.30f, 7.50f, 7.80f, 8.00f, 8.40f, 8.70f, 9.00f, 9.40f, 9.60f, 9.80f,
        10.00f
    };

    /**
     * Adjusts the contrast of the given {@code ColorMatrix} if {@code l} is a non-zero value.
     * @param m color matrix the contrast adjustment is applied to
     * @param l contrast level where a value between -100 and 100 is valid
     */
    private static void adjustContrast(ColorMatrix m, int l) {
        float mul;
        l = clampPercent(l);
        if (l < 0) {
            // Negative levels scale linearly. -20 gives mul 101.6, a scale of 0.8 and an offset of
            // +12.7, while -100 gives mul 0, flattening every channel to 63.5.
            mul = l / 100.0f * 127f + 127f;
        } else {
            float mod = l % 1;
            float f;
            if (mod == 0.0f) {
                // Positive levels look up the table: 20 gives f 0.25, mul 158.75, a scale of 1.25
                // and an offset of about -15.9.
                f = contrastLevels[l];
            } else {
                float valueLherp = contrastLevels[(l << 0)] * (1.0f - mod);
                float valueRherp = contrastLevels[(l << 0) + 1] * mod;
                f = valueLherp + valueRherp;
            }
            mul = 127 * f + 127;
        }
        // Level 0 leaves cm unchanged.
        if (l != 0) {
            // The scale is mul / 127 and the offset is (127 - mul) / 2, which equals 63.5 times (1
            // - scale). A channel value of 63.5 therefore stays fixed at every level.
            float[] mat = new float[] { mul / 127f, 0, 0, 0, (127f - mul) * 0.5f,
                    0, mul / 127f, 0, 0, (127f - mul) * 0.5f,
                    0, 0, mul / 127f, 0,(127f - mul) * 0.5f,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1};
            m.postConcat(new ColorMatrix(mat));
        }
    }

    /**
     * Decodes a bitmap from the app's assets under filters/. It returns null for a blank name, for
     * a thrown exception, or for data BitmapFactory cannot decode. inScaled false keeps the asset
     * at its stored pixel size instead of scaling it for screen density.
     */
    private static Bitmap loadTexture(Context context, String filename) {
        Bitmap texture = null;
        if (StringUtil.isBlank(filename)) {
            // No texture defined
            texture = null;
        } else {
            InputStream istream = null;
            try {
                istream = context.getResources().getAssets().open("filters/" + filename);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;

                texture = BitmapFactory.decodeStream(istream, null, options);
            } catch (Exception ex) {
                // Failures are logged at debug level and swallowed, and callers treat the null
                // result as no texture.
                Log.d("PicFilters", ex.getMessage());
                texture = null;
            } finally {
                // The stream is closed on every path through the try, whether decoding succeeded
                // or failed.
                FileUtils.closeQuietly(istream);
            }
        }
        return texture;
    }
}
