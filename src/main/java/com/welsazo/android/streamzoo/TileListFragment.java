/*
 * Computes a grid of tiles from the screen width and keeps one TileLayout that it hands to the
 * list's adapter. The layout is built in the constructor, and rebuilt whenever a configuration
 * change brings an orientation different from the one last recorded; the list data is then
 * refreshed so rows pick up the new sizes.
 */
package com.welsazo.android.streamzoo;

import android.content.res.Configuration;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.ScreenUtils;
import com.welsazo.layout.TileLayout;

public class TileListFragment extends VlsListFragment
{
	
	
	/**
	 * Orientation the current tile sizes were computed for, compared in onConfigurationChanged.
	 */
	private int orientation=Configuration.ORIENTATION_UNDEFINED;
	private TileLayout tileLayout = new TileLayout();
	
	public TileListFragment(VLSBaseFragmentActivity activity)
	{
		super(activity);
		
		this.orientation = getHostActivity().getResources().getConfiguration().orientation;		
		setupLayout();		
	}
	
    private void setupLayout() {
		orientation=getHostActivity().getResources().getConfiguration().orientation;
		// The page size is read again on every rebuild, not only once.
		this.pageSize = AppState.getPageSize(getHostActivity());
		
        int spacing = 0;
        int rightMargin = 4;
        int leftMargin = 4;
        int width     = ScreenUtils.getScreenWidth(getHostActivity());         
       
        int w=width;
        
        // Wide screens get five columns, everything else three.
        int columnCount = 3;
        if (w > 480 && w <= 800) {
            columnCount = 3;
        }
        else {
            if (w > 800) {
            	columnCount = 5;
            }
            else {
            	columnCount = 3;
            }
        }
                
        // Integer division, with spacing 0 and margins of 4: a 1080 px wide screen gives 5 columns
        // of (1080 - 8) / 5 = 214 px and tiles 536 px high, while a 720 px screen gives 3 columns
        // of 237 px and tiles 356 px high.
        int tileWidth = (w  - (columnCount - 1) * spacing - rightMargin - leftMargin) / columnCount;
        int tileHeight = (int)((w + spacing*0 - rightMargin - leftMargin) / 2.0);
        
        this.tileLayout.setColumnWidth(tileWidth);
        this.tileLayout.setSpacing(spacing);
        this.tileLayout.setRightMargin(rightMargin);
        this.tileLayout.setLeftMargin(leftMargin);
        this.tileLayout.setItemWidth(tileWidth);	    
        this.tileLayout.setItemHeight(tileHeight);	
        
        
    }	
    
	public TileLayout getTileLayout() {
		return tileLayout;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	super.onConfigurationChanged(newConfig);
    	
    	// setupLayout reads the orientation again from the host activity's resources, so the
    	// stored value is updated before refreshData rebuilds the rows.
    	if (newConfig.orientation != this.orientation) {

    		setupLayout();
    		
    		refreshData();
    	}
    }	

    @Override
    public void setAdapter(ItemAdapter<Object> amc) {
    	super.setAdapter(amc);
    	
    	// The adapter gets this same TileLayout object, which setupLayout later changes through
    	// setters rather than replacing.
    	if (amc != null) {
    		amc.setTileLayout(this.tileLayout);
    	}
    }    
    
}
