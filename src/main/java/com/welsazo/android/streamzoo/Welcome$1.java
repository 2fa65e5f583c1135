package com.welsazo.android.streamzoo;

import android.view.View;

/**
 * Done button handler. It goes home unless the screen was opened from settings.
 */
final class Welcome$1 implements View.OnClickListener {
		private Welcome welcome;
		Welcome$1(Welcome w) {
			this.welcome = w;
		}
		@Override
		public final void onClick(View v) {
			if (!"fromSettings".equals(welcome.purpose)) {
				welcome.getHelper().openHome();
			}
			welcome.finish();
		}
    }
