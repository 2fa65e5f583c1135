/*
 * Base activity that builds its NavigationHelper as an ActivityDelegate in onCreate and forwards
 * lifecycle, menu, search and activity-result calls to it. Broadcast actions named by
 * getReceiverActions are registered in onCreate and unregistered in onDestroy, and each delivery
 * calls onIncomingBroadcast. ensureExtras and onSaveInstanceState together carry the launch extras
 * across recreation. helper is null until onCreate, so calls that use it must come after.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welsazo.android.api.AnalyticsTracker;

public abstract class VLSBaseActivity extends Activity implements AuthenticatedActivity {

    protected NavigationHelper helper;

    protected boolean showOptionsMenu = true;

    protected final Activity context = this;

    private int currentMode = 1;

    private boolean hasPendingRefresh = false;
    /**
     * Read only when the delegate is built in onCreate, so disableOwnsHelper has effect only if
     * called before that.
     */
    private boolean ownsHelper = true;

    private IncomingReceiver incomingReceiver = new IncomingReceiver();
    private int helperMode = 0;
    
    
    @Override
    public final NavigationHelper getHelper() {
        return helper;
    }

    /** The same helper as getHelper(), as the ActivityDelegate it is. */
    public final ActivityDelegate getDelegate() {
        // Holds because onCreate builds helper as an ActivityDelegate; replacing helper with
        // another type makes this cast throw.
        return (ActivityDelegate) helper;
    }

    public final void refreshContent() {
        helper.enableSession();
    }

    @Override
    public final void refreshHelper() {
        helper.enableBack();
    }


    public final int getCurrentMode() {
        return currentMode;
    }

    @Override
    public final void resetPaging() {
        helper.enableBack();
        if (1 != currentMode) {
            helper.enableBack();
        }
        currentMode = 1;
    }

    public final void applyLayoutMode(int mode) {
        helper.showProgress(mode);
    }

    public final void onDataChanged() {
        helper.showTitleProgress();
    }

    @Override
    public final void initHelper() {
        helper.hideTitleProgress();
    }

    public final void dismissMenu() {
        helper.hideCameraButton();
    }

    @Override
    public boolean onSearchRequested() {
        return helper.openSearch(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without loading enabled the helper is bypassed and true is returned with no items added.
        if (helper.loadingEnabled) {
            return helper.buildOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (helper.loadingEnabled) {
            return helper.selectOptionsItem(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final long getHelperId() {
        // Gives 0 before onCreate has built the helper.
        return (helper != null) ? helper.getCreationTime() : 0L;
    }

    public final void disableOwnsHelper() {
        ownsHelper = false;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Registers this activity with AppState before the helper is built; onResume repeats it,
        // so the last resumed activity is the one recorded.
        AppState.setActivity(this);

        helper = new ActivityDelegate(this, ownsHelper);
        helper.hideTitleProgress();

        helper.setHeaderTitleResource(helperMode);

        helper.bindHeaderButtons();

        helper.showEnvironmentText();
        helper.enableBack();
        // Register receivers for incoming broadcasts
        String[] receiverIntents = getReceiverActions();
        // One filter per action, all on the same receiver instance.
        if (receiverIntents != null) {
            for (String action : receiverIntents) {
                registerReceiver(incomingReceiver, new IntentFilter(action));
            }
        }
    }

	@Override
	public void setAutoLoad(boolean vis) {

		helper.disableBack();
	}

    @Override
    public void onStart() {
        // Analytics sessions start and end only when the helper has navigation enabled, and before
        // the base onStart or onStop runs.
        if (helper.isNavigationEnabled()) {
            AnalyticsTracker.trackActivity(this);
            AnalyticsTracker.startFlurrySession(this);
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        if (helper.isNavigationEnabled()) {
            AnalyticsTracker.endFlurrySession(this);
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.setActivity(this);
        helper.startSession();
    }

    @Override
    public void onPause() {
        // The helper session closes before the base pause, and onResume opens it after the base
        // resume.
        helper.closeSession();
        super.onPause();
    }

    @Override
    public final void onStateChanged(int state) {}


    @Override
    public void onProgress(int progress) {}

    @Override
    public void onDestroy() {
        Cleaner.clean();

        // Unregister receivers
        if (getReceiverActions() != null) {
            unregisterReceiver(incomingReceiver);
        }

        super.onDestroy();
    }

    public String[] getReceiverActions() {
        // An array of all broadcast actions that this activity is interested in
        return null;
    }

    public void onIncomingBroadcast() {}

    public class IncomingReceiver extends BroadcastReceiver {
        /**
         * The intent's action is ignored, so every registered action leads to the same
         * onIncomingBroadcast call.
         */
        private VLSBaseActivity owner = VLSBaseActivity.this;

        public IncomingReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            owner.onIncomingBroadcast();
        }
    }


	private Bundle savedExtras;

	/**
	 * Keeps the given bundle and falls back to the launch intent's extras only when it is null; a
	 * non-null bundle lacking the keys is still used as is.
	 */
	protected final Bundle ensureExtras(Bundle extras) {
		this.savedExtras = extras;

		if (null == this.savedExtras) {
			this.savedExtras = this.getIntent().getExtras();
		}

		return this.savedExtras;
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle bb) {		
		super.onSaveInstanceState(bb);
		// Copying the kept extras into the saved state lets a recreated activity pass its restored
		// bundle to ensureExtras and find the same keys.
		if (null != savedExtras) {
			bb.putAll(savedExtras);
		}
	}
	
	
}
