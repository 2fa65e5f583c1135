package com.welsazo.android.streamzoo;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sends flag code "ot" with the trimmed text of flagReason.
 */
final class StreamDetailGallery$10 implements View.OnClickListener {

    private StreamDetailGallery gallery;
    
    StreamDetailGallery$10(StreamDetailGallery gallery) {
        super();
        this.gallery = gallery;
    }

    @Override
    public final void onClick(View view) {
        EditText reasonView = (EditText) gallery.findViewById(R.id.flagReason);
        String reason = "";
        if (reasonView != null) {
            reason = reasonView.getText().toString().trim();
            // Cleared so the next flag starts with an empty reason.
            reasonView.setText("");
        }
        StreamzooApi.flagItem(gallery.currentItem.getItemId(), "ot", reason);
        gallery.flagDialog.dismiss();
        // No callback is passed, so this toast marks submission, not a server reply.
        Toast.makeText(gallery.getBaseContext(), R.string.flagging_submitted, Toast.LENGTH_LONG).show();
    }
}
