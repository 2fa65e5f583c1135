/*
 * Each of the three buttons saves its choice under the "rateusStatus" preference and then
 * dismisses the dialog, and the remind button also records when it was pressed.
 * RateUsDialogRunnable lets the dialog's show call be handed off as a Runnable.
 */
package com.welsazo.android.streamzoo;

import android.app.Dialog;
import android.view.View;
import java.util.Calendar;

/**
 * The rate-us dialog's handlers.
 */
public final class RateUsHelper {

    static final class RateUsYesListener implements View.OnClickListener {
    			private NavigationHelper helper;
    			private Dialog dialog;
    			RateUsYesListener(NavigationHelper helper, Dialog dialog) {
    					this.helper = helper;
    					this.dialog = dialog;
    			}
    			@Override
    			public final void onClick(View view) {
    				// The store listing is opened first, and the status becomes "rated" as soon as
    				// the listing is requested.
    				helper.openStoreListing();
    				PreferencesCache.savePreferenceAsync("rateusStatus", "rated", true);
    				dialog.dismiss();				
    			}
    		}

    static final class RateUsNoListener implements View.OnClickListener {
    			private Dialog dialog;
    			RateUsNoListener(Dialog dialog) {
    					this.dialog = dialog;
    			}
    			@Override
    			public final void onClick(View view) {
    				PreferencesCache.savePreferenceAsync("rateusStatus", "declined", true);
    				dialog.dismiss();				
    			}
    		}

    static final class RateUsRemindListener implements View.OnClickListener {
    			private Dialog dialog;
    			RateUsRemindListener(Dialog dialog) {
    					this.dialog = dialog;
    			}
    			@Override
    			public final void onClick(View view) {
    				PreferencesCache.savePreferenceAsync("rateusStatus", "remind", true);
    				// Stored as epoch milliseconds, taken from the device clock at the moment of
    				// the click, as a Long.
    				PreferencesCache.setAppPreference("rateusLastRemindedDate", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    				dialog.dismiss();				
    			}
    		}

    /**
     * Wraps dialog.show() so that showing can be posted or scheduled instead of done inline.
     */
    static final class RateUsDialogRunnable implements Runnable {
    				private Dialog dialog;
    				RateUsDialogRunnable(Dialog dialog) {
    						this.dialog = dialog;
    				}
    			   @Override
    			   public final void run() {
    			      dialog.show();
    			   }
    			}
}
