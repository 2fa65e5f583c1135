/*
 * Lets the user choose a crop of an image file, optionally rotating or flipping it first, and
 * writes the cropped result as a JPEG to an output URI named in the launching intent's extras.
 * Rotation, flip and the crop rectangle live in static Tool state. The preview is decoded with the
 * current rotation and flip, and CropTouchListener turns the overlay's transform into a crop
 * rectangle given as fractions of the image. Saving decodes the file again at a higher resolution
 * and crops it with that state. The overlay is built from the photo view's image matrix, so it
 * must be created only after the bitmap has been set on that view.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.filters.FilterEffects;
import com.welsazo.android.crop.CropCallback;
import com.welsazo.android.common.filters.DrawingTouchHandler;
import com.welsazo.android.common.filters.DrawingView;
import com.welsazo.android.crop.CropTransform;
import com.welsazo.android.common.util.BitmapUtils;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.core.AppSettings;
import com.welsazo.android.filters.AFImageView;
import com.welsazo.filters.Tool;

import ext.touch.multitouch.controller.TouchController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class UserProfilePhotoCrop extends VLSBaseActivity
{

    private AFImageView photoView;
    private DrawingView drawingView;
    private FrameLayout drawingFrame;

    private String inputFilePath;
    /**
     * Destination of the saved JPEG, built from the "output-path" extra; the result intent carries
     * it as its action string.
     */
    private Uri outputUri = null;
    private int rotation;
    private int mediaOrigin;

    private ProgressBar loadingBar;
	/**
	 * Current decoded image: first the preview from loadScaledBitmap, then the cropped image from
	 * loadCroppedBitmap just before saving.
	 */
	private Bitmap bitmap = null;
	private LinearLayout rootLayout;
	
	private CropTouchListener cropListener;
	
	private String cropName;
	private int maxImageSize;
	private Tool tool;
	/**
	 * Set by loadCroppedBitmap when even the smallest size runs out of memory, so that
	 * saveAndFinish stops and leaves finishing to the error dialog.
	 */
	private boolean cropFailed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cropuserprofileimage);

        getHelper().bindHeaderButtons();
        
        getHelper().hideCameraButton();

        getHelper().hideHomeIcon();
        
        cropListener = new CropTouchListener();
        
        rootLayout = (LinearLayout)findViewById(R.id.activityRoot);
        
        drawingFrame = (FrameLayout)findViewById(R.id.drawingFrame);

        Bundle extra = ensureExtras(savedInstanceState);
        if (extra != null) {
            String prefix = getPackageName();
            mediaOrigin = extra.getInt(prefix + "mediaOrigin");
            inputFilePath = extra.getString(prefix + "inputFilePath");
            rotation = extra.getInt(prefix + "rotation", 0);
            String outputPath = extra.getString(prefix + "output-path");
            File outputFile = new File(outputPath);
            outputUri = Uri.fromFile(outputFile);
            cropName = extra.getString(prefix + "cropName");
            // Falls back to the app-wide maximum when the extra is absent.
            maxImageSize = extra.getInt(prefix + "maxImageSize", AppSettings.getMaxImageSize());
        }
        
        if (StringUtil.isBlank(cropName)) {
        	cropName = "Crop_1x1";
        }
        

        photoView = (AFImageView)findViewById(R.id.imageToEdit);

        loadingBar = (ProgressBar)findViewById(R.id.loadingProgress);
        loadingBar.setVisibility(View.INVISIBLE);

        // Tool.getRotation, isFlipped, isCropped and setCropRect are static, so reset is called
        // before this screen's own Tool is set up for cropName.
        Tool.reset();
        
        tool = new Tool();
        tool.setInternalName(cropName);
        tool.setScale();
        
        getHelper().hideCameraButton();

        View nextButton = getHelper().showNextButton(R.string.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					saveAndFinish();
				}
			});
        }
    }

    /**
     * Loads the preview at maxImageSize / factor. Each out-of-memory failure retries with factor +
     * 1 until factor 3; for 1024 that gives 1024, 512, 341. The image is swapped in on the UI
     * thread, and the old bitmap is recycled only after the view holds the new one. onResume's
     * thread and the rotate and flip buttons both call it, so it holds the lock that
     * recycleBitmap takes.
     */
    private synchronized void loadScaledBitmap(int factor) {

    	int imageSize = maxImageSize / factor;

    	final Bitmap oldBitmap = bitmap;
        try {
        	bitmap = ImageUtil.decodeSampledBitmap(inputFilePath, imageSize, Tool.getRotation(), Tool.isFlipped());
            
            UserProfilePhotoCrop.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		            if (bitmap != null && !bitmap.isRecycled()) { 
		            	photoView.setImageBitmap(bitmap);
		            }
		            
		            if (oldBitmap != bitmap) {
		            	BitmapUtils.recycleBitmap(oldBitmap);
		            }				
				}
			});           
        }
        catch (OutOfMemoryError e) {
        	Logger.logError("Got out of memory error for imageSize=" + imageSize);
        	if (factor >= 3) {
        		runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				Dialogs.createDialogFromResource(UserProfilePhotoCrop.this, android.R.drawable.ic_dialog_alert, R.string.error_could_no_complete_due_to_low_memory, (Runnable) null).show();
        			}
        		});
        		return;
        	}
        	loadScaledBitmap(factor + 1);
        }    	
    }	
    
	public void loadCroppedBitmap(int factor) {
		
        // Decodes at twice the target size and, when a crop rectangle is set, passes the result to
        // FilterEffects.cropAndScale with imageSize. With maxImageSize 1024 and factor 1 the
        // decode asks for 2048 and the crop is scaled to 1024.
        int imageSize = maxImageSize / factor;
        try {
        	bitmap = ImageUtil.decodeSampledBitmap(inputFilePath, 2*imageSize, Tool.getRotation(), Tool.isFlipped());
            if (Tool.isCropped()) {
            	bitmap = FilterEffects.cropAndScale(bitmap, imageSize);
            }
        }
        catch (OutOfMemoryError e) {
        	Logger.logError("Got out of memory error for imageSize=" + imageSize);
        	// On the third failure the dialog's action finishes the activity, and cropFailed tells
        	// saveAndFinish to neither write nor finish itself.
        	if (factor >= 3) {
        		cropFailed = true;
        		Dialogs.createDialogFromResource(this, android.R.drawable.ic_dialog_alert, R.string.error_could_no_complete_due_to_low_memory, new Runnable() {
					
					@Override
					public void run() {
						finish();						
					}
				}).show();
        		return;
        	}
        	loadCroppedBitmap(factor + 1);
        }

	}    

    

    @Override
    public void onResume() {
        super.onResume();

        // The bar stays visible until both the background load and the overlay setup have run.
        loadingBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
            	            	
            	// Decoding runs off the UI thread. The image swap that loadScaledBitmap queues
            	// reaches the UI thread before the overlay task queued next, so initCropOverlay
            	// reads the new image's size from photoView.
            	loadScaledBitmap(1);
            	
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initCropOverlay(tool);
                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).start();

        // Runs on each resume; setting the listeners again replaces the earlier ones.
        setupRotateControls();
    }

    /**
     * Synchronized with loadScaledBitmap, so the field is not recycled while a load is replacing
     * it; the field keeps whatever BitmapUtils.recycleBitmap returns.
     */
    private synchronized void recycleBitmap() {
    	bitmap = BitmapUtils.recycleBitmap(bitmap);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (photoView != null) {
        	// The view drops its reference before the bitmap is recycled, so it does not draw a
        	// recycled bitmap.
        	photoView.setImageBitmap(null);
        }
        recycleBitmap();
    }

    /**
     * Removes the previous overlay and its touch handler, so repeated initCropOverlay calls do not
     * stack overlays in the frame.
     */
    private void clearDrawingView() {
        if (drawingFrame != null) {
            if (drawingView != null) {
                drawingFrame.removeView(drawingView);
            }
            drawingFrame.setOnTouchListener(null);
        }
    }

    private void setupRotateControls() {
        View rotateBarView = findViewById(R.id.rotateBarView);
        if (rotateBarView != null) {
            rotateBarView.setVisibility(View.VISIBLE);

            Button rotateCWButton = (Button)findViewById(R.id.rotateCW);
            if (rotateCWButton != null) {
                rotateCWButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// On the UI thread, runOnUiThread inside loadScaledBitmap runs at once, so the
                	// overlay below is built for the rotated image.
                	tool.rotateCW();
                	loadScaledBitmap(1);
                    initCropOverlay(tool);
                }
            });
            }

            Button rotateCCWButton = (Button)findViewById(R.id.rotateCCW);
            if (rotateCCWButton != null) {

                rotateCCWButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	tool.rotateCCW();
                    	loadScaledBitmap(1);
                        initCropOverlay(tool);
                    }
                });
            }

            Button flipButton = (Button)findViewById(R.id.flip);
            if (flipButton != null) {

                flipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	tool.flip();
                        
                    	loadScaledBitmap(1);
                        initCropOverlay(tool);
                    }
                });
            }
        }
    }

 
    /**
     * Builds the crop overlay over the photo view. bounds starts as the image rectangle in bitmap
     * pixels and is mapped into frame coordinates by the view's image matrix plus padding; it is
     * then given to the overlay's edges and to the touch handler. The starting crop is the stored
     * crop matrix when a crop exists; otherwise it is the tool's initial crop size, mapped into
     * frame coordinates.
     */
    private void initCropOverlay(Tool tool)
    {
        clearDrawingView();
        
        int pivotX = photoView.getImageWidth();
        int pivotY = photoView.getImageHeight();
        
        cropListener.setImageWidth(pivotX);
        cropListener.setImageHeight(pivotY);

        int left = 0;
        int top = 0;
        int right = pivotX;
        int bottom = pivotY;

        RectF bounds = new RectF(left, top, right, bottom);
        
        Matrix imageTransformMatrix = null;
        try {
            imageTransformMatrix = new Matrix(photoView.getImageMatrix());

            // The image matrix does not include the view's padding, so the padding is added to
            // reach the view's own coordinates.
            boolean result = imageTransformMatrix.postTranslate(photoView.getPaddingLeft(), photoView.getPaddingTop());
            if (!result) {
                throw new RuntimeException("cannot transform image matrix");
            }

            result = imageTransformMatrix.mapRect(bounds);
            if (!result) {
                throw new RuntimeException("cannot transform drawing bounds");
            }
        }
        catch (Exception e) {
        	Logger.logError(Log.getStackTraceString(e));
        	// If either step fails, an identity matrix is used from here on.
        	imageTransformMatrix = new Matrix();
        }

        Matrix drawingMatrix = null;
        
        if (Tool.isCropped()) {
            // The stored matrix is already in frame coordinates, so reusing it keeps the user's
            // last crop when the overlay is rebuilt.
            drawingMatrix = cropListener.getCropMatrix();
        }
        
        
        if (drawingMatrix == null) {
            int[] i = tool.getInitialCropWidthAndHeight(pivotX, pivotY);
        	// The four values from getInitialCropWidthAndHeight go into a CropTransform whose last
        	// argument is 0, and the image matrix then moves it from bitmap pixels into frame
        	// coordinates.
        	drawingMatrix = (new CropTransform(i[0], i[1], i[2], i[3], 0.0f)).toMatrix();
        	drawingMatrix.postConcat(imageTransformMatrix);
        }


        // Stored inverted, so CropTouchListener can map the overlay back into bitmap pixels.
        cropListener.setInverseMatrix(imageTransformMatrix);
        
        DrawingView.Shape shape = DrawingView.Shape.values()[0];
        drawingView = new DrawingView(this, shape);
        drawingView.setDrawingTransformation(new CropTransform(drawingMatrix));
        drawingView.setupEdges(bounds, true, true);

        drawingFrame.addView(drawingView);

        
        // The crop keeps a fixed aspect ratio only when both of the tool's scale values are
        // nonzero.
        final boolean fixedRatio = tool.getScaleX() != 0 && tool.getScaleY() != 0;
        
        final TouchController<DrawingTouchHandler> touchHandler = new TouchController<>(new DrawingTouchHandler(
                                bounds,
                                drawingView,
                                cropListener,
                                fixedRatio,
                                false,
                                true));
        drawingFrame.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View view, MotionEvent event) {
        		return touchHandler.onTouchEvent(event);
        	}
        });
        
        // Pushes the starting overlay into Tool's crop rectangle, so saving without touching the
        // overlay still uses it.
        cropListener.onTransformChanged(drawingView.getTransformation());
    }
    
    
    /**
     * Receives overlay changes, keeps the last transform in frame coordinates and writes the
     * matching crop rectangle into Tool as fractions of the image size. It also gates touches by
     * disabling and re-enabling the root layout.
     */
    private class CropTouchListener implements CropCallback
    {
    	
        private int imageWidth;
        private int imageHeight;
        private Matrix inverseMatrix;
        private Matrix cropMatrix = null;
        
        public CropTouchListener() {
        }

        public void setImageWidth(int width) {
            imageWidth = width;
        }
        
        public void setImageHeight(int height) {
            imageHeight = height;
        }
        
        public Matrix getCropMatrix() {
        	return cropMatrix;
        }
        
        public void setCropMatrix(Matrix matrix) {
        	if (matrix == null) { 
        		cropMatrix = null; 
        	}
        	cropMatrix = new Matrix(matrix);
        }
        
    	@Override
    	public boolean isAspectLocked() {
    		
    		boolean result = false;
    		
            // Returns true only while the root layout is enabled, and disables it at once; it
            // stays disabled until onTransformChanged calls enableTouch.
            if (UserProfilePhotoCrop.this.rootLayout.isEnabled()) {
            	result = true;
            	UserProfilePhotoCrop.this.rootLayout.setEnabled(false);
            }
    		return result;
    	}
    	
        @Override
        public void refresh() {
            
        }
        
    	public void enableTouch() {
            UserProfilePhotoCrop.this.rootLayout.setEnabled(true);
    	}    	
        
        public void setInverseMatrix(Matrix m) {
        	inverseMatrix = new Matrix();
        	m.invert(inverseMatrix);
        }

        @Override
        public void onTransformChanged(CropTransform drawingTransform) {
        	
        	Matrix matrix = drawingTransform.toMatrix();
        	// The copy is stored before postConcat changes the matrix, so the saved crop stays in
        	// the frame coordinates that initCropOverlay expects.
        	setCropMatrix(matrix);
        	matrix.postConcat(inverseMatrix);
        	drawingTransform = new CropTransform(matrix);
        	// Each edge is the translation minus or plus half the scale: with imageWidth 1000, a
        	// scale of 500 and a translation of 500, left is 250 / 1000 = 0.25 and right is 0.75.
        	float left = -0.5f * drawingTransform.getScaleX() + drawingTransform.getTranslateX();
        	float right = 0.5f * drawingTransform.getScaleX() + drawingTransform.getTranslateX();
        	
        	left /= imageWidth;
        	right /= imageWidth;
        	
        	float top = -0.5f * drawingTransform.getScaleY() + drawingTransform.getTranslateY();
        	float bottom = 0.5f *  drawingTransform.getScaleY() + drawingTransform.getTranslateY();
        	
        	top /= imageHeight;
        	bottom /= imageHeight;
        	
        	Tool.setCropRect(left, top, right, bottom);
        	
            enableTouch();
        }
    	
    }    

    
    
    
	
    private void saveAndFinish() {

    	// Cleared first so that a flag left from an earlier attempt does not stop this save.
    	cropFailed = false;
    	// Replaces the preview held in bitmap with the cropped image decoded for maxImageSize.
    	loadCroppedBitmap(1);
        if (cropFailed) {
        	return;
        }
        // Without an output URI or a bitmap the activity finishes without setting a result.
        if (outputUri != null && bitmap != null) {
        	OutputStream localOutputStream = null;        	
            try {
            	
            	localOutputStream = getContentResolver().openOutputStream(outputUri);
            	if (localOutputStream != null) {
            		// Quality 100; if the resolver returns no stream nothing is written, yet
            		// RESULT_OK is still set below.
            		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, localOutputStream);
            	}
            }
            catch (IOException e) {
            	Logger.logError("Cannot open file: " + outputUri + e);
            	// If the stream cannot be opened, the activity finishes without setting a result.
            	finish();
            	return;
            }
            finally {
            	FileUtils.closeQuietly(localOutputStream);
            }
            
            Bundle bundle = new Bundle();
            // The result carries the output URI as the intent's action string, along with an empty
            // bundle of extras.
            Intent answer = new Intent(outputUri.toString()).putExtras(bundle);

            setResult(RESULT_OK, answer);
        }
        
        finish();
    }

}
