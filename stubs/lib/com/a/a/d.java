// Stand-in for the older Facebook Android SDK, which the code calls under its obfuscated names com.a.a.*
// (no registry here serves it). Sign-in is faked: the token is "fb-" + com.facebook.Session.testAccount,
// which the stand-in server accepts as that Facebook account. Listeners are called on the main looper.
// d: the Facebook client for one app id.
package com.a.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class d {
    private String accessToken;

    /** Listener of the login dialog: a(Bundle) on success, a(e)/a(c) on errors, a() on cancel. */
    public interface a_2 {
        void a(Bundle values);

        void a(e error);

        void a(c error);

        void a();
    }

    public d(String appId) {
    }

    /** Logs in with the permissions asked and hands the token to the listener. */
    public void a(Activity activity, String[] permissions, final a_2 listener) {
        accessToken = "fb-" + com.facebook.Session.testAccount;
        final Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(values);
            }
        });
    }

    /** Result of the login screen: none is started here, so there is nothing to take. */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    /** Called by the app when the login dialog has completed; the stand-in has nothing left to do. */
    public void a() {
    }

    /** The access token, or null when logged out. */
    public String c() {
        return accessToken;
    }

    void clearToken() {
        accessToken = null;
    }
}
