package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Loads the "badges" array. Loading is hidden on failure or when end is false.
 */
final class BadgesCallback extends JsonCallback {
		private BadgesGrid grid;
		
		BadgesCallback(BadgesGrid grid) {
			super();
			this.grid = grid;
		}
		@Override
	    public final void onResponse(JSONObject response, boolean success, boolean end) {
				grid.loadItems(response, success, "badges");
	    		if (!success || !end) {
	    			grid.initHelper();
	    		}
	    }
	  }
