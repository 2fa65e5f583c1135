package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Loads the "leaders" array. Loading is hidden unless the answer is a stale cached copy.
 */
final class LeaderboardCallback extends JsonCallback {
		private Leaderboard board;
	
		LeaderboardCallback(Leaderboard board) {
			super();
			this.board = board;
		}
		@Override
	    public final void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
	    	board.loadItems(response, "leaders");
	    	if (!fromCache || !cacheIsStale) {
	    		board.initHelper();
	    	}
	    }
	}
