/*
 * Queries the external MediaStore images, newest taken first, and appends each row to a list keyed
 * by its folder name. The LinkedHashMap keeps folders in the order of their newest image, and each
 * list stays newest first because rows arrive sorted.
 */
package com.welsazo.android.common.util;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welsazo.android.common.model.GalleryImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's photos grouped by their MediaStore folder (bucket), newest first in each folder.
 */
public final class ImageFolders {

    private ImageFolders() {
    }

    /** Folder name to its images; empty when the media store cannot be read. */
    public static Map<String, List<GalleryImage>> loadFolders(Activity activity) {
        Map<String, List<GalleryImage>> folders = new LinkedHashMap<String, List<GalleryImage>>();
        // The order of these columns fixes the cursor indexes read below: 0 id, 1 path, 2
        // orientation, 3 folder, 4 date taken.
        String[] columns = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN};
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Rows without a file path are skipped and belong to no folder.
                if (StringUtil.isBlank(path)) {
                    continue;
                }
                String folder = cursor.getString(3);
                if (folder == null) {
                    // Images with no bucket name are gathered under one folder with an empty name.
                    folder = "";
                }
                GalleryImage image = new GalleryImage();
                image.setContentId(cursor.getString(0));
                image.setContentPath(path);
                image.setOrientation(cursor.getInt(2));
                image.setFolderName(folder);
                image.setTsCreated(cursor.getLong(4));
                List<GalleryImage> images = folders.get(folder);
                if (images == null) {
                    images = new ArrayList<GalleryImage>();
                    folders.put(folder, images);
                }
                images.add(image);
            }
        } catch (Exception e) {
            // A failure is logged, and the folders read before it are still returned, so the map
            // may be partial.
            com.welsazo.android.api.Logger.logError("Cannot read the media store: " + e);
        } finally {
            // The cursor is closed on every path, including a query that threw partway through the
            // rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        return folders;
    }
}
