package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Loads the "leaders" array. Loading is hidden on failure or when end is false.
 */
final class LeaderboardCallback extends JsonCallback {
		private Leaderboard board;
	
		LeaderboardCallback(Leaderboard board) {
			super();
			this.board = board;
		}
		@Override
	    public final void onResponse(JSONObject response, boolean success, boolean end) {
	    	board.loadItems(response, "leaders");
	    	if (!success || !end) {
	    		board.initHelper();
	    	}
	    }
	}
