package com.welsazo.android.streamzoo;

import android.app.Dialog;
import android.view.View;

/**
 * "Rate" button: opens the store listing, saves status "rated", then closes the dialog.
 */
final class RateUsHelper$1 implements View.OnClickListener {
			private NavigationHelper helper;
			private Dialog dialog;
			RateUsHelper$1(NavigationHelper helper, Dialog dialog) {
					this.helper = helper;
					this.dialog = dialog;
			}
			@Override
			public final void onClick(View view) {
				helper.openStoreListing();
				PreferencesCache.savePreferenceAsync("rateusStatus", "rated", true);
				dialog.dismiss();				
			}
		}
