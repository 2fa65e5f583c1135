package com.welsazo.android.streamzoo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.model.GalleryImage;

import java.util.List;
import java.util.Map;

/**
 * Lists the gallery folders that hold at least one image, each row showing its name with the image
 * count and the first image as a thumbnail. A tapped folder name is passed to the host activity
 * when it implements FolderSelectListener.
 */
public class GalleryFolderListFragment extends VlsListFragment {
	 private Map<String, List<GalleryImage>> folderImages;
    
    public GalleryFolderListFragment() {
		super();
	}

	public void setFolders( Map<String, List<GalleryImage>> folders ) {
        folderImages = folders;
		// Rebuilds the list from the map. Folders that are null or empty are skipped, and names
		// starting with "camera" in any case are put at the top. A null or empty map clears
		// everything and resets the adapter.
		if (folderImages != null && folderImages.size() > 0) {
            clearItems();
		    for (Map.Entry<String, List<GalleryImage>> entry: folderImages.entrySet()) {
		        String folder = entry.getKey();
		        List<GalleryImage> images = entry.getValue();
		        if (images != null && folder != null && images.size() > 0) {
		        	if(folder.toLowerCase().startsWith("camera")){
		        		// Each camera folder goes in at index 0, so with several of them the one
		        		// met last ends up first.
		        		insertItemAt(folder, 0);	
		        	}else{
		        		addItem(folder);
		        	}
		            
		        }
		    }
            refreshData();
		}else{
			 clearItems();
			 resetAdapterData();
			 refreshData();
		}
    }
	 
    public GalleryFolderListFragment( VLSBaseFragmentActivity activity ) {
        super( activity );
        ItemAdapter adapter =
            new ItemAdapter<Object>(
                activity, R.layout.gallery_folder_list_item, R.layout.emptylist);
        setAdapter( adapter );
    }

    @Override
    public View bindItem(View view, Object item, int idx) {
        if (item != null) {
            // Items are folder names used as map keys. images.get(0) works because setFolders only
            // adds folders that have images. A folder "Camera" with 12 images shows as "Camera
            // (12)".
            List<GalleryImage> images = folderImages.get(item);
            TextView topText = (TextView) view.findViewById( R.id.topText );
            ImageView icon = (ImageView) view.findViewById( R.id.icon );
            topText.setText(item + " (" + images.size() + ")");
            getImageLoader().displayThumbnail(icon, getHostActivity(), images.get(0));
        }
        return view;
    }

    @Override
    public void onItemClick(View view, int idx, Object item) {
        if (item != null && item instanceof String) {
            String folder = (String) item;
            if (getHostActivity() instanceof FolderSelectListener) {
            	((FolderSelectListener) getHostActivity()).onFolderSelected( folder );
            }
        }
    }

    interface FolderSelectListener {
        void onFolderSelected( String folder );
    }
}
