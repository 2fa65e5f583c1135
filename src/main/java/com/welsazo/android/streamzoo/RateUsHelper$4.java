package com.welsazo.android.streamzoo;

import android.app.Dialog;

/**
 * Wraps dialog.show() so it can be passed wherever a Runnable is expected.
 */
final class RateUsHelper$4 implements Runnable {
				private Dialog dialog;
				RateUsHelper$4(Dialog dialog) {
						this.dialog = dialog;
				}
			   @Override
			   public final void run() {
			      dialog.show();
			   }
			}
