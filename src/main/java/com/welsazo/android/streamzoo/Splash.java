package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.widget.ImageView;

/**
 * Entry point of the application that shows a splash screen.
 */
public class Splash extends VLSBaseActivity {
    private StartupTask startupTask;

    /**
     * Creates a new instance of the splashscreen activity.
     *
     * @param bundle the saved instance state
     */
    @Override
    public void onCreate(Bundle bundle) {
        setContentView(R.layout.splash);
        // Navigation is disabled before super.onCreate, so the base activity starts without it.
        disableOwnsHelper();
        super.onCreate(bundle);
    }

    /**
     * Dispatches a new task to startup the application.
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the activity becomes visible, so the startup task is
        // dispatched only the first time.
        if (startupTask == null) {
            startupTask = new StartupTask();
            startupTask.execute(this);
        }
    }

    /**
     * Releases the splash images when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clearing the three splash bitmaps on pause drops this activity's references to them
        // while it is not shown.
        ImageView imageView = (ImageView) findViewById(R.id.imageSplashBG);
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        imageView = (ImageView) findViewById(R.id.imageSplashImage);
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        imageView = (ImageView) findViewById(R.id.imageSplashLogo);
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
    }
}
