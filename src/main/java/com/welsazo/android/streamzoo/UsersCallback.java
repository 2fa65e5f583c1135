/*
 * Loads the "users" answer into the find-and-follow screen. When that list is empty or unreadable,
 * it opens the invite screen whose header matches the screen's purpose and then finishes the
 * screen.
 */
package com.welsazo.android.streamzoo;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsersCallback extends JsonCallback {
		private FindAndFollow followScreen;
		
		UsersCallback(FindAndFollow followScreen) {
			super();
			this.followScreen = followScreen;
		}
		@Override
	    public final void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
			followScreen.loadItems(response, "users");
			JSONArray users = null;
    		try {
    			// Parsed a second time only to count the users; a null response, a missing key or
    			// bad JSON leaves users null, which counts as empty.
    			users = new JSONArray(response.optString("users"));
    		} catch (Exception e) {
    		}
    		if (users == null || users.length() == 0) {
    			if ("addressBook".equals(followScreen.purpose)) {
					followScreen.getHelper().openInvite(null, R.string.invitefriends_addressbook_header);
				} else if ("facebook".equals(followScreen.purpose)) {
					followScreen.getHelper().openInvite(null, R.string.invitefriends_facebook_header);
				} else if ("twitter".equals(followScreen.purpose)) {
					followScreen.getHelper().openInvite(null, R.string.invitefriends_twitter_header);
				}
				// An unknown purpose opens no invite but still finishes, and the steps below run
				// either way.
				followScreen.finish();
    		}
    		followScreen.updateFollowAllVisibility();
    		if (!fromCache || !cacheIsStale) {
    			followScreen.initHelper();
    		}
	    }
	   }
