/*
 * Updates the list in place instead of reloading it, and never reads the response body.
 */
package com.welsazo.android.streamzoo;

import android.view.View;

import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

/**
 * Marks every listed user as followed, then hides the follow-all button.
 */
final class FollowAllCallback extends JsonCallback {
		private FindAndFollow screen;
		
		FollowAllCallback(FindAndFollow screen) {
			super();
			this.screen = screen;
		}
		@Override
	    public final void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
    		for (int i = 0; i < screen.adapter.getCount(); i++) {
    			Object user = screen.adapter.getItem(i);
    			// Rows that are null or not UserDesc are skipped and left unchanged.
    			if (user != null && user instanceof UserDesc) {
    				((UserDesc) user).setFollowed(true);
    			}
    		}
    		// Needed because setFollowed changes the objects without the adapter being told.
    		screen.adapter.notifyDataSetChanged();
    		screen.initHelper();
    		screen.followAllButton.setVisibility(View.GONE);
	    }
	  }
