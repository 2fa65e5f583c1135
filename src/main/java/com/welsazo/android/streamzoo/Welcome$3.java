package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.view.View;

import com.welsazo.android.streamzoo.model.UserDesc;

/**
 * Opens the profile of the tapped user. The id is passed under the package-prefixed "userId" key.
 */
final class Welcome$3 implements View.OnClickListener {
		private UserDesc u;
		private Welcome w;
		Welcome$3(Welcome w, UserDesc u) {
			this.u = u;
			this.w = w;
		}
		@Override
		public final void onClick(View v) {
			Intent i = new Intent();
			i.setClass(w, UserProfile.class);
			i.putExtra(w.getPackageName() + "userId", u.getUserId());
			w.startActivity(i);
		}
    }
