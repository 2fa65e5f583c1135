/*
 * Home screen: a grid of four entries that each open one activity, plus a settings button in the
 * header. onCreate fills the items list, which GridAdapter and ItemClickListener both index by
 * grid position, so list order is grid order. Each resume rebinds the header, trims the image and
 * user caches and deletes stale temp files. It then decides from stored preferences whether to
 * show the rate-us dialog.
 */
package com.welsazo.android.streamzoo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.streamzoo.RateUsHelper.RateUsDialogRunnable;
import com.welsazo.android.streamzoo.RateUsHelper.RateUsNoListener;
import com.welsazo.android.streamzoo.RateUsHelper.RateUsRemindListener;
import com.welsazo.android.streamzoo.RateUsHelper.RateUsYesListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Home extends VLSBaseActivity
{
	/**
	 * Shared by the adapter and the click listener; the entry at position n here is cell n in the
	 * grid.
	 */
	private List<MenuItem2> items = new ArrayList<MenuItem2>();
	
	/**
	 * One grid entry: its title and icon resources and the activity to open.
	 */
	private final class MenuItem2
	{
		int titleRes;
		int iconRes;
		
		private int extra = 0;
		private boolean enabled = false;
		
		Class target = null;
	}
	 
	private final class ItemClickListener implements AdapterView.OnItemClickListener {

		private Home home = Home.this;
		
		
		@Override
		public final void onItemClick(AdapterView<?> parent,
									  View 		     v,
									  int position,
									  long id)
		{
			MenuItem2 item;
			
			item = home.items.get(position);

			// An entry with no target does nothing when tapped.
			if(item.target != null) {
				Intent intent = new Intent();
				intent.setClass(home, item.target);
				home.startActivity(intent);
			}
		}
		
		
	}

	private final class GridAdapter extends BaseAdapter
	{
		private Home home = Home.this;
		
		
		public GridAdapter()
		{
		}


		@Override
		public final int getCount() {
			return home.items.size();
		}

		@Override
		public final Object getItem(int position) {
			return home.items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View cellView = convertView;
			// Only a missing cell is inflated; a recycled cell is reused. In both cases the title
			// and icon are rebound for this position.
			if(cellView == null) {
				LayoutInflater inflater = (LayoutInflater)home.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cellView = inflater.inflate(R.layout.homecell, null);
			}
				
			TextView title = (TextView)cellView.findViewById(R.id.label);
			ImageView icon = (ImageView)cellView.findViewById(R.id.icon);
			MenuItem2 item = (MenuItem2)home.items.get(position);
			if(item != null) {
				if(title != null) {
					title.setText(item.titleRes);
				}
				if(icon != null) {
					icon.setImageResource(item.iconRes);
				}
				
			}
			
			return cellView;
		}

		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.home);
		super.onCreate(savedInstanceState);

		NavigationHelper helper = getHelper();

		helper.disableRefresh();
		
		GridView gridView = (GridView)findViewById(R.id.gridView);
		ListAdapter adapter = new GridAdapter();
		gridView.setAdapter(adapter);
		
		AdapterView.OnItemClickListener clickListener = new ItemClickListener();
		
		gridView.setOnItemClickListener(clickListener);
		
		helper.hideHomeIcon();
		ProgressBar pb = (ProgressBar)findViewById(R.id.ITitleProgress);
		pb.setVisibility(View.GONE);
		helper.hideCameraButton();
		helper.showSearchButton();
		View forwardButton = helper.showSettingsButton();
		if(forwardButton != null) {
			final Home home = this;
			forwardButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(View v)
				{
					Intent intent = new Intent(home, Settings.class);
					home.startActivity(intent);
				}
				
			});
		}
		// Clearing first makes the four entries added below the whole list.
		items.clear();
		gridView.invalidateViews();
		
		MenuItem2 item = new MenuItem2();
		item.titleRes = R.string.popular;
		item.iconRes = R.drawable.home_screen_icon_popular;
		item.target = PopularWallGrid.class;
		items.add(item);

		item = new MenuItem2();
		item.titleRes = R.string.streams;
		item.iconRes = R.drawable.home_screen_icon_streams;
		item.target = PublicStream.class;
		items.add(item);
		
		item = new MenuItem2();
		item.titleRes = R.string.badges;
		item.iconRes = R.drawable.home_screen_icon_badges;
		item.target = BadgesGrid.class;
		items.add(item);
		
		item = new MenuItem2();
		item.titleRes = R.string.leaderboard;
		item.target = Leaderboard.class;
		item.iconRes = R.drawable.home_screen_icon_leaderboard;
		items.add(item);
	}
	
	
	
	@Override
    public void onResume()
    {
		super.onResume();
		
		HeaderButtons.bindHeaderButtons(this);
		HeaderButtons.bindHeaderButtons(this);
		
		ImageLoader imgLoader = ImageLoader.getInstance(this);
		HeaderButtons.bindUserHeader(this, imgLoader, AppState.getCurrentUser());
		
		// The configured values replace the defaults of 1000 and 100 when present.
		int maxSize = AppConfig.getIntOr("maxImageCacheSize", 1000);
		ImageLoader.getInstance(this).trimCache(maxSize);
		int maxModelCacheSize = AppConfig.getIntOr("maxDataCacheSize", 100);
		PreferencesCache.flushUserCache();
		FileUtils.deleteStaleTempFiles(this);
		
 	       NavigationHelper helper = getHelper();
      	 
 	        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so 3 * ONE_DAY is 259,200,000 ms.
 	        final long ONE_DAY = 24 * 60 * 60 * 1000;
 	        final int MIN_LAUNCHES = 5;
 	        final int MIN_UPLOADS = 10;
 	        

 	        Calendar cal = Calendar.getInstance();
 	        long currTime = cal.getTimeInMillis();
 	        long lastRemind = 0;
 	        
 	        String status = PreferencesCache.lookupPreference("rateusStatus", true);
 	        
 	        boolean showDialog2 = false;
 	        
 	        final String RATED_STATUS = "rated";
 	        final String DECLINED_STATUS = "declined";
 	        final String REMIND_STATUS = "remind";
 	        
 	        
 	        // A stored "rated" or "declined" status means the dialog is never shown.
 	        if(RATED_STATUS.equals(status) || DECLINED_STATUS.equals(status)) {
 	        	showDialog2 = false;

 	        } else if(REMIND_STATUS.equals(status)) {
 	        	lastRemind = PreferencesCache.getLongPreference("rateusLastRemindedDate");
 	        	// The remind case waits at least three days from the last reminder, inclusive.
 	        	// Exactly 3 days after the reminder shows the dialog; 2 days 23 hours does not.
 	        	if((currTime - lastRemind) >= 3 * ONE_DAY) {
 	        		showDialog2 = true;
 	        	}
 	        } else {
 	        	long numLaunches = PreferencesCache.getLongPreference("rateusNumLaunches");
 	        	long numUploads = PreferencesCache.getLongPreference("rateusNumUploads");
 	        	long installDate = PreferencesCache.getLongPreference("rateusInstallDate");
 	        	// Any one condition is enough, and each is strict. 11 uploads or 6 launches
 	        	// qualify, 10 uploads or 5 launches do not, and the install must be more than
 	        	// three full days old.
 	        	if(numUploads > MIN_UPLOADS) {
 	        		showDialog2 = true;
 	        	} else if((currTime - installDate) > 3 * ONE_DAY) {
 	        		showDialog2 = true;
 	        	} else if(numLaunches > MIN_LAUNCHES) {
 	        		showDialog2 = true;
 	        	}
 	        }

 	        if(showDialog2) {
     	        final Dialog dialog = new Dialog(this);
     	        
     	        // Back presses and outside taps do not dismiss this dialog.
     	        dialog.setCancelable(false);
     	        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
     	        
     	        View layout = inflater.inflate(R.layout.rateus, null);
     	        
     			WindowManager wmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
     			
     			int width = wmgr.getDefaultDisplay().getWidth();
     			
     			// The width is capped at 480 px and then inset by 20. A 720 px display gives 460;
     			// a 320 px display gives 300.
     			if(width > 480) {
     			    width = 480;
     			}
     			dialog.setContentView(layout, new ViewGroup.LayoutParams(width - 20, ViewGroup.LayoutParams.WRAP_CONTENT));
     	        dialog.setTitle(R.string.rateus_title);

     	        Button tmp = (Button)dialog.findViewById(R.id.rateus_yes);
     	        tmp.setOnClickListener(new RateUsYesListener(helper, dialog));
     	        
     	        tmp = (Button)dialog.findViewById(R.id.rateus_no);
     	        tmp.setOnClickListener(new RateUsNoListener(dialog));
     	        
     	        tmp = (Button)dialog.findViewById(R.id.rateus_remind);
     	        tmp.setOnClickListener(new RateUsRemindListener(dialog));
     	        
     	        // The finished dialog is handed to RateUsDialogRunnable on the UI thread.
     	        runOnUiThread(new RateUsDialogRunnable(dialog));
 	        }
    }
	

	
}
