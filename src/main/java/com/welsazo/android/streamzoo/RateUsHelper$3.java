package com.welsazo.android.streamzoo;

import android.app.Dialog;
import android.view.View;

import java.util.Calendar;

/**
 * "Remind me" button: saves status "remind" along with the current time as a Long of epoch
 * milliseconds.
 */
final class RateUsHelper$3 implements View.OnClickListener {
			private Dialog dialog;
			RateUsHelper$3(Dialog dialog) {
					this.dialog = dialog;
			}
			@Override
			public final void onClick(View view) {
				PreferencesCache.savePreferenceAsync("rateusStatus", "remind", true);
				PreferencesCache.setAppPreference("rateusLastRemindedDate", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
				dialog.dismiss();				
			}
		}
