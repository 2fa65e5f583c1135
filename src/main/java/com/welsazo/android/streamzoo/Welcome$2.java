package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.view.View;

import com.welsazo.android.streamzoo.model.StreamDesc;

/**
 * Opens the stream grid. Note that "currStream" has no package prefix, unlike the other extras.
 */
final class Welcome$2 implements View.OnClickListener {
		private StreamDesc s;
		private Welcome w;
		Welcome$2(Welcome w, StreamDesc s) {
			this.s = s;
			this.w = w;
		}
		@Override
		public final void onClick(View v) {
			Intent i = new Intent();
			i.setClass(w, StreamDetailGrid.class);
			i.putExtra("currStream", s);
			w.startActivity(i);
		}
    }
