package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Loads the "badges" array. Loading is hidden unless the answer is a stale cached copy.
 */
final class BadgesCallback extends JsonCallback {
		private BadgesGrid grid;
		
		BadgesCallback(BadgesGrid grid) {
			super();
			this.grid = grid;
		}
		@Override
	    public final void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
				grid.loadItems(response, fromCache, "badges");
	    		if (!fromCache || !cacheIsStale) {
	    			grid.initHelper();
	    		}
	    }
	  }
