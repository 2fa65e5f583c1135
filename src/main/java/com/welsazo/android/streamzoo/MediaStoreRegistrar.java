package com.welsazo.android.streamzoo;

import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.Date;

/**
 * Runs on its own thread after the capture has released its resources. It reads outputPath and
 * mimeType from the capture.
 */
final class MediaStoreRegistrar implements Runnable
{
	private VideoCapture capture;
	
	MediaStoreRegistrar(VideoCapture capture)
	{
		this.capture = capture;
	}
	
	@Override
	public final void run()
	{
		ContentValues values = new ContentValues();
		
		// Title and display name are both the full output path.
		values.put(MediaStore.Video.VideoColumns.TITLE, capture.outputPath);
		values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, capture.outputPath);
		values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, (new Date()).getTime());
		values.put(MediaStore.Video.VideoColumns.MIME_TYPE, capture.mimeType);
		
		// Since Android 10 the DATA field can no longer be written; the media scanner registers
		// the file at its path instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			MediaScannerConnection.scanFile(capture, new String[] {capture.outputPath}, new String[] {capture.mimeType}, null);
			return;
		}
		// the DATA field holds the file path
		values.put(MediaStore.Video.VideoColumns.DATA, capture.outputPath);
		// File.length returns 0 for a missing file, so a deleted empty recording is registered
		// with size 0.
		values.put(MediaStore.Video.VideoColumns.SIZE, (new File(capture.outputPath)).length());
		
		// Insert it into the database
		capture.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}
}
