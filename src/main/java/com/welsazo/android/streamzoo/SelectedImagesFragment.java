/*
 * Keeps the images the user has picked and shows them as a horizontal strip of thumbnail cells.
 * addImage appends to the list and redraws. refreshViews reuses existing cells by position,
 * inflates any that are missing and drops the extras. Each cell's delete icon removes its image
 * from the list, redraws without scrolling and tells the host when it implements
 * OnImageRemovedListener. The group view is hidden while it has no cells.
 */
package com.welsazo.android.streamzoo;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welsazo.android.common.fragment.VlsFragment;
import com.welsazo.android.common.model.GalleryImage;

import java.util.ArrayList;
import java.util.List;

public class SelectedImagesFragment extends VlsFragment {
	
	private List<GalleryImage> selectedImages = new ArrayList<GalleryImage>();
	
	private HorizontalScrollView scrollView;
	private LinearLayout imageGroup;

	interface OnImageRemovedListener {
		public void onImageRemoved(final GalleryImage removedImage);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.selected_images_fragment, container, false);
		
		this.imageGroup = (LinearLayout) view.findViewById(R.id.selectedImagesGroupView);
		this.scrollView = (HorizontalScrollView) view.findViewById(R.id.selectedImagesScrollView);

		updateVisibility();
		
		return view;
	}
	
	/**
	 * Updates the visibility of the entire group view so that no empty space
	 * is taken up in the parent.
	 */
	private void updateVisibility() {
		// On API levels below 11 the group's visibility is never changed here.
		if (this.imageGroup != null && Build.VERSION.SDK_INT >= 11) {
			if (this.imageGroup.getChildCount() == 0) {
				this.imageGroup.setVisibility(View.GONE);
			} else {
				this.imageGroup.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Adds an image to the views and data list and refreshes the views
	 */
	public void addImage(final GalleryImage image) {
		if (image != null) {
			this.selectedImages.add(image);
		}
		// Redraws even when the image is null, so the call also works as a refresh that scrolls to
		// the end.
		refreshViews(true);
	}
	
	/**
	 * Returns the size of the image collection
	 */
	public int getImageCount() {
		return this.selectedImages != null ? this.selectedImages.size():0;
	}
	
	/**
	 * Returns the list of images
	 */
	public List<GalleryImage> getImages() {
		// Returns the live list, so changes made by the caller are shown on the next refresh.
		return this.selectedImages;
	}
	
	/**
	 * Redraw all the thumbnail avatars
	 */
	public void refreshViews(final boolean scrollIntoView) {
		
		final int height = this.getResources().getDimensionPixelSize(R.dimen.collage_selected_images_height);
		final int width = this.getResources().getDimensionPixelSize(R.dimen.collage_selected_images_width);
		// A single LayoutParams instance is shared by every cell inflated in this pass.
		RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams(width, height);
		
		if (this.imageGroup != null) {
			
			for (int i = 0; i < this.selectedImages.size(); i++) {
				final GalleryImage image = this.selectedImages.get(i);
				
				View cell = null;
				// Child i is reused for image i, so cells follow list order.
				if (i < this.imageGroup.getChildCount()) {
					cell = this.imageGroup.getChildAt(i);
				}
				
				if (cell == null) {
					final LayoutInflater inflater = getHostActivity().getLayoutInflater();
					cell = inflater.inflate(R.layout.gallery_selected_image_cell, null);
					cell.setLayoutParams(rel);
					this.imageGroup.addView(cell, i);
				}
				
				if (cell != null && image.getId() == cell.getTag()) {
					continue;
				}
				
				// The tag records which image a cell shows, for the skip check on later refreshes.
				cell.setTag(image.getId());
				
				/* Set the image */
				final ImageView imageView = (ImageView) cell.findViewById(R.id.icon);
				
				getAppHelper().loadGalleryImage(imageView, getHostActivity(), image);
				
				/* Allow the user to remove the selected image by clicking on the 'x' */
				final ImageView deleteView = (ImageView) cell.findViewById(R.id.deleteIcon);
				if (deleteView != null) {
					deleteView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removal is by object, and the redraw then shifts the remaining
							// images into the earlier cells.
							selectedImages.remove(image);
							imageGroup.removeView(v);

							refreshViews(false);

							if (getHostActivity() instanceof OnImageRemovedListener) {
								((OnImageRemovedListener)getHostActivity()).onImageRemoved(image);
							}
						}
					});
				}
				
			}
			
			/* If there are extra views, delete them */
			if (selectedImages.size() < this.imageGroup.getChildCount()) {
				// Runs from the end so indices still to be removed stay valid. For example, with 5
				// cells and 3 images it removes 4 and then 3.
				for (int del = this.imageGroup.getChildCount() - 1; del >= selectedImages.size(); del--) {
					this.imageGroup.removeViewAt(del);
				}
			}
			
			updateVisibility();

			if (scrollIntoView) {
				// The scroll to the right edge is posted with a 200 ms delay rather than run at
				// once, so it runs after the views added in this pass.
				this.scrollView.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(View.FOCUS_RIGHT);
					}
				}, 200);
			}
		}
	}
}
