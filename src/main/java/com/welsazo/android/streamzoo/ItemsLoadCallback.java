package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Feed sources read "feedItems" and all others read "items". Loading is hidden unless the answer
 * is a stale cached copy.
 */
final class ItemsLoadCallback extends JsonCallback {
		private StreamDetailGallery gallery;
		ItemsLoadCallback(StreamDetailGallery gallery) {
			super();
			this.gallery = gallery;
		}
		@Override
	    public final void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
			String key = gallery.isFeedSource() ? "feedItems" : "items";
			if (response != null) {
				gallery.nextPageId = response.optString("nextPageId", null);
			}
	    	gallery.loadItems(response, fromCache, key);
	    	StreamDetailGallery.onItemsLoaded(gallery);
	    	if (!fromCache || !cacheIsStale) {
	    		gallery.initHelper();
	    	}
	    }
	}
