package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Feed sources read "feedItems" and all others read "items". Loading is hidden on failure or when
 * end is false.
 */
final class ItemsLoadCallback extends JsonCallback {
		private StreamDetailGallery gallery;
		ItemsLoadCallback(StreamDetailGallery gallery) {
			super();
			this.gallery = gallery;
		}
		@Override
	    public final void onResponse(JSONObject response, boolean success, boolean end) {
			String key = gallery.isFeedSource() ? "feedItems" : "items";
			if (response != null) {
				gallery.nextPageId = response.optString("nextPageId", null);
			}
	    	gallery.loadItems(response, success, key);
	    	StreamDetailGallery.onItemsLoaded(gallery);
	    	if (!success || !end) {
	    		gallery.initHelper();
	    	}
	    }
	}
