package com.welsazo.android.streamzoo;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welsazo.android.api.AnalyticsTracker;

/**
 * Base tab activity that hands search, menus, activity results and title progress to a
 * NavigationHelper created in onCreate; every delegate call assumes onCreate has already run.
 */
public abstract class VLSBaseTabActivity extends TabActivity implements AuthenticatedActivity
{
	private NavigationHelper delegate;
	private Bundle savedState;
	
	protected boolean optionsEnabled = true;
	private int lastState = 1;
	private boolean stateRestored = false;
	private boolean tabsEnabled = true;
	private int tabIndex = 0;
	
	// broadcast receiver instance (not registered here)
	private IncomingReceiver incomingReceiver = new IncomingReceiver();

	/**
	 * local convenience templates
	 */
	
	@Override
	public final NavigationHelper getHelper()
	{
		return delegate;
	}
	
	/**
	 * Active tabs here means only that the delegate currently has back navigation enabled.
	 */
	public final boolean hasActiveTabs()
	{
		return delegate.isBackEnabled();
	}
	
	@Override
	public final void refreshHelper()
	{
		// re-enable back navigation
		delegate.enableBack();
	}
	
	/**
	 * re-enable navigation and return to the initial state
	 */
	@Override
	public final void resetPaging()
	{
		// re-enable navigation
		delegate.enableBack();
		// A second enableBack is issued only when leaving a state other than 1; either way
		// lastState ends at 1.
		if (1 != lastState)
		{
			// enable once more when leaving a non-initial state
			delegate.enableBack();
		}
		
		// back to the initial state
		lastState = 1;
	}
	
	public final void refreshDelegate()
	{
		delegate.showTitleProgress();
	}
	
	@Override
	public final void initHelper()
	{
		delegate.hideTitleProgress();
	}
	
	/**
	 * overridden activity methods routed to the delegate as needed
	 */
	@Override
	public boolean onSearchRequested()
	{
		return delegate.openSearch(null);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // With loading disabled the menu is still reported as shown (true), but no items are
        // added.
        return delegate.loadingEnabled ? delegate.buildOptionsMenu(menu) : true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        return delegate.loadingEnabled ? delegate.selectOptionsItem(item) : true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// let the delegate handle the result
    	delegate.handleActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public final long getHelperId()
	{
		// get the creation time of the activity
		return delegate.getCreationTime();
	}

	/**
	 * life cycle methods
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Registered here and again in onResume, so the app state points at this activity after
		// each resume.
		AppState.setActivity(this);
		
		// setup the delegate
		delegate = new NavigationHelper(this, tabsEnabled);
		
		// show proper header and style
		delegate.hideTitleProgress();
		// tabIndex is never changed in this class, so the header always uses index 0.
		delegate.setHeaderTitleResource(tabIndex);
		delegate.bindHeaderButtons();
		
		// set the environment type overlay
		delegate.showEnvironmentText();
		
		// enable the back button
		delegate.enableBack();
	}
	
	/**
	 * Back navigation is disabled whether the activity was shown or hidden.
	 */
	@Override
	public void setAutoLoad(boolean wasMadeVisible)
	{
		// disable back navigation always
		delegate.disableBack();
	}
	
	@Override
	public void onStart()
	{
	    // onStop checks the same flag, so a session started here is ended there while the flag is
	    // unchanged.
	    if (delegate.isNavigationEnabled())
	    {
	    	// let the tracking begin
	    	AnalyticsTracker.trackActivity(this);
	    	AnalyticsTracker.startFlurrySession(this);
	    }
		
	    // always chain
	    super.onStart();
	}
	
	@Override
	public void onStop()
	{
		// end the session tracking if needed
		if (delegate.isNavigationEnabled())
		{
			AnalyticsTracker.endFlurrySession(this);
		}
		
		// always chain
		super.onStop();
	}
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	
		AppState.setActivity(this);
		
	    // start the session in the delegate
	    delegate.startSession();
    }
    
	@Override
	public void onPause()
	{
		// hide session navigation
		delegate.closeSession();

		// always chain
		super.onPause();
	}
	
	/**
	 * The call is static, so destroying any instance shuts down the shared API client.
	 */
	@Override
	public void onDestroy() 
	{
    	// shutdown the API client
    	ApiRequest.shutdown();
    	
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// chain to the superclass, then write the stored state
		super.onSaveInstanceState(outState);
		if (savedState != null)
		{
			outState.putAll(savedState);
		}
	}
	
	/**
	 * broadcast receiver that currently ignores all broadcasts
	 *
	 */
	public class IncomingReceiver extends BroadcastReceiver
	{
		/**
		 * Holds the enclosing activity; onReceive ignores every intent.
		 */
		private VLSBaseTabActivity activity;
		
		public IncomingReceiver()
		{
			this.activity = VLSBaseTabActivity.this;
		}
		
		@Override
		public void onReceive(Context context, final Intent intent) 
		{
		}
	}
	
	/**
	 * Both tab callbacks are final and empty, so subclasses cannot react to tab changes.
	 */
	@Override
	public final void onStateChanged(int position) 
	{
		
	}

	@Override
	public final void onProgress(int position) 
	{
		
	}
}
