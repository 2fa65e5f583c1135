package com.welsazo.android.streamzoo;

import android.app.Dialog;
import android.view.View;

/**
 * "No thanks" button: saves status "declined" and closes the dialog.
 */
final class RateUsHelper$2 implements View.OnClickListener {
			private Dialog dialog;
			RateUsHelper$2(Dialog dialog) {
					this.dialog = dialog;
			}
			@Override
			public final void onClick(View view) {
				PreferencesCache.savePreferenceAsync("rateusStatus", "declined", true);
				dialog.dismiss();				
			}
		}
