/*
 * Fills an image file, whose path comes from the restored state, from either the camera or the
 * gallery, and can pass it on to a crop screen. onCreate reads the path, the crop flag, the crop
 * name and the size limit, then shows a two-button source dialog. launchSource starts the chosen
 * intent. onActivityResult copies a gallery pick into the target file, starts cropping, and ends
 * with RESULT_OK or RESULT_CANCELED. Without a target path the activity closes at once.
 */
package com.welsazo.android.streamzoo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.welsazo.android.core.AppSettings;
import com.welsazo.android.api.Dialogs.DialogButton;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StreamCloser;
import com.welsazo.android.common.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class AcquireMedia extends VLSBaseFragmentActivity
{
    /**
     * Path of the image file to fill. The camera output, the gallery copy and both crop paths all
     * point at it, and a blank value ends the activity in onCreate.
     */
    private String mediaFilePath = null;
    private File mediaFile;
    private boolean cropEnabled = true;
    private String cropName;
    private int maxImageSize;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acquire_media);
        Bundle receivedState = restoreDelegateState(savedInstanceState);
        if (receivedState != null) {
            mediaFilePath = receivedState.getString("mediaFilePath");
            cropEnabled = receivedState.getBoolean("doCrop", true);
            cropName = receivedState.getString("cropName");
            // maxImageSize falls back to the app setting only when the restored state lacks the
            // key. With no restored state it stays 0.
            maxImageSize = receivedState.getInt("maxImageSize", AppSettings.getMaxImageSize());
        }
        if (StringUtil.isBlank(mediaFilePath)) {
            finish();
        } else {
            mediaFile = new File(mediaFilePath);
            showSourceDialog();
        }
    }

    public void showSourceDialog()
    {
        List<DialogButton> buttons = new ArrayList<DialogButton>(2);
        buttons.add(new DialogButton(getString(R.string.add_photo),new Runnable() {
            public void run() {
                launchSource(R.string.add_photo);
            }
        }, R.layout.sz_dialog_inactive_button));

        buttons.add(new DialogButton(getString(R.string.use_library_photo),new Runnable() {
            public void run() {
                launchSource(R.string.use_library_photo);
            }
        }, R.layout.sz_dialog_inactive_button));

        // If the dialog runs this third callback, the caller receives RESULT_CANCELED.
        getDelegate().getDialogs().showButtonDialog(buttons,null,new Runnable() {
            public void run() {
                cancelResult();
            }
        });
    }

    private void launchSource(int source)
    {
        try {
            Intent intent = null;
            int requestCode = 0;
            // Request codes: 10 camera capture, 20 gallery pick, 30 crop
            if (source == R.string.add_photo) {
                intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                requestCode = 10;
                // EXTRA_OUTPUT makes the camera app write the photo straight into mediaFile, so no
                // data intent is read for request 10.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
            } else {
                // Any source other than add_photo opens a gallery pick limited to image types.
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                requestCode = 20;
            }

            getDelegate().startForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, the error is logged and the caller receives
            // RESULT_CANCELED.
            Logger.logError(e.toString());
            cancelResult();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            if (resultCode == RESULT_OK) {
                if ((requestCode == 10) || (requestCode == 20)) {
                    // 1 = taken with the camera, 2 = picked from the library
                    int mediaOrigin = 1;
                    int rotation = 0;
                    if (requestCode != 10) {
                        mediaOrigin = 2;
                        Uri androidFile = data.getData();
                        String filePath = null;
                        // A content URI is resolved through its provider. The first row's _data
                        // column gives the file path, and the orientation column gives the
                        // rotation that is passed on to cropping. Each value is skipped when its
                        // column is absent.
                        if ((androidFile != null) && (androidFile.toString().startsWith("content://"))) {
                            Cursor cursor = getContentResolver().query(androidFile, null, null, null, null);
                            if ((cursor != null) && (cursor.getCount() > 0)) {
                                cursor.moveToFirst();
                                int dataIndex = cursor.getColumnIndex("_data");
                                if (dataIndex != -1) {
                                    filePath = cursor.getString(dataIndex);
                                }
                                int rotationIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                                if (rotationIndex != -1) {
                                    rotation = cursor.getInt(rotationIndex);
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } else if ((androidFile != null) && (androidFile.toString().startsWith("file://"))) {
                            filePath = androidFile.getPath();
                        }
                        // If no path was found, nothing is copied and mediaFile keeps whatever it
                        // held before.
                        if (StringUtil.isNotBlank(filePath)) {
                            // Copy the picked image into the target media file
                            FileInputStream is = null;
                            try {
                                is = new FileInputStream(filePath);
                                StreamCloser.copyToFile(is, mediaFile);
                            } catch (Exception ex) {
                                Logger.logError(ex.toString());
                            } finally {
                                StreamCloser.close(is);
                            }
                        }

                    }

                    // Cropping starts only for a non-empty file with cropping enabled. Otherwise,
                    // including when the copy left no file, the result is returned as RESULT_OK
                    // without cropping.
                    if ((mediaFile.exists()) && (mediaFile.length() > 0) && (cropEnabled)) {
                        Intent cropIntent = new Intent(activity, UserProfilePhotoCrop.class);
                        // Each extra key is prefixed with the package name. Input and output are
                        // both mediaFilePath, and source carries request code 10 or 20.
                        cropIntent.putExtra(getPackageName()+"mediaOrigin",mediaOrigin);
                        cropIntent.putExtra(getPackageName()+"inputFilePath",mediaFilePath);
                        cropIntent.putExtra(getPackageName()+"output-path",mediaFilePath);
                        cropIntent.putExtra(getPackageName()+"rotation",rotation);
                        cropIntent.putExtra(getPackageName()+"source", requestCode);
                        cropIntent.putExtra(getPackageName()+"cropName",cropName );
                        cropIntent.putExtra(getPackageName()+"maxImageSize",maxImageSize);
                        startActivityForResult(cropIntent, 30);
                    } else {
                        returnResult();
                    }
                }
                else if (requestCode == 30) {
                    // RESULT_OK is returned only when the crop result carries extras.
                    if ((data != null) && (data.getExtras() != null)) {
                        returnResult();
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                    finish();
                }
            } else {
                // A cancelled child activity ends this one without a result, so the caller sees
                // Android's default RESULT_CANCELED.
                super.onActivityResult(requestCode, resultCode, data);
                finish();
            }
        } catch (Exception e) {
            // Any exception, such as a null data intent on a gallery result, is logged and
            // reported as RESULT_CANCELED.
            Logger.logError(e.toString());
            cancelResult();
        }
    }

    private void cancelResult()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void returnResult()
    {
        // The returned intent is empty, and the caller finds the image at the path it supplied.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
