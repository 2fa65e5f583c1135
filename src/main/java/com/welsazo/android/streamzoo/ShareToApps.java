/*
 * Shares one item's photo to Google+, the system share sheet or Pinterest, as chosen by the
 * purpose extra, and then closes itself. onCreate checks that the purpose is set, that the item's
 * photo is in the image cache and that the chosen target is enabled, and finishes if any check
 * fails. The first onResume copies the cached photo to a timestamped file in the app's storage
 * directory, has the media scanner index it on a background thread and requests the item's share
 * info at the same time. Both paths end in shareItem, which acts only once both photoUri and
 * shareUrl are set, so whichever finishes second starts the share. The next onResume, after the
 * user returns from the share target, deletes the scanned media entry and finishes.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.core.AppSettings;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.pinterest.pinit.a_2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ShareToApps extends VLSBaseActivity {
  /**
   * Item being shared, read from the "currItem" extra; it is needed both to look up the cached
   * photo and to build every share text.
   */
  private ItemDesc item;
  /**
   * One of "native", "googlePlus" or "pinterest"; any other non-blank value passes onCreate, but
   * then shareItem starts nothing.
   */
  private String purpose;
  /**
   * Cached copy of the item's content image; if it is null, onCreate finishes the activity.
   */
  private File photoFile = null;
  // "in" until the photo has been handed to the share target, "out" afterwards
  private String photoState = "in";
  private Activity activity = this;
  /**
   * Content Uri that the media scanner assigns to the copied file; it is set in the scan callback
   * and deleted again when the user comes back.
   */
  private Uri photoUri = null;
  /**
   * Link placed in the share text; it comes from the share-info response, with a fallback built
   * from the item id when the response has none.
   */
  private String shareUrl = null;
  /**
   * Makes sure the share starts at most once, even though both asynchronous callbacks call
   * shareItem.
   */
  private boolean shared = false;

  private boolean isNativePurpose() {
    return "native".equals(purpose);
  }

  private boolean isGooglePlusPurpose() {
    return "googlePlus".equals(purpose);
  }

  private boolean isPinterestPurpose() {
    return "pinterest".equals(purpose);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sharetogoogleplus);
    Bundle extras = ensureExtras(savedInstanceState);
    if (extras != null) {
      this.item = extras.getParcelable("currItem");
      // The purpose key is prefixed with the package name, but the item key is not.
      this.purpose = extras.getString(this.getPackageName() + "purpose");
    }
    if (this.item != null) {
      // The photo is looked up by the item's content URL; a null result finishes the activity
      // below.
      photoFile = ImageLoader.getInstance(this).getCachedFile(item.getContentUrl());
    }
    // Calling finish() inside onCreate ends the activity without onStart or onResume running, so
    // onResume never dereferences a null photoFile.
    if (StringUtil.isBlank(purpose)) {
      finish();
    } else if (photoFile == null) {
      finish();
    } else if (isGooglePlusPurpose() && (!AppSettings.isGooglePlusEnabled() || !AppState.isGooglePlusAvailable((Context) this))) {
      finish();
    } else if (isPinterestPurpose() && (!AppSettings.isPinterestEnabled() || !a_2.a() || !ActivityDelegate.canPin(activity))) {
      finish();
    } else {
      // The screen is a pass-through: its header is hidden (the app's layouts have no footer).
      View header = getHelper().getHeaderView();
      if (header != null) {
        header.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // photoState is switched to "out" before the copy, so this branch runs only once per activity,
    // even if the copy fails.
    if ("in".equals(photoState) && photoFile.exists()) {
      photoState = "out";
      try {
        // The millisecond field keeps two shares made in the same second from getting the same
        // file name.
        String timeStamp =
            new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS").format(new Date());
        String imageFileName = "photo-" + timeStamp + ".jpg";
        // The copy goes into the app-named storage directory so that it can be scanned and handed
        // over as a media-store Uri instead of the cache file path.
        File galleryFile = new File(FileUtils.getStorageDir(activity, getString(R.string.app_name)), imageFileName);
        org.apache.commons.io.FileUtils.copyFile(photoFile, galleryFile);
        // Scanning runs on its own thread, so this call returns before photoUri is set.
        scanMediaThenShare(galleryFile);
      } catch (Exception ex) {
        Logger.logError(ex.toString());
        finish();
        return;
      }
      // The share-info request runs alongside the scan; a null result leaves shareUrl unset, and
      // this callback does not call shareItem.
      ApiRequest callback = new ApiRequest(new ApiCallback() {
          @Override
          public void onResult(JSONObject jsonResult, boolean fromCache, boolean cacheIsStale) {
            if (jsonResult != null) {
              shareUrl = jsonResult.optString("shareUrl");
              if (StringUtil.isBlank(shareUrl)) {
                shareUrl = "http://share.example/i/" + item.getItemId();
              }
              shareItem();
            }
          }
      });
      GroupApi.fetchShareInfo(item.getItemId(), callback);
    } else {
      // Reached when the user returns from the share target, or on the first resume if the cached
      // file has disappeared; the temporary media entry is removed before closing.
      if (photoUri != null) {
        getContentResolver().delete(photoUri, null, null);
      }
      finish();
    }
  }

  /**
   * Synchronized so that the check and the setting of shared cannot interleave between its two
   * callers; the first caller finds one value missing and returns, and the second passes.
   */
  private synchronized void shareItem() {
    if (!shared && !StringUtil.isBlank(shareUrl) && photoUri != null) {
      shared = true;
      Intent shareIntent = null;
      if (isGooglePlusPurpose()) {
        // The Google+ text is the title, a blank line, the description when present, a blank line,
        // then the link; for example, title "Lions" with no description gives "Lions\n\n" followed
        // by the link.
        String shareText = item.getTitle();
        if (StringUtil.isNotBlank(item.getDescription())) {
          shareText += "\n\n" + item.getDescription();
        }
        shareText += "\n\n" + shareUrl;
        // Setting the Google+ package on the intent sends it straight to that app rather than
        // offering a choice.
        shareIntent = android.support.v4.app.ShareCompat.IntentBuilder.from(this)
            .setText((CharSequence) shareText)
            .setStream(photoUri)
            .setType("image/*")
            .getIntent()
            .setPackage(AppSettings.getGooglePlusPackage());
      } else if (isNativePurpose()) {
        String shareText = item.getTitle() + "\n\n" + shareUrl;
        shareIntent = android.support.v4.app.ShareCompat.IntentBuilder.from(this)
            .setText((CharSequence) shareText)
            .setStream(photoUri)
            .setType("image/*")
            .getIntent();
      } else if (isPinterestPurpose()) {
        String itemTitle = item.getTitle();
        String itemDescription = item.getDescription();
        // Title and description are joined by the separator only when both are non-blank; either
        // one alone is used as is, and with neither the text is empty.
        StringBuilder pageTitle = new StringBuilder();
        if (StringUtil.isNotBlank(itemTitle)) {
          pageTitle.append(itemTitle);
        }
        if (StringUtil.isNotBlank(itemDescription)) {
          if (pageTitle.length() > 0) {
            pageTitle.append(" \ufffd ");
          }
          pageTitle.append(itemDescription);
        }
        String websiteUrl = item.getWebsiteUrl();
        // The pin description is formatted from the string resource, using the joined title and
        // the item's website URL.
        String description = getString(R.string.pinning_from_streamzoo, pageTitle, websiteUrl);
        description = getString(R.string.pinning_from_streamzoo, pageTitle, websiteUrl);
        a_2 pinIt = new a_2();
        pinIt.a(photoUri);
        pinIt.b(shareUrl);
        pinIt.c(description);
        pinIt.a(activity);
      }
      // Pinterest leaves shareIntent null, so only the other two purposes start an activity here.
      if (shareIntent != null) {
        startActivity(shareIntent);
      }
    }
  }

  /**
   * Does nothing for a null file; otherwise it connects a MediaScannerConnection on a new thread
   * and chains connect, scan and share through the client callbacks.
   */
  private void scanMediaThenShare(final File file) {
    if (file != null && !StringUtil.isBlank(file.getAbsolutePath())) {
      new Thread(new Runnable() {
        // Assigned in run() before connect(), so the callbacks can use it to scan and to
        // disconnect.
        MediaScannerConnection scanner = null;
        final MediaScannerConnection.MediaScannerConnectionClient scannerClient =
            new MediaScannerConnection.MediaScannerConnectionClient() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
              try {
                scanner.disconnect();
                // photoUri is set before shareItem is called, so the share starts here if the
                // share info has already arrived.
                photoUri = uri;
                shareItem();
              } catch (Exception ex) {
                Logger.logError(ex.toString());
                // On failure the user sees an alert whose action finishes the activity.
                Dialogs.createDialog(activity, android.R.drawable.ic_dialog_alert, "Sorry, could not share.", new Runnable() {
                    @Override
                    public void run() {
                      ShareToApps.this.finish();
                    }
                }).show();
              }
            }

            @Override
            public void onMediaScannerConnected() {
              // A null MIME type lets the scanner infer the type from the file's extension.
              scanner.scanFile(file.getAbsolutePath(), null);
            }
        };

        @Override
        public void run() {
          scanner = new MediaScannerConnection(activity, scannerClient);
          scanner.connect();
        }
      }).start();
    }
  }
}
