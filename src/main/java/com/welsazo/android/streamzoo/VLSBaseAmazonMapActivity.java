/*
 * Base class for screens built on the Amazon map activity. It meets the shared ActivityCallbacks
 * contract by forwarding content refresh, fragment animation and back handling to an
 * ActivityDelegate. The remaining callbacks are left empty here.
 */
package com.welsazo.android.streamzoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.geo.maps.MapActivity;

public abstract class VLSBaseAmazonMapActivity extends MapActivity implements ActivityCallbacks {
    /**
     * Set through setAnimateFragments and not read anywhere in this class.
     */
    protected boolean active;

    private ActivityDelegate controller = new ActivityDelegate(this);

    @Override
    public com.welsazo.android.streamzoo.ActivityDelegate getDelegate()
    {
        return controller;
    }

    @Override
    public void refreshContent()
    {
    	this.controller.refreshContent();
    }


    @Override
    public void applyAnimationFlag()
    {
        // Applying the animation flag only refreshes content through the delegate.
        refreshContent();
    }

    @Override
    public void setFragmentAnimation(boolean visible)
    {
        controller.setFragmentAnimation(visible);
    }



    public void onReceiveBroadcast(Context context, Intent intent)
    {
    }

    @Override
    public void onMessage(int status, String msg)
    {
    }


    @Override
    public void onSelectionChanged(int progress)
    {
    }


    @Override
    public void onPageChanged(int status)
    {

    }

    @Override
    public void refreshListFragment()
    {

    }


    @Override
    public void handleBackPress()
    {

        // The delegate gets the back press first, and the default back behaviour runs only when
        // the delegate does not handle it.
        if (!getDelegate().onBackPressed()) {
        	super.onBackPressed();
        }
    }

    @Override
    public void setAnimateFragments(boolean active) {
        this.active = active;
    }




    /**
     * Forwards each broadcast to its activity field's onReceiveBroadcast, which is empty in this
     * class.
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
