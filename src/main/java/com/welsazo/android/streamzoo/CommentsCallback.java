package com.welsazo.android.streamzoo;

import com.welsazo.android.api.ImageLoader;

import org.json.JSONObject;

/**
 * Loads comments, then rebinds the item view. The spinner is hidden only when the call failed or
 * end is false.
 */
final class CommentsCallback extends JsonCallback {
		private ItemComments comments;
	
		CommentsCallback(ItemComments comments) {
			super();
			this.comments = comments;
		}	    		
	    @Override
	    public final void onResponse(JSONObject response, boolean success, boolean end) {
    		comments.loadItems(response, "comments");
	    	ItemViewBinder.bindItemView(comments, ImageLoader.getInstance(comments), comments.item);
	    	if (!success || !end) {
	    		comments.initHelper();
	    	}
	    }
	    
	}
