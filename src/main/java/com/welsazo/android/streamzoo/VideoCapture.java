package com.welsazo.android.streamzoo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records video to the path passed in the extras. It finishes with RESULT_OK after handing the
 * file to MediaStoreRegistrar, or with RESULT_CANCELED on any failure.
 */
public class VideoCapture extends VLSBaseActivity 
{
	// local variables
	private SurfaceView preview = null;
	private MediaRecorder recorder = null;
	private Camera camera = null;
	private Timer timer = null;
	private FrameLayout frame;
	private Display display;
	private TextView timeLabel;
	private ToggleButton flashToggle;
	
	// outside request filepath
	private String requestedPath;
	
	// package visible so accessible from the media store registrar
	String outputPath;
	String mimeType;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// set the view
		setContentView(R.layout.videorecorder);
		
		// always chain
		super.onCreate(savedInstanceState);
		
		// get the filepath passed in if it exists
		Bundle params = getIntent().getExtras();
		if (params != null)
		{
			// The key is the package name joined directly to "filepath" with no separator, e.g.
			// package "a.b" gives "a.bfilepath".
			requestedPath = params.getString(getPackageName() + "filepath");
		}
		
		// Without a path the activity finishes and skips the setup below.
		if (StringUtil.isNotBlank(requestedPath))
		{
			outputPath = requestedPath;
		}
		else
		{
			// finish immediately
			finish();
			return;
		}
		
