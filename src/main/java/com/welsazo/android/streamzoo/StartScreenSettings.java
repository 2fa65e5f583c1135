/*
 * Shows three checkable start-screen choices, ticks the one stored in AppState and saves a new one
 * when tapped. setAutoLoad reads each view's checked state from AppState and wires its clicks, and
 * onClick stores the chosen screen key and then calls setAutoLoad again so the ticks are redrawn
 * from the stored value.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

public class StartScreenSettings extends VLSBaseActivity implements View.OnClickListener {
    
    private CheckedTextView popularView;
    private CheckedTextView dashboardView;
    private CheckedTextView feedView;
    
    @Override
    public void onCreate(Bundle bundle) {
        setContentView(R.layout.startscreensettings);
        super.onCreate(bundle);
        getHelper().disableLoadingFlag();
        dismissMenu();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        setAutoLoad(showOptionsMenu);
    }
    
    @Override
    public final void setAutoLoad(boolean fromPrefs) {
        popularView = ((CheckedTextView) findViewById(R.id.startScreenPopular));
        if (popularView != null) {
            popularView.setChecked(AppState.isPopularWallStart());
            popularView.setOnClickListener(this);
        }
        dashboardView = ((CheckedTextView) findViewById(R.id.startScreenDashboard));
        if (dashboardView != null) {
            dashboardView.setChecked(AppState.isDashboardStart());
            dashboardView.setOnClickListener(this);
        }
        feedView = ((CheckedTextView) findViewById(R.id.startScreenFeed));
        if (feedView != null) {
            feedView.setChecked(AppState.isFeedStart());
            // Logged-out users still see the feed choice, but it is disabled and has no click
            // listener.
            if (AppState.isLoggedIn()) {
                feedView.setOnClickListener(this);
            } else {
                feedView.setEnabled(false);
            }
        }
        super.setAutoLoad(fromPrefs);
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startScreenPopular:
                // Each id maps to a fixed screen key; the dashboard's key is "home". An unknown id
                // stores nothing but still redraws the ticks.
                AppState.setStartScreen("popularWall");
                break;
            case R.id.startScreenDashboard:
                AppState.setStartScreen("home");
                break;
            case R.id.startScreenFeed:
                AppState.setStartScreen("feed");
                break;
            default:
                break;
        }
        
        setAutoLoad(showOptionsMenu);
    }
    
}
