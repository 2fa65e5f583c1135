/*
 * Shows how far pending uploads have progressed and lists the user's items. While resumed, a
 * background thread polls StreamHistory every 500 ms and posts UI updates. When uploads are
 * pending it shows the progress area with the last stream's percentage, and it fetches the user's
 * items again through setAutoLoad(false) whenever the pending count changes. Fetched items arrive
 * through responseCallback and fill the list, and tapping one opens it in a single-item gallery.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.streamzoo.model.ItemDesc;

import org.json.JSONObject;

public class FileUploadStatus extends VLSBaseListActivity {

	private final int progressThreshold = 75;
	private final int refreshIntervalMs = 500; /* poll interval on progress bar update */
	
	View latestUploadsView;
	Resources resources;
	TextView pendingCountView;
	TextView progressPercentView;
	ProgressBar progressBar;
	View progressArea;
	TextView pendingLabelView;
		
	/**
	 * These fields are written on the UI thread and read by the poller thread, hence volatile.
	 */
	volatile boolean refreshing = true;
	volatile Thread poller;
	/**
	 * A value of -1 means there is no baseline count yet.
	 */
	int lastPendingCount = -1;
	
	/**
	 * Loads the "items" array into the list. initHelper is skipped only when the result came from
	 * a cache that is stale.
	 */
	private ApiCallback responseCallback = new UiThreadCallback(new JsonCallback() {
		@Override
		public void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
			loadItems(json, "items");
			if (!fromCache || !cacheIsStale) {
				initHelper();
			}
		}
	});
	
	@Override
	public final void setAutoLoad(boolean autoLoad) {
		// The helper is stopped before a new fetch; responseCallback restarts it when a usable
		// result arrives.
		stopHelper();

		// this will get any user items
		ServerApi.fetchUserItems(AppState.getUserId(), getCurrentPage(), 0, responseCallback, autoLoad);
		
		super.setAutoLoad(autoLoad);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.uploadstatus);
		super.onCreate(savedInstanceState);
		
		// If no user is logged in, the activity finishes before any views are looked up.
		if (!AppState.isLoggedIn()) {
			finish();
			return;
		}
		
		latestUploadsView = findViewById(R.id.latestUploads);
		
		if (adapter == null) {
			adapter = new ItemAdapter<>(this, R.layout.uploaditem);
			setListAdapter(adapter);
		}
		
		resources = getResources();
		pendingCountView = (TextView)findViewById(R.id.numPending);
		progressPercentView = (TextView)findViewById(R.id.progressPercent);
		progressBar = (ProgressBar) findViewById(R.id.upload_current_progress);
		progressBar.setMax(100);
		
		progressArea = findViewById(R.id.progressArea);
		progressArea.setVisibility(View.GONE);
		pendingLabelView = (TextView)findViewById(R.id.uploadsPending);
	}
	
	public void onResume() {
		// This is set before the thread starts so its loop condition holds on the first check.
		refreshing = true;
		
		super.onResume();
		
		// start the background process that keeps the view in sync with pending uploads
  		poller = new Thread(new Runnable() {
			
			FileUploadStatus screen = FileUploadStatus.this;
			
			public void run() {
				while (refreshing && screen.poller == Thread.currentThread()) 
				{
					StreamHistory.getInstance();
					// The count is read on the poller thread and captured as final for the UI
					// runnable.
					final int count = StreamHistory.getCount();
					
					screen.runOnUiThread(new Runnable() 
					{
						public void run() 
			    		{						
		    				if (count > 0) {
		        				progressArea.setVisibility(View.VISIBLE);
		        				
		        				StreamHistory.getInstance();
		        				int progress = StreamHistory.getLastStreamPercent();
		        				
		        				progressBar.setProgress(progress);
		        				progressPercentView.setText(progress + "%");
		        				// The first non-zero count only sets the baseline. A later change,
		        				// such as 3 to 2 after one upload ends, triggers a refetch.
		        				if (lastPendingCount == -1) {
		        					lastPendingCount = count;
		        				}
		        				
		        				// see if our count has changed
		        				if (count != lastPendingCount) {
		        					lastPendingCount = count;
		        					screen.setAutoLoad(false);
		        				}
		        			}
			    			else {	        				
		        				progressArea.setVisibility(View.GONE);
		        				// When the queue drains after being non-empty, the baseline is
		        				// reset and the list is refetched once.
		        				if (lastPendingCount > 0) {
		        					lastPendingCount = -1;
		        					screen.setAutoLoad(false);
		        				}
		        			}
			    			
		    				screen.pendingCountView.setText(count + "");
		    				// The plural string form is chosen by count.
		    				screen.pendingLabelView.setText(resources.getQuantityString(R.plurals.uploads_pending, count, count));
 					    }
			    	});
					
					try {
						Thread.sleep(refreshIntervalMs);
					} catch (InterruptedException ie) {}
				}
			}			
		});
  		poller.start();
  		
		setAutoLoad(autoLoad);
	}
	
	public void onPause() {
		super.onPause();
		// The poller notices this after its current sleep and exits.
		refreshing = false;
	}
	
	@Override
	public final View decorateItemView(View itemView, Object item, int position) {
		if (item instanceof ItemDesc) {
			ItemDesc itemDesc = (ItemDesc) item;
			
			// Views are recycled only if the ids are the same.
			if (!itemDesc.getId().equals(itemView.getTag())) {
				itemView.setTag(itemDesc.getId());
				
				TextView description = (TextView) itemView.findViewById(R.id.toptext);
				TextView timestamp = (TextView) itemView.findViewById(R.id.timestamp);
				ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
				
				if (iconView != null) {
					ImageLoader loader = ImageLoader.getInstance(this);
					loader.load(itemDesc.getMediumThumbUrl(), this, iconView, R.drawable.default_thumb_content);
				}
				
				if (description != null) {
					description.setText(itemDesc.getDescription());
				}
				
				if (timestamp != null) {
					String relDate = DateUtil.formatRelativeTime(itemDesc.getCreateTime());
					timestamp.setText(relDate);
				}
			}
		}
		
		return itemView;
	}
	
	@Override
	protected final Object parseItem(JSONObject jsonObj) {
		return ItemDesc.fromJson(jsonObj);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v,int position, long id) 
	{
		ItemDesc item = (ItemDesc) adapter.getItem(position);
		
		if (item != null) {
			if (item instanceof ItemDesc) {
				Intent intent = new Intent();
				intent.setClass( this, StreamDetailGallery.class );
				intent.putExtra("currItem", item);
				// The extra key is prefixed with the package name.
				intent.putExtra(this.getPackageName() + "isSingle", true);
				startActivity(intent);
			}
		}
		
		super.onListItemClick(l, v, position, id);
	}
}
