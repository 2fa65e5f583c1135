/*
 * Shows a video inline: a cover image with a play button until the user plays it, then a lazily
 * created VideoView placed in the layout's container. Starting playback launches a background
 * polling thread that waits up to timeoutMs for the video to start playing. On timeout, it
 * restores the cover and calls the error listener on the UI thread; on success, it runs a
 * ProgressTask that shows elapsed and total seconds. Clicks on the view pause or resume inline
 * playback, or go to the click listener when no video is showing. playbackThread and pollingActive
 * are shared between the UI thread and the poller.
 */
package com.welsazo.android.streamzoo.views;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.common.views.ViewUtils;
import com.welsazo.android.streamzoo.R;

public class SzVideoView extends FrameLayout {
	public static interface ClickListener {
		void onPlayClicked();
		void onVideoClicked();
	}
	public static interface ErrorListener {
		void onError();
	}
	/**
	 * Upper bound, in milliseconds, on the wait for playback to begin. With the 200 ms step,
	 * totalWaitTime takes the values 0, 200, … up to 10000, which is 51 sleeps, or about 10.2 s.
	 */
	private int timeoutMs = 10000;
	private VideoView videoView;
	/**
	 * Set in onPrepared from getDuration(), in milliseconds; ProgressTask uses its own duration
	 * field, in seconds, rather than this one.
	 */
	private int duration;
	private String videoUrl;
	private String thumbnailUrl;
	ImageView coverImage;
	ProgressBar loadingBar;
	Button playButton;
	private TextView progressText;
	private Activity activity;
	private ViewGroup videoContainer;
	private ErrorListener errorListener;
	private ClickListener clickListener;
	
