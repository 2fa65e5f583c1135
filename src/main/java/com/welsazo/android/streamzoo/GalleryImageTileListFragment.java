/*
 * Shows gallery images as rows of tiles. Each tile is a clickable cell, and a click passes the
 * chosen image to the host activity when the host implements ImageSelectListener. setImages
 * replaces the fragment's items with the given images in order. bindItem then gets one row at a
 * time, as a list of ListItem entries whose positions index back into those items. A row's cells
 * are rebuilt only when its id key differs from the view's tag. Cell sizes come from each ListItem
 * and margins from the tile layout.
 */
package com.welsazo.android.streamzoo;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsazo.tiles.ListItem;
import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.model.GalleryImage;

import java.util.ArrayList;
import java.util.List;

public class GalleryImageTileListFragment extends TileListFragment
{
	interface ImageSelectListener {
		void onImageSelected(GalleryImage image);
	}

	private List<GalleryImage> images = null;
	
	public GalleryImageTileListFragment(VLSBaseFragmentActivity hostActivity) {
		super(hostActivity);
		ItemAdapter adapter_ = new ItemAdapter<Object>(hostActivity, R.layout.tilesrowlistitem, R.layout.emptylist);
		setAdapter(adapter_);
	}
	
	public void setImages(List<GalleryImage> images) {
		// Clearing first makes each call replace the items rather than append. A null list leaves
		// the fragment empty, but the refresh still runs.
		clearItems();
		this.images = images;
		if (images != null) {
			for (int i=0; i < images.size(); i++) {
				addItem(images.get(i));
			}
		}
		refreshData();
	}
	
	@Override
	public View bindItem(View view, Object itemObject, int position)
	{
		if (view != null && itemObject != null)
		{
			// Here the bound object is a whole row rather than one image, so the adapter must pass
			// an ArrayList of ListItem.
			final ArrayList<ListItem> items = (ArrayList<ListItem>)itemObject;
			// Row key built by joining the image ids, each followed by a comma, e.g. ids 12 and 3
			// give "12,3,".
			String tag = "";
			for (int i = 0; i < items.size(); i++) {
				ListItem item = items.get(i);
				GalleryImage ii = (GalleryImage)getItemAt(item.getPosition());
				tag += ii.getId();
				tag += ",";
			}
			// A reused view that already shows the same ids is left as it is; any change in the
			// ids rebuilds every cell of the row.
			if (!tag.equals(view.getTag())) {
				view.setTag(tag);
				LinearLayout rowView = (LinearLayout)view.findViewById(R.id.tilesRowView);
				rowView.removeAllViews();
				// loop through the items
				for (int i = 0; i < items.size(); i++) {
					ListItem item = items.get(i);
					LayoutInflater vi = (LayoutInflater) getHostActivity().getLayoutInflater();
					View cell = vi.inflate(R.layout.itemcell, null);
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(item.getWidth(), item.getHeight());
					int margin = getTileLayout().getSpacing();
					int margin2 = getTileLayout().getLeftMargin();
					int margin3 = getTileLayout().getRightMargin();
					// the first cell gets the left margin, the last one the right margin
					if (i == 0) {
						// With three tiles, the first gets the left margin plus spacing on its
						// right, the middle gets spacing only, and the last gets the right margin.
						// A one-tile row takes the first branch, so it gets spacing on its right
						// and not the right margin.
						llp.setMargins(margin2, 0, margin, margin);
					} else {
						if (i == items.size()-1) {
							llp.setMargins(0, 0, margin3, margin);
						} else {
							llp.setMargins(0, 0, margin, margin);
						}
					}
					cell.setLayoutParams(llp);
					TextView tv = (TextView) cell.findViewById(R.id.topText);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
					ImageView statusIcon = (ImageView) cell.findViewById(R.id.statusIcon);
					if (statusIcon != null) {
						statusIcon.setVisibility(View.GONE);
					}
					GalleryImage ii = (GalleryImage)getItemAt(item.getPosition());
					ImageView iv_icon = (ImageView)cell.findViewById(R.id.icon);
					getImageLoader().displayImage(iv_icon, getHostActivity(), ii);
					cell.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The ListItem is captured per cell, so the click looks up the image
							// at that position when it happens.
							onImageClicked(v, item.getPosition());
						}
					});
					rowView.addView(cell, i);
				}
			} // end if
		}
		return view;
	}

	public void onImageClicked(View v, int index) {
		GalleryImage image =  (GalleryImage)getItemAt(index);
		// If the host is not an ImageSelectListener, the click has no effect.
		if (getHostActivity() instanceof ImageSelectListener) {
			((ImageSelectListener) getHostActivity()).onImageSelected(image);
		}
	}
	
}
