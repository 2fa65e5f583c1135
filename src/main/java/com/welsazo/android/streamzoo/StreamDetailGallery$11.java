package com.welsazo.android.streamzoo;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sends flag code "ex" with the trimmed text of flagReason, then clears the field.
 */
final class StreamDetailGallery$11 implements View.OnClickListener {

    private StreamDetailGallery gallery;
    
    StreamDetailGallery$11(StreamDetailGallery gallery) {
        super();
        this.gallery = gallery;
    }

    @Override
    public final void onClick(View view) {
        EditText reasonView = (EditText) gallery.findViewById(R.id.flagReason);
        String reason = "";
    if (reasonView != null) {
        reason = reasonView.getText().toString().trim();
        reasonView.setText("");
    }
    StreamzooApi.flagItem(gallery.currentItem.getItemId(), "ex", reason);
    gallery.flagDialog.dismiss();
    // No callback is passed, so the toast shows whatever the request's outcome.
    Toast.makeText(gallery.getBaseContext(), R.string.flagging_submitted, Toast.LENGTH_LONG).show();
    }
}