	public SzVideoView(Context context) {
		super(context);
		initViews(context);
	}
	public SzVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	public SzVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	public void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}
	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}
	/**
	 * Only stores the URL; it is applied on the next playVideo. The activity must be set before a
	 * timeout can occur, because the poller posts its UI work through activity.runOnUiThread.
	 */
	public void setVideoUrl(Activity context,String videoUrl) {
		this.videoUrl = videoUrl;
		this.activity = context;
	}
	public void setThumbnailUrl(Activity context,String thumbImageUrl) {
		this.thumbnailUrl = thumbImageUrl;
		this.activity = context;
		if (coverImage != null) {
			// The spinner is shown before the load, and loadingBar is passed to the loader
			// together with the image view.
			loadingBar.setVisibility(View.VISIBLE);
			ImageLoader.getInstance(context).load(thumbImageUrl, context, coverImage,loadingBar,0);
		}
	}

	/**
	 * Returns the view to its idle look. It is called at construction, on completion, on timeout,
	 * on a play error and from reset().
	 */
	public void showCover() {
		loadingBar.setVisibility(View.GONE);
		if (videoView != null) videoView.setVisibility(View.GONE);
		coverImage.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.GONE);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout must provide every id looked up below; the fields are used without null
		// checks afterwards.
		inflater.inflate(R.layout.sz_video_item_layout, this, true);
		coverImage = (ImageView)findViewById(R.id.video_cover_image);
		playButton = (Button)findViewById(R.id.video_play_button);
		loadingBar = (ProgressBar)findViewById(R.id.loadingProgress);
		progressText = (TextView) findViewById(R.id.videoProgress);
		videoContainer = (ViewGroup) findViewById(R.id.videoViewContainer);

		showCover();
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only while the button is visible, that is, while the view is idle;
				// playVideo hides the button at once.
				if (playButton.getVisibility() == View.VISIBLE) {
					if (clickListener != null) clickListener.onPlayClicked();
					playVideo();
				}
			}
		});
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ignore clicks when thread is running
				if (!isThreadRunning()) {
					if ((videoView != null) && (videoView.getVisibility() == View.VISIBLE)) {
						// playing inline
						if (videoView.isPlaying()) {
							pausePlayback();
						} else {
							startPlayback();
						}
					} else {
						if (clickListener != null) clickListener.onVideoClicked();
					}
				}
			}
		});
	}
	
	/**
	 * Volatile because the poller reads it from its own thread. stopPolling clears it, and
	 * startPolling stores a new thread in it.
	 */
	private volatile Thread playbackThread = null;
	private boolean isThreadRunning() {
		return (playbackThread != null && playbackThread.isAlive());
	}
	/**
	 * A thread counts as superseded only when a different thread is stored; a null field does not
	 * count.
	 */
	private boolean isSuperseded(Thread t) {
		Thread current = playbackThread;
		return current != null && current != t;
	}
	private boolean pollingActive = false;
	private int pollIntervalMs = 200;
	/**
	 * A new thread is built only when none is stored. If one is already stored, calling start() on
	 * it again throws IllegalThreadStateException, which the catch swallows.
	 */
	private void startPolling() {
		if (videoView != null) {
			pollingActive = true;
			if (playbackThread == null) {
				playbackThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// The thread keeps a reference to itself so that every later check can
						// compare it with the current playbackThread.
						final Thread self = Thread.currentThread();
						// The wait ends when polling is stopped, a newer poller takes over, the
						// video starts playing, or the time limit passes.
						for (int totalWaitTime = 0;
							pollingActive && !isSuperseded(self) && !videoView.isPlaying() && totalWaitTime <= timeoutMs;
							totalWaitTime += pollIntervalMs) {
							try {
								Thread.sleep(pollIntervalMs);
							} catch (InterruptedException e) {
							}
						}
						// A newer poller owns the view now, so this one leaves without touching
						// the UI.
						if (isSuperseded(self)) return;
						if (!videoView.isPlaying()) {
							// we have timed out
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (isSuperseded(self)) return;
									showCover();
									videoView.stopPlayback();
									if (errorListener != null) errorListener.onError();
								}
							});
						} else {
							// Playback began, so ProgressTask takes over updating the progress
							// text.
							new ProgressTask().execute();
						}
						pollingActive = false;
					}
				});
			}
			try {
				if (playbackThread != null) {
					playbackThread.start();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * Clearing the flag ends a running loop at its next check, and clearing the field lets the
	 * next startPolling build a fresh thread.
	 */
	private void stopPolling() {
		pollingActive=false;
		playbackThread = null;
	}
	
	private void restartPolling() {
		stopPolling();
		try {
			// Blocks the caller for one poll interval, so a running poller can wake and see
			// pollingActive false before startPolling sets it true again. If it misses that, the
			// newly stored thread marks it as superseded.
			Thread.sleep(pollIntervalMs);
		} catch (Exception e) {	
		}
		startPolling();
		
	}
	
	private void startPlayback() {
		if (videoView != null) {
			// Polling is restarted before start() so that the new poller watches this start.
			restartPolling();
			videoView.start();
		}
	}
	
	public void reset() {
		if (videoView != null) {
			if (videoView.isPlaying()) videoView.stopPlayback();
		}
		stopPolling();
		showCover();
	}
	
	/**
	 * Stops polling but leaves the video view visible, so a later click on the view resumes
	 * through startPlayback.
	 */
	public void pausePlayback() {
		if (videoView != null) {
			if (videoView.canPause()) videoView.pause();
		}
		stopPolling();
	}

	private void playVideo() {
		playButton.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		try {
			// The VideoView and its listeners are created only once and reused for every later
			// play.
			if (videoView == null) {
				videoView = new VideoView(getContext());
				videoView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
				// Index 0 puts the video below the container's other children, so they draw on top
				// of it.
				videoContainer.addView(videoView,0);
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						showCover();
					}
				});
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Fades the cover out over 500 ms and removes it only once the fade ends,
						// so the first frames appear beneath it.
						Animation anim = AnimationUtils.loadAnimation(videoView.getContext(), android.R.anim.fade_out);
						anim.setDuration(500);
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								coverImage.setVisibility(View.GONE);
							}
						});
						coverImage.startAnimation(anim);

						loadingBar.setVisibility(View.GONE);
						duration = videoView.getDuration();
					}
				});
		        ViewUtils.configureView(videoView);
			}
			videoView.setVisibility(View.VISIBLE);
			// A null URL keeps whatever URI was set on an earlier play.
			if (videoUrl != null) videoView.setVideoURI(Uri.parse(videoUrl));
			startPlayback();
		} catch (Exception e) {
			showCover();
			Logger.logError("Error playing video:"+e);
			if (errorListener != null) errorListener.onError();
		}
	}
	public boolean isVideoShowing() {
		return videoView != null && videoView.getVisibility()==View.VISIBLE;
	}
	

	/**
	 * Runs in the background every 750 ms, while the video view is visible and the position is
	 * short of the duration. For example, 12340 ms into a 60000 ms video, the label is
	 * "12.3/60.0". The duration is read once, so a value of zero or less skips the loop. At the
	 * end it publishes an empty label, which hides the text.
	 */
	private class ProgressTask extends AsyncTask<Void, Integer, Void> {
	     float duration = 0;
	     String progressLabel = "";
	     float position=0;
	     @Override
	     protected Void doInBackground(Void... params) {
	    	 duration = videoView.getDuration() / 1000.0f;
	    	 while (videoView != null && (videoView.getVisibility() == View.VISIBLE && position < duration)) {
	    		 try {
	        		 position = videoView.getCurrentPosition() / 1000.0f;
	        		 progressLabel = String.format("%.1f/%.1f",position,duration);
	    			 publishProgress(0);
	    			 Thread.sleep(750);
	    		 } catch (Exception ignored) {
	    			 
	    		 }
	    	 }
	    	 progressLabel = "";
	    	 publishProgress(0);
			return null;
	     }
	     @Override
	     protected void onProgressUpdate(Integer... values) {
	    	super.onProgressUpdate(values);
	    	if (StringUtil.isNotBlank(progressLabel)) {
	    		progressText.setVisibility(View.VISIBLE);
	    		progressText.setText(progressLabel);
	    	} else {
	    		progressText.setText("");
	    		progressText.setVisibility(View.GONE);
	    	}
	     }
	 }

}
