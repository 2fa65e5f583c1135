package com.welsazo.android.streamzoo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.ItemDesc;

/**
 * Plays the "videoURL" extra, or else the content URL of the "currItem" item. It finishes when
 * playback completes.
 */
public class VideoPlayer extends VLSBaseActivity
{
	// the video view surface
	VideoView videoView;
	
	// the video url or entity field to retrieve it
	private String videoUrl;
    private ItemDesc item;
    
    // other local variables
    private MediaController mediaController;
    private ProgressBar loadingBar;
    private Runnable bufferCheck;
    private Thread checkThread;
    
    // booleans
    volatile boolean active = true;
    /**
     * Set by the prepared listener on the UI thread and by the buffering check thread.
     */
    volatile boolean prepared = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        setContentView(R.layout.videoplayer);
        
        // always chain
        super.onCreate(savedInstanceState);
        
        // get the bundle parameters
        Bundle params = ensureExtras(savedInstanceState);
		if (params != null)
		{
			// check the supplied video URL
			videoUrl = params.getString("videoURL");
			// A non-blank URL takes precedence; the item is read only when the URL is blank.
			if (StringUtil.isBlank(videoUrl))
			{
			    // get the item from the map
			    item = params.getParcelable("currItem");
			    if (null != item)
			    {
			        videoUrl = item.getContentUrl();
			    }
			}
		}
		
		// if nothing to play, simply exit
		if (StringUtil.isBlank(videoUrl))
		{
		    // finish() does not end onCreate, so the view setup below still runs.
		    finish();
		}
		
		// get the video surface view
		videoView = (VideoView) findViewById(R.id.videoSurface);
		
		// get the progress bar
		loadingBar = (ProgressBar) findViewById(R.id.loadingProgress);
		
        // attach the listeners
        if (videoView != null)
        {
        	// register for completion listener
        	final VideoPlayer activity = this;
    		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    		{
    			public void onCompletion(MediaPlayer mp)
    			{
    				activity.finish();
    			}
    		});
        	
        	// register for prepared callback for the screen buffering
    		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
    		{
    		    @Override
    		    public void onPrepared(MediaPlayer mp) 
    		    {
    		    	// hide the progress bar
    		    	activity.loadingBar.setVisibility(View.GONE);
    		    	
    		    	// set as prepared
    		    	activity.prepared = true;
    		    }
    		});
    		
			// the check for a prepared video screen, launched on each resume
        	bufferCheck = new Runnable()
        	{
        		public void run() 
        		{
        			try
        			{
    		       	 	// wait up to the configured delay (10 seconds by default) before
    		       	 	// showing an error for no video and then finishing the activity.
    		       	 	int cumDuration = 0;
        		    	// Polls every 500 ms. With the default 10000 ms the loop runs up to 21
        		    	// times (about 10.5 s), because the bound is inclusive. The limit is
        		    	// reread from AppConfig on every pass. A pause (active false) also ends
        		    	// the wait.
        		    	while (active && !prepared && (cumDuration <= AppConfig.getIntOr("maxVideoBufferDelay", 10000)))
        		    	{
        		    		// sleep 500 ms
        		    		Thread.sleep(500);
        		    		
        		    		// increment 500 ms
        		    		cumDuration += 500;
        		    		
        		    		// try again
        		    		if (videoView.isPlaying())
        		    		{
        		                // A playing video counts as prepared even if the prepared callback
        		                // has not yet run.
        		                prepared = true;
        		    		}
        		    	}

			        	// check status; a pause (active false) ends the wait without a dialog
			        	if (!prepared && active)
			        	{
			           		// dialog box, built and shown on the UI thread
			           		runOnUiThread(new Runnable()
			           		{
			           			public void run()
			           			{
			           		Dialogs.createDialogFromResource(
			        			VideoPlayer.this,
			        			android.R.drawable.ic_dialog_alert,
			        			R.string.error_retrieving_video,
			        			new Runnable()
			        			{
			        				public void run()
			        				{
			        					finish();
			        				}
			        			}
			           		).show();
			           			}
			           		});
			        	}
        			}
        			catch (Exception e)
        			{
        				// simply exit the thread
        			}
        		}
        	};
        }
        else
        {
        	// no video surface, finish out
            finish();
        }
    }
	

	/**
	 * Playback is set up on every resume. setVideoURI starts the video from the beginning each
	 * time.
	 */
	@Override
	public void onResume()
	{
		// always chain to the parent class
		super.onResume();
		
		// launch the buffering check thread
		active = true;
		if (bufferCheck != null && (checkThread == null || !checkThread.isAlive()))
		{
			checkThread = new Thread(bufferCheck);
			checkThread.start();
		}
		
		// show progress
		loadingBar.setVisibility(View.VISIBLE);
		
		// attempt to play the video
    	try
    	{
	        // inflate the controls on the surface
	        mediaController = new MediaController(this);
	        videoView.setMediaController(mediaController);
	        
	        // call the MediaPlayer to preroll the url
	        videoView.setVideoURI(Uri.parse(videoUrl));

			// start the video view
	        videoView.requestFocus();
	        // this controls the screen lock, not the background playback
	        videoView.setKeepScreenOn(true);
	        videoView.start();
    	}
    	catch (Exception e)
    	{
    		// log
			Logger.logActivityError(this, Log.getStackTraceString(e));
			
    		// close immediately
    		finish();
    	}
	}
	
	/**
	 * Clearing active lets the buffering thread leave its loop within one 500 ms sleep.
	 */
	@Override
	public void onPause() 
	{
		// stop the buffering check thread
		active = false;

		// stop the videoView playback
		videoView.stopPlayback();
		
    	// super entry
		super.onPause();
	}
}
