// Stand-in for the older Facebook Android SDK, which the code calls under its obfuscated names com.a.a.*
// (no registry here serves it). Sign-in is faked: the token is "fb-" + com.facebook.Session.testAccount,
// which the stand-in server accepts as that Facebook account. Listeners are called on the main looper.
// f: runs client requests off the caller; a(Context, b) logs out, then calls the listener.
package com.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f {
    private final d facebook;

    public f(d facebook) {
        this.facebook = facebook;
    }

    public void a(Context context, final b listener) {
        facebook.clearToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a();
            }
        });
    }
}
