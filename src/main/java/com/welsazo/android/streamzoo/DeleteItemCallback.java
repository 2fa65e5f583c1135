/*
 * Reacts to the server's answer to a delete request. On success it broadcasts the deleted item's
 * id, then closes or advances the gallery; on failure it shows the server's response text in a
 * long toast.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONObject;

final class DeleteItemCallback extends JsonCallback {
		private StreamDetailGallery gallery;
		DeleteItemCallback(StreamDetailGallery gallery) {
			super();
			this.gallery = gallery;
		}
		@Override
	    public final void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
			// The lists drop the row whose item id matches the "itemId" extra.
			Bundle extras = new Bundle();
			extras.putString(gallery.getPackageName() + "itemId", gallery.currentItem.getItemId());
			gallery.broadcastAction("com.welsazo.android.streamzoo.item.delete", extras);
			// A single-item gallery closes at once. Otherwise a false result from showItem(1) also
			// closes it.
			if (gallery.isSingle) {
	    		gallery.finish();
	    	} else if (!gallery.showItem(1)) { 
	    		gallery.finish();
	    	}
	    }
	    @Override
	    public final void onFailure(Throwable error, int statusCode, String responseString) {
	   		Toast.makeText(gallery.getBaseContext(), responseString, Toast.LENGTH_LONG).show();
	    }
	}
