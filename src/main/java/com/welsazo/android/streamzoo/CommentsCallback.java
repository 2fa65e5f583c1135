package com.welsazo.android.streamzoo;

import com.welsazo.android.api.ImageLoader;

import org.json.JSONObject;

/**
 * Loads comments, then rebinds the item view. The spinner is hidden unless the answer is a stale
 * cached copy.
 */
final class CommentsCallback extends JsonCallback {
		private ItemComments comments;
	
		CommentsCallback(ItemComments comments) {
			super();
			this.comments = comments;
		}	    		
	    @Override
	    public final void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
    		comments.loadItems(response, "comments");
	    	ItemViewBinder.bindItemView(comments, ImageLoader.getInstance(comments), comments.item);
	    	if (!fromCache || !cacheIsStale) {
	    		comments.initHelper();
	    	}
	    }
	    
	}
