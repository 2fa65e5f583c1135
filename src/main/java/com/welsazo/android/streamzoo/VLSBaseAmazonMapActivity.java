package com.welsazo.android.streamzoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.geo.maps.MapActivity;

/**
 * Base for Amazon map screens that hands refresh, progress and back handling to the
 * ActivityDelegate. Other callbacks do nothing unless overridden.
 */
public abstract class VLSBaseAmazonMapActivity extends MapActivity implements ActivityCallbacks {
    protected boolean active;

    private ActivityDelegate controller;

    @Override
    public com.welsazo.android.streamzoo.ActivityDelegate getController()
    {
        return controller;
    }

    @Override
    public void refresh()
    {
    	this.controller.refresh();
    }


    @Override
    public void onRefreshRequested()
    {
        refresh();
    }

    @Override
    public void setProgressVisible(boolean visible)
    {
        controller.setProgressVisible(visible);
    }



    public void onReceiveBroadcast(Context context, Intent intent)
    {
    }

    @Override
    public void onMessageReceived(int status, String msg)
    {
    }


    @Override
    public void onProgressChanged(int progress)
    {
    }


    @Override
    public void onStatusChanged(int status)
    {

    }

    @Override
    public void onHidden()
    {

    }


    @Override
    public void handleBack()
    {

        // Platform back runs only when the controller did not handle it.
        if (!getController().handleBack()) {
        	super.onBackPressed();
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }




    /**
     * Forwards every broadcast to the activity, whose field must be set before the first delivery.
     */
    public class IncomingReceiver extends BroadcastReceiver
    {

        VLSBaseAmazonMapActivity activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
        	activity.onReceiveBroadcast(context, intent);
        }
    }
}
