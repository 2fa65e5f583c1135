package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;

import com.welsazo.android.common.util.ImageUtil;

/**
 * Receives shared media; only image or video MIME types are processed.
 */
public class ReceiveMedia extends VLSBaseActivity {
    private String mimeType;
    private boolean handled = false;
    private boolean loginRequested = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.genericloading);
        super.onCreate(savedInstanceState);
        final Intent data = getIntent();
        mimeType = data.getType(); //MIME type
        if (!ImageUtil.isImageType(mimeType) && !ImageUtil.isVideoType(mimeType)) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the media has been handed off, coming back to this activity closes it instead of
        // processing the media again; a share that onCreate refused is not processed either.
        if (handled || isFinishing()) {
            finish();
            return;
        }
        if (!AppState.isLoggedIn()) {
            if (loginRequested) {
                finish();
                return;
            }
            // Login is launched first; when it returns, onResume runs again and processes the
            // media, or closes this activity if the login was cancelled.
            loginRequested = true;
            getHelper().startLoginForResult(0);
        } else {
            handled = true;
            getHelper().processMediaResult(9, RESULT_OK, getIntent());
        }
    }
}
