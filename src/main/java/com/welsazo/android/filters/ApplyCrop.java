/*
 * A screen that lets the user pick a crop tool, rotate or flip the image, and drag a crop overlay
 * over it, then writes the cropped result to a temporary JPEG and starts ApplyFilters with updated
 * extras. onCreate reads the extras, which are keyed by the package name as a prefix, and builds
 * the tool buttons; onResume decodes the bitmap on a worker thread and shows it on the UI thread.
 * The crop, rotation and flip state is held in static members of Tool. CropTracker writes the crop
 * rectangle there as the overlay moves, and decodeScaledBitmap reads it when exporting. The bitmap
 * is detached and recycled in onStop and onDestroy.
 */
package com.welsazo.android.filters;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.BitmapUtils;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.crop.CropCallback;
import com.welsazo.android.crop.CropHandler;
import com.welsazo.android.crop.CropTransform;
import com.welsazo.android.crop.CropView;
import com.welsazo.android.streamzoo.R;
import com.welsazo.android.streamzoo.VLSBaseActivity;
import com.welsazo.filters.Converter;
import com.welsazo.filters.ConverterRegistry;
import com.welsazo.filters.EditState;
import com.welsazo.filters.Tool;

import ext.touch.multitouch.controller.TouchController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ApplyCrop extends VLSBaseActivity {

    private FrameLayout drawingFrame;
    EditState toolSet;
    private int mediaOrigin;
    private String filePath;
    private int rotation;
    private boolean deleteInputFileOnExit = false;
    AFImageView imageView;
    ProgressBar progressBar;
    private CropTracker cropTracker;
    private AssetManager assets;
    private LayoutInflater inflater;
    private LinearLayout filtersRoot;
    private CropView cropView;

    Bitmap bitmap = null;

    /**
     * Tracks crop activities.
     */
    private final class CropTracker implements CropCallback
    {
        /**
         * Maps frame coordinates back to image pixel coordinates; it is the inverse of the
         * image-to-frame matrix built in setupCrop.
         */
        private Matrix inverseMatrix;
        /**
         * Last overlay transform in frame coordinates, kept so setupCrop can restore the overlay
         * while Tool still reports a crop.
         */
        private Matrix cropMatrix;
        private int viewWidth;
        private int viewHeight;
        private ApplyCrop owner;

        public CropTracker()
        {
            this.owner = ApplyCrop.this;
            this.cropMatrix = null;
        }

        /**
         * Width and height are the bitmap's pixel size (from AFImageView), used to turn pixel
         * edges into fractions.
         */
        public void setViewWidth(int val) {
            this.viewWidth = val;
        }

        public void setViewHeight(int val) {
            this.viewHeight = val;
        }

        public Matrix getCropMatrix() {
            return this.cropMatrix;
        }

        public void clearCropMatrix() {
            this.cropMatrix = null;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isAspectLocked() {
            // Returns true only when this call was the one that disabled the filter strip;
            // onTransformChanged enables it again.
            boolean didDisable = false;

            if (owner.filtersRoot.isEnabled()) {
                owner.filtersRoot.setEnabled(false);
                didDisable = true;
            }

            return didDisable;
        }

        /**
         * {@inheritDoc}
         */
        public void refresh() {
        }

        public void setInverseMatrix(Matrix aMatrix)
        {
            // A fresh matrix is allocated for each call, so later changes to the caller's matrix
            // do not reach the stored inverse.
            inverseMatrix = new Matrix();
            aMatrix.invert(inverseMatrix);
        }
        /**
         * {@inheritDoc}
         */
        public void onTransformChanged(CropTransform aTransform) {
            Matrix viewMatrix = aTransform.toMatrix();
            if (viewMatrix == null) {
                cropMatrix = null;
            }

            // A copy is stored because viewMatrix is changed in place by postConcat below.
            this.cropMatrix = new Matrix(viewMatrix);

            // Convert to image coordinates
            viewMatrix.postConcat(inverseMatrix);
            CropTransform transform = new CropTransform(viewMatrix);

            // The scale is treated as the crop size and the translation as its centre, in image
            // pixels, so each edge is centre ± half the size, divided by the image dimension. For
            // example, with width 1000, scaleX 500 and translateX 500: l = (-250 + 500) / 1000 =
            // 0.25 and r = 0.75.
            float l = (-0.5f*transform.getScaleX()+transform.getTranslateX())/this.viewWidth;
            float r = (0.5f*transform.getScaleX()+transform.getTranslateX())/this.viewWidth;
            float t = (-0.5f*transform.getScaleY()+transform.getTranslateY())/this.viewHeight;
            float b = (0.5f*transform.getScaleY()+transform.getTranslateY())/this.viewHeight;

            // The rectangle is stored in Tool's static state as fractions of the image, so it
            // outlives this tracker and is what the export path sees.
            Tool.setCropRect(l, t, r, b);

            owner.filtersRoot.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate already finds the
        // views in place.
        setContentView(R.layout.applycrop);
        super.onCreate(savedInstanceState);

        recycleBitmap();

        cropTracker = new CropTracker();
        toolSet = new EditState();

        filtersRoot = (LinearLayout)findViewById(R.id.filtersRoot);
        drawingFrame = (FrameLayout)findViewById(R.id.drawingFrame);
        assets = getResources().getAssets();
        inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);

        Bundle extras = ensureExtras(savedInstanceState);

        // Set parameters
        if (extras != null) {
            // Every extra key carries the package name as a prefix; rotation defaults to 0 when
            // absent.
            String qualifier = getPackageName();
            // mediaOrigin later decides where the back button goes.
            this.mediaOrigin = extras.getInt(qualifier+"mediaOrigin");
            this.filePath = extras.getString(qualifier+"filePath");
            this.rotation = extras.getInt(qualifier+"rotation", 0);
            this.deleteInputFileOnExit = extras.getBoolean(qualifier+"deleteInputFileOnExit");
        }

        imageView = (AFImageView) findViewById(R.id.imageToEdit);
        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        progressBar.setVisibility(ProgressBar.INVISIBLE);

        // Tool state is static and would otherwise carry over from an earlier session, so it is
        // cleared before any tool button is built.
        Tool.reset();
        this.showFilters(Tool.class);
        // The bitmap is not loaded yet here, so the image size is still 0; onResume calls
        // showFilters again once the bitmap is shown.
        this.setupCrop(toolSet.getTool());

        findViewById(R.id.filterCandidatesScrollView);
        helper.bindHeaderButtons();
        helper.enableBack();

        // The listener is attached only when the header actually supplies a next button.
        Button nextButton = (Button) helper.showNextButton(R.string.next);
        if (nextButton != null) {
            final ApplyCrop crop = this;
            final Bundle finalExtras = extras;

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    progressBar.setVisibility(ProgressBar.VISIBLE);

                    Intent intent = new Intent(crop, ApplyFilters.class);

                    // Handle applying crop
                    if (!Tool.isEmpty()) {

                        // Runs on the UI thread and replaces crop.bitmap with the rotated, flipped
                        // and cropped decode.
                        decodeScaledBitmap();

                        // Draw changes
                        if (crop.bitmap != null) {
                            OutputStream os = null;

                            try {
                                File tmpFile = FileUtils.createTempFile(crop, "jpg");
                                os = new FileOutputStream(tmpFile);

                                // Written at JPEG quality 100, and then the EXIF data of the
                                // source file is copied onto the temp file.
                                crop.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                os.flush();

                                ImageUtil.copyExif(crop.filePath, tmpFile.getAbsolutePath());

                                // The input file is deleted only when the incoming extras said
                                // this screen owns it.
                                if (crop.deleteInputFileOnExit) {
                                    File f = new File(crop.filePath);
                                    f.delete();
                                }

                                String qualifier = getPackageName();

                                // Pass new temp file path after crop
                                finalExtras.putString(qualifier+"filePath", tmpFile.getAbsolutePath());
                                finalExtras.putBoolean(qualifier+"deleteInputFileOnExit", true);
                                finalExtras.remove(qualifier+"rotation");
                            }
                            catch (IOException ie)
                            {
                                Logger.debug(ie.getMessage());
                                progressBar.setVisibility(ProgressBar.INVISIBLE);
                                // On a write failure the screen stays where it is and does not
                                // start ApplyFilters.
                                return;
                            }
                            finally
                            {
                                FileUtils.closeQuietly(os);
                            }
                        }
                    }

                    String qualifier = getPackageName();
                    finalExtras.remove(qualifier+"mediaOrigin");

                    intent.putExtras(finalExtras);
                    progressBar.setVisibility(ProgressBar.INVISIBLE);

                    // Request code 11 is the one onActivityResult checks for this flow.
                    startActivityForResult(intent, 11);
                }
            });
        }
    }

    /**
     * Cached per process and shared by all instances; -1 means ActivityManager has not been asked
     * yet.
     */
    private static int memoryClass = -1;

    private int getMaxDimension() {

        if (memoryClass < 0) {
            ActivityManager am = ((ActivityManager) this.getSystemService( ACTIVITY_SERVICE ));
            memoryClass = am.getMemoryClass();
        }

        // The memory class is the per-app heap limit in megabytes, so heaps above 16 MB get the
        // larger target width.
        if (memoryClass > 16) {
            return AppConfig.getLargeImageWidth();
        } else {
            return AppConfig.getImageWidth();
        }
    }

    /**
     * Decodes with the incoming rotation plus the tool's rotation and flip. An OutOfMemoryError is
     * logged and leaves the bitmap field as it was.
     */
    public void loadBitmap() {
        try {
            bitmap = ImageUtil.decodeSampledBitmap(
                    this.filePath, getMaxDimension(), this.rotation+Tool.getRotation(), Tool.isFlipped());
        }
        catch (OutOfMemoryError oome)
        {
            Logger.debug("Got out of memory error");
        }
    }

    public void decodeScaledBitmap() {

        // The multiplier is how many times the target width the source is decoded at, so that a
        // small crop still keeps enough resolution.
        int retryMultiplier = 1;

        if (Tool.isCropped()) {

            // Recalculate retry multiplier only if cropped vertically or horizontally.
            float scale = Tool.getWidthPercent();

            if (Tool.getHeightPercent() > scale) {
                scale = Tool.getHeightPercent();
            }

            // Check every time on how much we need to scale original resolution.
            if (scale < 0.5) {
                retryMultiplier = 3;
            } else if (scale < 0.95) {
                retryMultiplier = 2;
            }

            // Smaller heaps cap the multiplier: below 40 MB it is at most 2, and below 20 MB it is
            // 1. If getMaxDimension has not run yet, memoryClass is still -1 here, so the cap
            // falls to 1.
            if (memoryClass < 40) {
                if (retryMultiplier > 2) {
                    retryMultiplier = 2;
                }
            }

            if (memoryClass < 20) {
                if (retryMultiplier > 1) {
                    retryMultiplier = 1;
                }
            }
        }

        // Each failed attempt lowers the multiplier, so the next one decodes a smaller bitmap
        while (retryMultiplier > 0) {

            Bitmap tmp = null, tmp2 = null;

            try {
                if (!Tool.isCropped()) {
                    // Straight scaling, just use sampling directly
                    tmp = ImageUtil.decodeSampledBitmap(
                            this.filePath, getMaxDimension(), this.rotation + Tool.getRotation(), Tool.isFlipped());
                } else {

                    // If something is cropped, need to first load wider bitmap and then crop from that
                    tmp2 = ImageUtil.decodeSampledBitmap(
                            this.filePath, getMaxDimension()*retryMultiplier, this.rotation + Tool.getRotation(), Tool.isFlipped());
                    // The wide decode is cropped and then scaled back to the normal maximum
                    // dimension.
                    tmp = FilterEffects.cropAndScale(tmp2, getMaxDimension());

                    // cropAndScale can hand back its input, and in that case the source must not
                    // be recycled because it is the result.
                    if (tmp2 != tmp) {
                        tmp2 = BitmapUtils.recycleBitmap(tmp2);
                    }
                }

                this.bitmap = tmp;
                return;
            } catch(OutOfMemoryError oome) {
                --retryMultiplier;
            }

            // After an out-of-memory failure, any partial bitmaps are released before the next,
            // smaller attempt.
            BitmapUtils.recycleBitmap(tmp2);
            BitmapUtils.recycleBitmap(tmp);
            Logger.debug("Got out of memory error: Retry count:" + (5-retryMultiplier));
        }
    }

    @Override
    public void onResume() {
        progressBar.setVisibility(ProgressBar.VISIBLE);

        // Decoding happens off the UI thread, while the view update and the rebuilding of the tool
        // buttons must run on it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                loadBitmap();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                        // Rebuilding after setImageBitmap lets setupCrop see the real image size
                        // that AFImageView now reports.
                        showFilters(Tool.class);
                        progressBar.setVisibility(ProgressBar.INVISIBLE);
                    }
                });
            }
        });
        thread.start();

        super.onResume();
    }

    private void recycleBitmap()
    {
        bitmap = BitmapUtils.recycleBitmap(bitmap);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The bitmap is detached from the view first, so the view never draws a recycled bitmap.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        recycleBitmap();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Just an extra step to make sure bitmap is really recycled
        recycleBitmap();
    }

    @Override
    public void onBackPressed() {
        // 1 goes back to the camera, 2 goes back to the gallery, and any other value just closes
        // the screen.
        switch (this.mediaOrigin) {
            case 1:
                helper.startCameraCapture();
                break;
            case 2:
                helper.startGalleryPick();
                break;
            default:
                this.finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result from ApplyFilters closes this screen; a cancel leaves the user
        // here to adjust the crop again.
        if (requestCode == 11) { // TODO: Make a constant
            if (resultCode == RESULT_OK)
                this.finish();
        } else {
            // Results for any other request are handed to the base class unless they were
            // cancelled, and are then passed upward, and the screen closes in both cases.
            if (resultCode != RESULT_CANCELED) {
                super.onActivityResult(requestCode, resultCode, data);
            }

            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Show available tools for selection
     *
     * @param aType converter type whose candidates are listed
     */
    private void showFilters(final Class<? extends Converter> aType) {
        // Clears the old overlay and touch handling before the button strip is rebuilt from
        // scratch.
        removeCropView();

        List candidates = ConverterRegistry.getConverters(aType);

        final LinearLayout filterCandidatesView = (LinearLayout)findViewById(R.id.filterCandidatesView);

        filterCandidatesView.removeAllViews();

        if (cropView != null) {
            drawingFrame.setEnabled(false);
            cropView.setVisibility(View.INVISIBLE);
        }

        List<Bitmap> masks = new ArrayList<Bitmap>();

        final ApplyCrop crop = this;

        for(Converter f : (List<Converter>)candidates)
        {
            LinearLayout filteredImageView = (LinearLayout)inflater.inflate(R.layout.cropbutton, null);
            filterCandidatesView.addView(filteredImageView);

            TextView filterLabel = (TextView)filteredImageView.findViewById(R.id.filterLabel);
            filterLabel.setText(f.getName());

            ImageView filterView = (ImageView) filteredImageView.findViewById(R.id.filterImage);
            filterView.setBackgroundDrawable(null);

            // The active icon marks the current tool, or the converter named "None" when there is
            // no tool yet.
            if ((toolSet.getTool() != null && f.getName().equals((toolSet.getTool()).getName()))
                || (toolSet.getTool() == null && f.getName().equals("None"))) {
                filterView.setImageBitmap(loadAssetBitmap(f.getActiveIconImageFile()));
            } else {
                filterView.setImageBitmap(loadAssetBitmap(f.getIconImageFile()));
            }

            if (f instanceof Tool) {
                // The matching tool becomes current. Clearing the stored matrix makes setupCrop
                // start from that tool's initial rectangle.
                if ((toolSet.getTool() != null && f.getInternalName().equals((toolSet.getTool()).getInternalName()))
                    || (toolSet.getTool() == null && f.getInternalName().equals("Crop_None"))) {
                    filteredImageView.setSelected(true);
                    toolSet.setTool((Tool)f);

                    cropTracker.clearCropMatrix();
                    setupCrop(toolSet.getTool());
                }
            }

            filteredImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label text holds the converter's display name, which is what the
                    // registry lookup uses.
                    String selectedName = (String) ((TextView) v.findViewById(R.id.filterLabel)).getText();
                    Tool tool = (Tool) ConverterRegistry.getConverter(aType, selectedName);

                    // Choosing a tool discards the previous crop rectangle and resets the tool's
                    // scale before a new overlay is built.
                    Tool.resetCropRectangle();
                    tool.setScale();
                    toolSet.setTool(tool);

                    removeCropView();
                    v.setSelected(true);
                    setupCrop(toolSet.getTool());
                }
            });
        }

        // Rotate bar logic
        View rotateBarView = findViewById(R.id.rotateBarView);
        if (rotateBarView != null) {
            rotateBarView.setVisibility(View.VISIBLE);

            Button rotateButton = (Button) findViewById(R.id.rotateCW);
            if (rotateButton != null) {
                rotateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The preview changes only when rotateAndMirror returns a bitmap.
                        // setupCrop then picks up the new width and height that AFImageView
                        // records, for example after a 90° turn.
                        toolSet.getTool().rotateCW();
                        Bitmap tmp = FilterEffects.rotateAndMirror(crop.bitmap, Tool.getRotation(), Tool.isFlipped());
                        if (tmp != null) {
                            imageView.setImageBitmap(tmp);
                        }
                        setupCrop(toolSet.getTool());
                    }
                });
            }

            Button rotateLeftButton = (Button) findViewById(R.id.rotateCCW);
            if (rotateLeftButton != null) {
                rotateLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolSet.getTool().rotateCCW();
                        Bitmap tmp = FilterEffects.rotateAndMirror(crop.bitmap, Tool.getRotation(), Tool.isFlipped());
                        if (tmp != null) {
                            imageView.setImageBitmap(tmp);
                        }
                        setupCrop(toolSet.getTool());
                    }
                });
            }

            Button flipButton = (Button) findViewById(R.id.flip);
            if (flipButton != null) {
                flipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolSet.getTool().flip();
                        Bitmap tmp = FilterEffects.rotateAndMirror(crop.bitmap, Tool.getRotation(), Tool.isFlipped());
                        if (tmp != null) {
                            imageView.setImageBitmap(tmp);
                        }
                        setupCrop(toolSet.getTool());
                    }
                });
            }
        }
    }

    /**
     * The cropView field keeps its reference after removal; only the frame's child and its touch
     * listener are cleared.
     */
    private void removeCropView() {

        if (drawingFrame != null) {

            if (cropView != null) {
                drawingFrame.removeView(cropView);
            }
            drawingFrame.setOnTouchListener(null);
        }
    }

    private void setupCrop(Tool tool) {
        removeCropView();

        // A scale of -1 or less on either axis means this tool gets no overlay at all.
        if (tool != null && (tool.getScaleX() > -1 && tool.getScaleY() > -1)) {
            // These are the bitmap's pixel sizes, not the view's, and both are 0 before any bitmap
            // is set.
            int w = imageView.getImageWidth();
            int h = imageView.getImageHeight();

            cropTracker.setViewWidth(w);
            cropTracker.setViewHeight(h);

            // Calculate the bounds of the displayed drawing
            final RectF drawingBounds;
            drawingBounds = new RectF(0, 0, w, h);

            Matrix inverseMatrix;
            try {
                // The image matrix maps bitmap pixels into the view's content area, and the
                // padding shift moves that into frame coordinates. mapRect then turns the image
                // bounds into on-screen bounds.
                inverseMatrix = imageView.getImageMatrix();
                if (!inverseMatrix.postTranslate(
                        imageView.getPaddingLeft(), imageView.getPaddingTop())) {
                    throw new RuntimeException("cannot transform image matrix");
                }

                if (!inverseMatrix.mapRect(drawingBounds)) {
                    throw new RuntimeException("cannot transform drawing bounds");
                }
            } catch (Exception e) {
                Logger.logError(Log.getStackTraceString(e));
                // If either step fails, an identity matrix is used, and the overlay then works
                // directly in image coordinates.
                inverseMatrix = new Matrix();
            }

            // Calculate previous transform
            Matrix matrix = null;

            // The previous overlay is restored only while Tool still reports a crop; otherwise the
            // tool's initial rectangle is used.
            if (Tool.isCropped()) {
                matrix = cropTracker.getCropMatrix();
            }

            if (matrix == null) {
                // The tool's four initial values, computed from the image size, go into a
                // transform with no rotation, which is then mapped into frame coordinates.
                int set[] = tool.getInitialCropWidthAndHeight(w, h);
                CropTransform transform = new CropTransform(set[0], set[1], set[2], set[3], 0.0f);
                matrix = transform.toMatrix();
                matrix.postConcat(inverseMatrix);
            }

            // The tracker keeps the inverse, so that every overlay change can be mapped back to
            // image fractions.
            cropTracker.setInverseMatrix(inverseMatrix);

            // Prepare crop view
            cropView = new CropView(this, CropView.CropShape.values()[0]);

            cropView.setTransform(new CropTransform(matrix));
            cropView.setOuterRect(drawingBounds);

            drawingFrame.addView(cropView);

            final TouchController<CropHandler> crop =
                    new TouchController<CropHandler>(
                            new CropHandler(
                                    drawingBounds,
                                    cropView,
                                    cropTracker,
                                    (tool.getScaleX() != 0 && tool.getScaleY() != 0)),
                            (byte) 0
                    );

            drawingFrame.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event)
                {
                    return crop.onTouchEvent(event);
                }
            });

            // Pushing the starting transform right away makes Tool's crop rectangle match the
            // overlay before any touch happens.
            cropTracker.onTransformChanged(cropView.getTransform());
        }
    }

    private Bitmap loadAssetBitmap(String aFileName){
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assets.open("filters/" + aFileName);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inScaled false keeps the icon at its stored pixel size, with no density scaling; any
            // failure returns null.
            opts.inScaled = false;
            bitmap = BitmapFactory.decodeStream(istr, null, opts);
        }
        catch(Exception e)
        {
            Logger.debug(e.getMessage());
        }
        finally {
            FileUtils.closeQuietly(istr);
        }

        return bitmap;
    }
}
