/*
 * Plays a video through a single MediaPlayer, created during construction, that draws into a
 * SurfaceView from the inflated layout, with a cover image and play button shown while idle. A
 * play click resets the player, sets the stored URL as its source and prepares it asynchronously;
 * the class's own onPrepared hides the cover and starts playback. A separate thread per click
 * waits up to timeoutMs for playback. If it does not start, the thread resets the views and the
 * player on the UI thread and notifies the error listener. Clicks on the surface toggle pause and
 * start, and detaching the view resets the player.
 */
package com.welsazo.android.streamzoo.views;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.views.ViewUtils;
import com.welsazo.android.streamzoo.R;

public class SzVideoView2 extends FrameLayout implements MediaPlayer.OnPreparedListener,SurfaceHolder.Callback {
	/**
	 * Declares no methods; an instance is only stored by setClickListener.
	 */
	public static interface ClickListener {
	}
	public static interface ErrorListener {
		void onError();
	}
	/**
	 * Upper bound, in milliseconds, on the wait for playback. With the 500 ms step, the loop runs
	 * for totalWaitTime values 0 through 10000, which is 21 sleeps, or about 10.5 s.
	 */
	private int timeoutMs = 10000;
	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private String videoUrl;
	private String thumbnailUrl;
	ImageView coverImage;
	ProgressBar loadingBar;
	Button playButton;
	private Activity activity;
	private ErrorListener errorListener;
	private ClickListener clickListener;
	
	public SzVideoView2(Context context) {
		super(context);
		initViews(context);
	}
	public SzVideoView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	public SzVideoView2(Context context, AttributeSet attrs, int defStyle) {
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
	 * Must be called before a play click: the URL is parsed when the click arrives, and the
	 * timeout path posts its work through this activity.
	 */
	public void setVideoUrl(Activity context,String videoUrl) {
		this.videoUrl = videoUrl;
		this.activity = context;
	}
	public void setThumbnailUrl(final Activity context,String thumbImageUrl) {
		this.thumbnailUrl = thumbImageUrl;
		this.activity = context;
		if (coverImage != null) {
			ImageLoader.getInstance(context).loadImage(thumbImageUrl, context, coverImage,0);
		}
	}

	/**
	 * Restores the idle look: cover and play button shown, surface and spinner hidden.
	 */
	private void resetViews() {
		loadingBar.setVisibility(View.GONE);
		surfaceView.setVisibility(View.GONE);
		coverImage.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
	}

	private void initViews(final Context context) {
		// Any exception during setup is logged, and the rest of initViews is skipped, leaving the
		// fields assigned after that point null.
		try {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.sz_video_item_layout2, this, true);
 	        ViewUtils.configureView(this);
			
			surfaceView = (SurfaceView)findViewById(R.id.video_view2);
			coverImage = (ImageView)findViewById(R.id.video_cover_image2);
			playButton = (Button)findViewById(R.id.video_play_button2);
			loadingBar = (ProgressBar)findViewById(R.id.loadingProgress2);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						surfaceView.setVisibility(View.GONE);
						coverImage.setVisibility(View.VISIBLE);
						playButton.setVisibility(View.VISIBLE);
					}
				});
		        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						coverImage.setVisibility(View.GONE);
						loadingBar.setVisibility(View.GONE);
					}
				});

				// A MediaPlayer holds one prepared listener, so this call replaces the anonymous
				// one above, and the class's onPrepared is the one that runs.
				mediaPlayer.setOnPreparedListener(this);
				
		        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			} catch (IllegalArgumentException e) {
				// These run during construction, before setErrorListener can have been called on
				// this instance.
				notifyError();
			} catch (SecurityException e) {
				notifyError();
			} catch (IllegalStateException e) {
				notifyError();
			}
			resetViews();
			playButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// Acts only while idle; the button is hidden first, so a repeated tap during
					// loading does nothing.
					if (playButton.getVisibility() == View.VISIBLE) {
						try {
							playButton.setVisibility(View.GONE);
							surfaceView.setVisibility(View.VISIBLE);
							loadingBar.setVisibility(View.VISIBLE);
							
							// prepareAsync() returns at once and playback starts in onPrepared. A
							// failure in any of these calls ends in the catch below.
							mediaPlayer.reset();
							mediaPlayer.setDataSource(context, Uri.parse(videoUrl));
							mediaPlayer.setDisplay(surfaceHolder);
							mediaPlayer.prepareAsync();
							
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Each play click starts its own watcher thread. It ends only
									// when playback starts or the time limit passes.
									for (int totalWaitTime = 0; !mediaPlayer.isPlaying() && totalWaitTime <= timeoutMs; totalWaitTime += 500) {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
										}
									}
									if (!mediaPlayer.isPlaying()) {
										// we have timed out
										activity.runOnUiThread(new Runnable() {
											public void run() {
												resetViews();
												mediaPlayer.reset();
												notifyError();
											}
										});
									}
								}
							}).start();
							
						} catch (Exception e) {
							// A failure in any of the setup calls is logged, shown to the user in
							// a dialog, and the idle views are restored.
							Logger.logError("Error playing video:"+e);
							Dialogs.showMessage(activity,"Error playing video:"+e);
							resetViews();
						}
					}
				}
			});
			surfaceView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles only while the surface is visible, that is, after a play click and
					// before completion or a reset.
					if (surfaceView.getVisibility() == View.VISIBLE) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
						} else {
							mediaPlayer.start();
						}
					}
				}
			});
		} catch (Exception e) {
			Logger.logError("error inflating: "+e);
		}
	}
	/**
	 * A detached view stops its player and lets go of the video, as the timeout does, and shows
	 * the cover and play button again. The player stays usable if the view comes back.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mediaPlayer != null) {
			resetViews();
			mediaPlayer.reset();
		}
	}
	/**
	 * Public, so callers outside the view can also fire the error listener; it does nothing when
	 * no listener is set.
	 */
	public void notifyError() {
		if (errorListener != null) errorListener.onError();
	}
	
// Begin SurfaceHolder.Callback interface
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		prepareSurface();
	}
	private void prepareSurface() {
		if (surfaceView != null) {
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
// End SurfaceHolder.Callback interface

// Begin OnPreparedListener
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Hides the cover image and spinner once preparation completes, then starts playback.
		if (coverImage != null) coverImage.setVisibility(View.GONE);
		if (loadingBar != null) loadingBar.setVisibility(View.GONE);
		mp.start();
	}
// End OnPreparedListener
}
