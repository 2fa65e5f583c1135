/*
 * Abstract base for fragment activities that builds an ActivityDelegate inside setContentView and
 * passes lifecycle, search, activity-result, saved-state, message and back-press events to it.
 * Subclasses must set a layout before onStart, because the lifecycle methods call the delegate
 * without a null check. Subclasses can opt into broadcasts by returning action names from
 * getReceiverActions and handling them in onBroadcastReceived; the receiver is registered with the
 * layout and removed in onDestroy. The list-fragment helpers share currentListFragment so that
 * replaceListFragment can swap one list fragment for another in the list container.
 */
package com.welsazo.android.streamzoo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.fragment.VlsFragment;

/**
 * Base class for fragment activities; forwards lifecycle events to an ActivityDelegate.
 */
public abstract class VLSBaseFragmentActivity extends FragmentActivity
                                              implements VlsFragment.PageListener, ActivityCallbacks {

    /**
     * Null until setContentView creates it, so isBusy, the lifecycle callbacks and the back-press
     * handlers depend on a layout having been set first.
     */
    protected ActivityDelegate delegate;
	protected VLSBaseFragmentActivity activity = this;
    protected boolean animateFragments = true;

    protected BroadcastReceiver receiver = null;

    @Override
    public ActivityDelegate getDelegate() {
        return delegate;
    }

    public boolean isBusy() {
        // With the default getListFragment returning null, only the delegate decides; a subclass
        // list fragment that has not finished loading also counts as busy.
        return delegate.isBusy() || (getListFragment() != null && !getListFragment().isLoaded());
    }

    @Override
    public void refreshContent() {
        delegate.refreshContent();
    }

    public ImageLoader getSupportHelper() {
        return ImageLoader.getInstance(this);
    }
    
    @Override
    public boolean onSearchRequested() {
        return delegate.openSearch(null);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        delegate.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every call builds a fresh delegate and calls registerReceivers again; AppState is
        // initialised before the delegate is constructed and initialised.
        super.setContentView(layoutResID);
        // Initialize session
        AppState.init(this);
        // Initialize the delegate
        delegate = new ActivityDelegate(this);
        delegate.init();
        // Also overridable broadcast receiver
        registerReceivers();
    }

    @Override
    public void setFragmentAnimation(boolean useAnimation) {
        delegate.setFragmentAnimation(useAnimation);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check for this activity being called via tool bar clearnNotification option.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The key is the package name followed by "clearNotificationId"; getInt gives 0 when
            // the key is absent, so only a positive id, for example 7, cancels notification 7.
            int notificationId = extras.getInt(getPackageName() + "clearNotificationId");
            if (notificationId > 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            }
        }

    }

    @Override
    public void onStart() {
        // The delegate hears onStart and onStop before the framework; onResume and onPause reach
        // it after the framework.
        delegate.onStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        getDelegate().onStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        getDelegate().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        delegate.onPause();
    }
    
    @Override
    public void onDestroy() {
        // Receivers are unregistered and the delegate is torn down before super.onDestroy runs.
        GroupApi.onActivityDestroyed();
        unregisterReceivers();
        delegate.onDestroy();
        super.onDestroy();
    }

    /**
     * An overridable method used to register for broadcasts from the base class.
     * Broadcasts are cleared up in the onDestroy() method by the unregisterReceivers
     * method below.
     */
    protected void registerReceivers() {
        // One receiver object is created lazily and reused; each action gets its own IntentFilter
        // registration, so two actions mean two registerReceiver calls on the same receiver.
        String[] broadcastActions = getReceiverActions();
        if (broadcastActions != null) {
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onBroadcastReceived(context, intent);
                    }
                };
            }
            for (String broadcastAction : broadcastActions) {
                registerReceiver(receiver, new IntentFilter(broadcastAction));
            }
        }
    }

    /**
     * Clears up the broadcast receiver. Called from the onDestroy()
     * base method
     */
    protected void unregisterReceivers() {
        String[] broadcastActions = getReceiverActions();
        // A single unregisterReceiver call removes every filter registered for this receiver, so
        // the per-action loop used when registering is not needed here.
        if (broadcastActions != null && receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * The default null means no receiver is created or registered; subclasses override this to
     * subscribe.
     */
    public String[] getReceiverActions() {
        return null;
    }

    public void onBroadcastReceived(Context context, Intent intent) {}


    /**
     * Passes a message on to the delegate.
     * @param action The message action.
     * @param theBundle The bundle of any data attached to the message.
     */
    public void dispatchMessage(String action, Bundle theBundle) {
        getDelegate().broadcastAction(action, theBundle);
    }

    /**
     * Returns whatever the delegate's restoreState produces from the given bundle.
     */
    protected Bundle restoreDelegateState(Bundle outState) {
        return getDelegate().restoreState(outState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getDelegate().onSaveInstanceState(outState);
    }

    @Override
    public void onMessage(int what, String message) {
    }

    @Override
    public void onSelectionChanged(int index) {
    }

    @Override
    public void onPageChanged(int whichPage) {
    }

    @Override
    public void applyAnimationFlag() {
        // Pushes the stored flag (true unless setAnimateFragments changed it) into the delegate.
        setFragmentAnimation(animateFragments);
    }
    
    @Override
    public void refreshListFragment() {
        if (getListFragment() != null) {
            getListFragment().refreshData();
        }
    }

	/**
	 * Subclasses override this; with null, refreshListFragment does nothing.
	 */
	public VlsListFragment getListFragment() {
		return null;
	}

    private VlsListFragment currentListFragment = null;

    public void setListFragment(VlsListFragment theFragment) {
        // Recorded as current so that a later replaceListFragment detaches it.
        getSupportFragmentManager().beginTransaction().replace(R.id.listFragmentContainer, theFragment).commit();
        currentListFragment = theFragment;
    }

    public void showListFragment(VlsListFragment theFragment, boolean wrapAround) {

        // The fragment is always added; when wrapAround is false, a second transaction hides it
        // and it is not tracked as current; when true, it becomes current.
        getSupportFragmentManager().
                beginTransaction().
                add(R.id.listFragmentContainer, theFragment).
                commit();

        if (!wrapAround) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.hide(theFragment);
            t.commit();
        } else {
            currentListFragment = theFragment;
        }

    }

    public void replaceListFragment(VlsListFragment theFragment) {

        // Check this optimization.
        if (currentListFragment == theFragment) {
            return;
        }

        // Detaching keeps the old fragment in the manager; show reverses any hide applied by
        // showListFragment.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (currentListFragment != null) {
            t.detach(currentListFragment);
        }
        t.attach(theFragment);
        t.show(theFragment);
        t.commit();
        currentListFragment = theFragment;
    }

    @Override
    public void onPageSelected(VlsFragment themFragment, int viewID, boolean wrapAround) {

        // Unlike showListFragment, this replaces whatever is in viewID and does not update
        // currentListFragment.
        getSupportFragmentManager().
                beginTransaction().
                replace(viewID, themFragment).
                commit();

        if (!wrapAround) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.hide(themFragment);
            t.commit();
        }

    }

    @Override
    public void onPageChanged(VlsFragment theFragment, int viewID) {
        getSupportFragmentManager().beginTransaction().remove(theFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The delegate returns true when it consumed the press; otherwise the default back
        // behaviour runs.
        if (!getDelegate().onBackPressed()) {
            super.onBackPressed();
        }
    }

	@Override
    public void handleBackPress() {
        // Same path as onBackPressed, reachable through the ActivityCallbacks interface.
        if (!getDelegate().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
     public void setAnimateFragments(boolean newVal) {
         animateFragments = newVal;
     }

}
