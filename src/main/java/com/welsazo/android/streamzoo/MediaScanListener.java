/*
 * Runs one scan for a ScanTask. When the scanner service connects, it asks for the task's file by
 * absolute path with a null MIME type; when that scan completes, it disconnects the task's
 * connection.
 */
package com.welsazo.android.streamzoo;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
        	private NavigationHelper.ScanTask owner;
        	MediaScanListener(NavigationHelper.ScanTask owner) {
        		this.owner = owner;
        	}
            @Override
            public final void onScanCompleted(String path, Uri uri) {
            	owner.connection.disconnect();
            }
            @Override
            public final void onMediaScannerConnected() {
            	owner.connection.scanFile(owner.file.getAbsolutePath(), null);
            }
        }
