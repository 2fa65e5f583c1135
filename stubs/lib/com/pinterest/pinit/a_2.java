// Stand-in for Pinterest's PinIt SDK, which the code calls under its obfuscated name
// com.pinterest.pinit.a_2 (a separate vendor download, served by no registry here).
// Static d/a configure the partner id and debug mode; an instance collects one pin (image, page url,
// description) and hands it to the host as an ACTION_SEND Intent.
package com.pinterest.pinit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class a_2 {
    private static String partnerId;
    private static boolean debugMode;

    private Uri imageUri;
    private String url;
    private String description;

    /** Sets the partner id. */
    public static void d(String id) {
        partnerId = id;
    }

    /** Sets debug mode. */
    public static void a(boolean debug) {
        debugMode = debug;
    }

    /** Whether pinning can be offered: a partner id has been set. */
    public static boolean a() {
        return partnerId != null && partnerId.length() > 0;
    }

    public void a(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void b(String url) {
        this.url = url;
    }

    public void c(String description) {
        this.description = description;
    }

    /** Pins: starts the send Intent through the given context. */
    public void a(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.putExtra(Intent.EXTRA_TEXT, description);
        intent.putExtra("url", url);
        intent.putExtra("partnerId", partnerId);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
