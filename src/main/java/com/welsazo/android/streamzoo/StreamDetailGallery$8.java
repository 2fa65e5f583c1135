package com.welsazo.android.streamzoo;

import android.view.View;

/**
 * Closes the flag dialog without sending; any typed reason stays in the field.
 */
final class StreamDetailGallery$8 implements View.OnClickListener {

    private StreamDetailGallery gallery;
    
    StreamDetailGallery$8(StreamDetailGallery gallery) {
        super();
        this.gallery = gallery;
    }

    @Override
    public final void onClick(View view) {
        gallery.flagDialog.dismiss();
    }
}