		// set the exception handler
		final VideoCapture activity = this;
		final Thread.UncaughtExceptionHandler previousHandler = Thread.currentThread().getUncaughtExceptionHandler();
		// Installed on the thread running onCreate, so a crash there still releases the camera and
		// recorder and returns a cancelled result.
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
		{
	        public final void uncaughtException(Thread thread, Throwable ex) 
	        {
	        	Logger.logError("Stack trace: " + Log.getStackTraceString(ex));
	        	
	        	// free resources until the finish
	        	activity.releaseAll();
	        	activity.finishWithResult(false);
	        	previousHandler.uncaughtException(thread, ex);
	        }
		});
		
		// get the device display
		display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// get the frame
		frame = (FrameLayout) findViewById(R.id.videoFrame);
		
		// get the recorder preview surface (full screen)
        preview = (SurfaceView) findViewById(R.id.recorder_surface);
        SurfaceHolder holder = preview.getHolder();
        holder.addCallback(new PreviewCallback());
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // get the button
        Button captureButton = (Button) findViewById(R.id.recorder_button);
        if (captureButton != null)
	    {
	    	// set the button to the initial state
    		captureButton.setBackgroundResource(R.drawable.camera_record_button);
    		
	        // set button listeners
			RecordButtonListener listener = new RecordButtonListener();
	    	captureButton.setOnClickListener(listener);
	    }
	    
		// open the camera and check for the flash feature
		camera = Camera.open();
		// The camera is locked only to read its parameters. It is unlocked afterwards because
		// MediaRecorder.setCamera needs an unlocked camera.
		camera.lock();
		boolean flashIsSupported = false;
		{
			List<String> supportedModes = camera.getParameters().getSupportedFlashModes();
			// getSupportedFlashModes may return null, so null counts as no torch support.
			if ((null != supportedModes) && supportedModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
			{
				flashIsSupported = true;
			}
		}
		camera.unlock();
		
		// setup the flash toggle
        flashToggle = (ToggleButton) findViewById(R.id.recorder_flash);
        if (flashIsSupported)
        {
        	// add a listener for the toggle here
    		flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    		{
    			@Override
    			public void onCheckedChanged(CompoundButton button, boolean value) 
    			{	
    				// Reachable only before recording, because the toggle is hidden once recording
    				// starts. The recorder is released first so the camera can be relocked to
    				// change the flash mode, then a new recorder is prepared.
    				try
    				{
    					// release the recorder
    					releaseRecorder();
    					
    					// update the camera params with new flash state
    					camera.lock();
    					Camera.Parameters params = camera.getParameters();
    					params.setFlashMode((value) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    					camera.setParameters(params);
    					camera.unlock();

    					// prepare the recorder again
    					startRecording(preview.getHolder());
    				}
    				catch (Throwable t)
    				{
    					// log
    					Logger.logError(t.getMessage());
    					
    					// free resources until the finish
    					releaseAll();
    					finishWithResult(false);
    				}
    			}
    		});
        }
        else
        {
        	flashToggle.setVisibility(View.GONE);
        }
		
        // hide the time label until the recording has started
        timeLabel = (TextView) findViewById(R.id.timeLabel);
        timeLabel.setVisibility(View.GONE);
        
        // show the orientation warning when started in portrait
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
	    	// The dialog is shown from its own thread with its own Looper. Looper.loop blocks, so
	    	// that thread stays alive until its looper quits, which it does once the dialog is gone.
	    	new Thread()
	    	{
	    		public void run()
	    		{
	    			Looper.prepare(); //For Preparing Message Pool for the child Thread
	    			AlertDialog warning = Dialogs.createDialogFromResource(
	    				activity,
	    				android.R.drawable.ic_dialog_alert,
	    				R.string.warning_video_capture_orientation_potrait,
	    				null
	    			);
	    			warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    				public void onDismiss(DialogInterface dialog) {
	    					Looper.myLooper().quit();
	    				}
	    			});
	    			warning.show();
	    			Looper.loop(); //Loop in the message queue
	    		}
	    	}.start();
		}
		
		// force landscape orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	// warn when the device is switched to portrait mode
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    display.getOrientation();
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	    {
	    	Toast.makeText(getBaseContext(), R.string.warning_video_capture_orientation_potrait, Toast.LENGTH_LONG).show();
	    }
	}
	
	@Override
	public void onPause() 
	{
		// always chain first
		super.onPause();
		
		// free resources until the finish
		releaseAll();
		
    	// Any pause ends the capture; the activity never resumes with a camera.
    	finish();
	}
	
	// prepare the recorder
	private synchronized void startRecording(final SurfaceHolder holder)
	{
		// Builds and prepares a recorder but does not start it; the record button starts it.
		// Synchronized with the release methods, which can run from listeners and the crash
		// handler.
		final VideoCapture activity = this;
		recorder = new MediaRecorder();
		recorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
		{
			@Override
			public void onError(MediaRecorder mr, int what, int extra)
			{
				Logger.logError("Recorder Error: what=" + what + ", extra=" + extra);
			}
		});
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
		{
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra)
			{
				switch (what)
				{
					// Both limits end the capture the same way as the stop button: release,
					// register the file on a background thread, then finish with RESULT_OK.
					case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
						Toast.makeText(activity, R.string.video_reached_max_duration, Toast.LENGTH_LONG).show();
						activity.releaseAll();         					
						(new Thread(new MediaStoreRegistrar(activity))).start();
						activity.finishWithResult(true);
						break;
					case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
						Toast.makeText(activity, R.string.video_reached_max_filesize, Toast.LENGTH_LONG).show();
						activity.releaseAll();         					
						(new Thread(new MediaStoreRegistrar(activity))).start();
						activity.finishWithResult(true);
						break;
				}
			}
		});
  		// Uses the camera opened and unlocked in onCreate.
  		recorder.setCamera(camera);
		
		// default sources
		recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
    	// MediaRecorder requires the sources before the output format, and the format before size,
    	// encoders and output file. Otherwise it throws IllegalStateException.
    	recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

    	// set our chosen format
    	recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);

		// set our max duration
		recorder.setMaxDuration(AppConfig.getInt("videoMaxDuration"));
		
		// set our max filesize
		recorder.setMaxFileSize(AppConfig.getInt("videoMaxFileSize"));
    		    	
    	// set the resolution 
    	{
    		// get the resolution of the phone display (and map to a proper video width and height)
    		int width = display.getWidth();
    		int height = display.getHeight();
    		// E.g. a display of 854x480 records at 640x480, 480x320 records at 480x320, and
    		// 320x240 keeps the display size with its own orientation.
    		if ((Math.max(width, height) >= 640) && (Math.min(width, height) >= 480))
    		{
    			// max quality if we can support it
    			width = 640;
    			height = 480;
    		}
    		else if ((Math.max(width, height) >= 480) && (Math.min(width, height) >= 320))
    		{
    			height = 320;
    			width = 480;
    		}
    		else
    		{
    			// use the display resolution
    		}
    		
    		// set the chosen resolution
    		recorder.setVideoSize(width, height);
    		
    		// maintain aspect ratio based on the resolution
    		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
    		
    		// center justify
    		params.gravity = Gravity.CENTER;
    		
    		// set based on the resolution
    		params.height = FrameLayout.LayoutParams.MATCH_PARENT;
    		params.width = FrameLayout.LayoutParams.MATCH_PARENT;
    		
    		// compute the other dimension for aspect
    		if (display.getWidth() > display.getHeight())
            {
    			// height is full screen
    			params.width = (width * display.getHeight()) / height;
            }
            else
            {
            	// width is full screen
            	params.height = (height * display.getWidth()) / width;
            }
    		
        	// reset the layout params for the frame
        	frame.setLayoutParams(params);
    	}
    	
    	// let the recorder choose the default encoders
    	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
    	recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
		// MediaStoreRegistrar stores this as the MIME type.
		mimeType = "video/3gpp";

    	// set the output file
    	recorder.setOutputFile(outputPath);
		
    	// set the preview display
		recorder.setPreviewDisplay(holder.getSurface());

		try
		{
			recorder.prepare();
		}
		catch (Exception e)
		{		
			// Rethrown unchecked so the callers' Throwable handlers release everything and finish
			// cancelled.
			throw new RuntimeException("cannot prepare recorder", e);
		}
	}
	
	// release the recorder
	private synchronized void releaseRecorder()
	{
		if (recorder != null)
		{
			// The field is nulled after release, so repeated calls do nothing.
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}
	
	// release all the resources
	private synchronized void releaseAll()
	{
		releaseRecorder();
		if (null != camera)
		{
			camera.release();
		}
		
		// cleanup an empty output file
		if (null != outputPath)
		{
			File tempFile = new File(outputPath);
			// A recording that never wrote data leaves no empty file behind.
			if (tempFile.exists() && ((long) 0 == tempFile.length()))
			{
				tempFile.delete();
			}
		}
		if (timer != null)
		{
			timer.cancel();
		}
	}
	
	// finish and set the result flag
	private void finishWithResult(boolean result)
	{
		// The result intent carries no extras; callers see only the result code.
		setResult(result ? VLSBaseActivity.RESULT_OK : VLSBaseActivity.RESULT_CANCELED, new Intent());
		finish();
	}
	
	/**
	 * task to update the elapsed recording length
	 *
	 */
	private final class ElapsedTimeTask extends TimerTask 
	{
		// start time stamp
		private long startTime;
		
		public ElapsedTimeTask()
		{
			this.startTime = System.currentTimeMillis();
		}
		
		@Override
		public final void run()
		{
			// compute the diff
			int totalSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000L);
			final int minutes = totalSeconds / 60;
			final int seconds = totalSeconds % 60;
			
			// set label visibility and text
			timeLabel.setVisibility(View.VISIBLE);
			
			// update the UI thread
			final ElapsedTimeTask task = this;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					task.getOuter().timeLabel.setText(
						String.format("%d:%02d", minutes, seconds)
					);
				}
			});
		}

		final VideoCapture getOuter()
		{
			return VideoCapture.this;
		}
	}
	
	/**
	 * listener for the preview surface
	 *
	 */
	private final class PreviewCallback implements SurfaceHolder.Callback 
	{
		private VideoCapture activity;
		
		PreviewCallback()
		{
			this.activity = VideoCapture.this;
		}
		
		@Override
		public final void surfaceCreated(SurfaceHolder holder)
		{
			// The recorder is prepared only once the surface exists, because setPreviewDisplay
			// needs its Surface.
			try
			{
				// prepare the recorder
				activity.startRecording(holder);
			}
			catch (Throwable t)
			{
				// log
				Logger.logError(t.getMessage());
				
				// free resources until the finish
				activity.releaseAll();
				activity.finishWithResult(false);
			}
		}

		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// nothing to do
		}

		/**
		 * Resources are released in onPause, which always runs before the activity finishes.
		 */
		@Override
		public final void surfaceDestroyed(SurfaceHolder holder)
		{
			// nothing to do
		}
	}

	private final class RecordButtonListener implements View.OnClickListener 
	{
		private VideoCapture outer;
		/**
		 * One listener per button, so this flag alone tracks whether recording has started.
		 */
		private boolean recording;
		
		{
			this.outer = VideoCapture.this;
			this.recording = false;
		}
		
		@Override
		public final void onClick(View button) 
		{
			try
			{
				if (recording)
				{
					// set the button
					((Button) button).setBackgroundResource(R.drawable.camera_record_button);
					
					// only need to stop recording
					recording = false;
					
					// stop the time
					timer.cancel();
					
			      	// free resources until the finish
    				releaseAll();         					
			      	(new Thread(new MediaStoreRegistrar(outer))).start();
			      	
					// and finish
					outer.finishWithResult(true);
					
					// update time label visibility
					timeLabel.setVisibility(View.GONE);
				}
				else
				{
					// set the button
					((Button) button).setBackgroundResource(R.drawable.camera_stop_button);
					
					// hide the flash toggle once recording starts
					flashToggle.setVisibility(View.INVISIBLE);

					// just need to start recording
					recording = true;
					// If the surface has not been created yet, recorder is null and the catch
					// below finishes with a cancelled result.
					recorder.start();
					
					// start the time
					timer = new Timer();
					// First tick after 100 ms, then every 600 ms, so the label can show the same
					// second twice.
					timer.schedule(new ElapsedTimeTask(), 100, 600);
					
					// update time label visibility
					timeLabel.setVisibility(View.VISIBLE);
				}
			}
			catch (Throwable t)
			{
				// log
				Logger.logError(t.getMessage());
				
		      	// free resources until the finish
				outer.releaseAll();
				outer.finishWithResult(false);
			}
		}
	}
}
