/*
 * Lets the user pick between minCount and maxCount gallery images and hands them to ApplyCollage.
 * The screen switches between a folder list and an image grid for the chosen folder, and picks
 * build up in SelectedImagesFragment. Folders are loaded once, shortly after the first resume.
 * Done is enabled once enough images are picked. A one-image pick launches the collage at once.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welsazo.android.common.model.GalleryImage;
import com.welsazo.android.common.util.ImageFolders;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.filters.ApplyCollage;
import com.welsazo.android.streamzoo.model.GroupDesc;

import java.util.List;
import java.util.Map;

public class GalleryImagePicker extends VLSBaseFragmentActivity
    implements GalleryFolderListFragment.FolderSelectListener,
               GalleryImageTileListFragment.ImageSelectListener,
               SelectedImagesFragment.OnImageRemovedListener {
    private GalleryFolderListFragment folderFragment;
    private GalleryImageTileListFragment imageTileFragment;
    private SelectedImagesFragment selectedImagesFragment;
    private View doneButton;

    private int minCount;
    private int maxCount;
    private String collageType;

    /**
     * Either "showFolders" or "showImages"; it picks the list fragment to return and where Back
     * goes.
     */
    private String viewMode = "showFolders";

    private Map<String, List<GalleryImage>> imagesByFolder = null;

    private GroupDesc targetGroup = null;
    private String targetStreams = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.gallery_image_picker);

        getDelegate().setHeaderTitleResource(R.string.add_photo);
        getDelegate().setupBackButton();
       
        Bundle bundle = restoreDelegateState(savedInstanceState);

        if (bundle != null) {
            String pkgName = getPackageName();
            minCount       = bundle.getInt( pkgName + "minCount" );
            maxCount       = bundle.getInt( pkgName + "maxCount" );
            collageType    = bundle.getString( pkgName + "collageType" );
            targetGroup    = (GroupDesc) bundle.getParcelable(getPackageName() + "groupsToAddTo");
            targetStreams  = bundle.getString(getPackageName() + "streamsToAddTo");
        }

        // Both counts must be nonzero and minCount must not exceed maxCount. For example, 2 and 4
        // are accepted, while 3 and 2 close the screen.
        if (minCount == 0 || maxCount == 0 || maxCount < minCount) {
            finish();
            return;
        }

        if (StringUtil.isBlank( collageType )) {
            collageType = "fixedFormCollage";
        }

        // Both fragments are created and shown here, then showFolders swaps the folder list in as
        // the visible one.
        imageTileFragment = new GalleryImageTileListFragment( this );
        showListFragment(imageTileFragment, false);
        folderFragment = new GalleryFolderListFragment( this );
        showListFragment(folderFragment, false);

        selectedImagesFragment = (SelectedImagesFragment)
            getSupportFragmentManager()
                .findFragmentById( R.id.selectedImagesFragment );

        doneButton = getDelegate().showNextButton(R.string.done);
        if (doneButton != null) {
            updateDoneButton();

            doneButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchCollage();
                }
            } );
        }

        showFolders();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
        // The folder scan waits 100 ms after resume and runs only while imagesByFolder is still
        // null, so a later resume does not scan again.
        doneButton.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    if (imagesByFolder == null) {
                        imagesByFolder = ImageFolders.loadFolders(activity);
                        folderFragment.setFolders(imagesByFolder);
                    }
                }
            },
            100 // milliseconds
        );
    }

	@Override
	public VlsListFragment getListFragment() {
		return "showFolders".equals(viewMode)?folderFragment:imageTileFragment;
	}

	private void showFolders() {
        viewMode = "showFolders";
        replaceListFragment( folderFragment );
    }

    private void showImages( String folder ) {
        viewMode = "showImages";
        // Selecting a folder puts that folder's images in the tile fragment before it is shown.
        imageTileFragment.setImages(imagesByFolder.get(folder));
        replaceListFragment( imageTileFragment );
    }

	@Override
	public void onBackPressed() {
		// The delegate gets first chance at Back. After that, Back from the image grid returns to
		// the folders, and Back from the folders closes the picker.
		if(getDelegate().onBackPressed()) return;
		
        if ("showImages".equals(viewMode)) {
            showFolders();
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 31 is the request code launchCollage uses. On success the picker closes; otherwise it
        // stays open for another pick. Any other result is passed to the caller and the picker
        // closes.
        if (requestCode == 31) {
            if (resultCode==RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
            setResult(resultCode, intent);
            finish();
        }
    }

    private void updateDoneButton() {
        // Done is enabled once the pick count reaches minCount; with minCount 2, it turns on at
        // the second image.
        if (selectedImagesFragment.getImageCount() >= minCount) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
        }
    }

    @Override
    public void onFolderSelected(String folder) {
        showImages(folder);
    }

    @Override
    public void onImageSelected(GalleryImage image) {
        if (image != null && selectedImagesFragment != null) {
            // With both counts at 1 there is no Done step: the pick replaces any earlier one and
            // the collage opens right away.
            if (minCount == 1 && maxCount == 1) {
                // A pick left from a collage the user backed out of is replaced, not added to.
                selectedImagesFragment.getImages().clear();
                selectedImagesFragment.addImage(image);
                launchCollage();
            } else {
                // Once maxCount images are picked, further picks are refused and the error shows
                // the current count.
                if (selectedImagesFragment.getImageCount() >= maxCount) {
                    getDelegate()
                        .showError(getString(R.string.exceeded_max_image_count, "" + selectedImagesFragment.getImageCount()), (Runnable) null);
                } else {
                    selectedImagesFragment.addImage(image);
                    updateDoneButton();
                }
            }
        }
    }

    @Override
    public void onImageRemoved(GalleryImage image) {
        updateDoneButton();
    }

    private void launchCollage() {
        // The picked images go to ApplyCollage through its setPendingImages method rather than the
        // intent. The group and the streams are added only when present.
        ApplyCollage.setPendingImages(selectedImagesFragment.getImages());

        Intent i = new Intent(activity, ApplyCollage.class);
        i.putExtra(getPackageName() + "collageType", collageType);
        if(targetGroup!=null){//pass to apply collage if targetGroup set
        	i.putExtra(getPackageName() + "groupsToAddTo", targetGroup);
        }
        if(StringUtil.isNotBlank(targetStreams)){
        	i.putExtra(getPackageName() + "streamsToAddTo", targetStreams);
        }
        
        activity.startActivityForResult(i, 31);
    }
}
