/*
 * Shows a paged grid of popular items fetched from ServerApi, with the page size read from
 * AppConfig (100 by default). A tapped cell hands every loaded item to StreamDetailGallery through
 * its static pendingItems list, along with the tapped position, page, page size and whether more
 * pages exist. The purpose extra controls the back button: "purposeNotification", sent from the
 * notifications menu, returns to the previous screen, and anything else opens home.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.streamzoo.model.ItemDesc;

/** 
 * This screen shows a grid of popular items.
 */
public class PopularWallGrid extends ItemGridView implements AdapterView.OnItemClickListener 
{
	private String purpose;
	
	private ApiCallback loader = new UiThreadCallback(new PopularWallCallback(this));

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.popularwall);
        super.onCreate(savedInstanceState);
    
        NavigationHelper helper = getHelper();
        helper.setHeaderTitleResource(R.string.popular);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	// Stays null when there are no extras, which gives the go-home back behaviour.
        	purpose = extras.getString(getPackageName()+"purpose");
        }
        
        itemsPerPage = AppConfig.getIntOr("popularWallPageSize", 100);
    }
    
    @Override
    public void onResume()
    {
    	getHelper().showEnvironmentText();
        getHelper().bindHeaderButtons();
        super.onResume();
        HeaderButtons.bindHeaderButtons(this);
    }
	
	
	@Override
	public final void setAutoLoad(boolean autoLoad)
	{
		// The fetch runs only when the helper is ready; the base class always receives the flag.
		if(isHelperReady())
		{
			stopHelper();
		    ServerApi.fetchPopularItems(getCurrentPage(), itemsPerPage, loader, autoLoad);
		}
		
		super.setAutoLoad(autoLoad);
	}

	/**
	 * Called after user clicks on an item in the Popular Wall Grid:
	 * 
	 * 1. Populates the <code>StreamDetailGallery.pendingItems</code> with currently loaded items.
	 * 2. Passes the clicked position and the current page.
	 * 3. Starts StreamDetailGallery.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id)
	{
		StreamDetailGallery.pendingItems.clear();
		// Only ItemDesc entries are copied; any other adapter rows are left out of the gallery's
		// list.
		for(int i = 0 ; i < adapter.getCount(); ++i)
		{
			Object item = adapter.getItem(i);
			if(item instanceof ItemDesc)
			{
				StreamDetailGallery.pendingItems.add((ItemDesc)item);
			}
		}
		
		Intent i = new Intent();
		String packageName = getPackageName();
        i.putExtra(packageName+"source", "fromPopularWall");
        i.putExtra(packageName+"currentIndex", pos);
        i.putExtra(packageName+"page", getCurrentPage());
        i.putExtra(packageName+"pageSize", itemsPerPage);
        // Page, page size and hasMore let the gallery continue paging popular items on its own.
        i.putExtra(packageName+"hasMore", hasMore());
        i.setClass(this, StreamDetailGallery.class);

        startActivity(i);
	}
	

	@Override
	public void onBackPressed()
	{
		if("purposeNotification".equals(purpose))
		{
			super.onBackPressed();
		}
		else
		{
			// Outside the notifications flow, back goes home and this screen is closed.
			getHelper().openHome();
			finish();
		}
	}
	
}
