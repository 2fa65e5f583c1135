// Stand-in for the Facebook Android SDK 3.x (published only as an .aar, not usable here).
// Sign-in is faked: a session opens at once with the token "fb-" + Session.testAccount, which the
// stand-in server accepts as that Facebook account.
// The requests dialog "chooses" the friends in WebDialog.testRecipients (less any in "exclude_ids")
// and completes with a new request id and "to[n]" entries, as the web dialog answers.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.Arrays;
import java.util.List;

public class WebDialog {
    /** Facebook ids of the friends the stand-in picks in a requests dialog. */
    public static String[] testRecipients = {"fbfriend1"};

    private static int requestCount;

    private final Bundle params;
    private final OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Bundle params, OnCompleteListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public void show() {
        String exclude = params.getString("exclude_ids");
        List<String> excluded = Arrays.asList(exclude == null ? new String[0] : exclude.split(","));
        final Bundle values = new Bundle();
        values.putString("request", "fbreq-" + (++requestCount));
        int n = 0;
        for (String id : testRecipients) {
            if (!excluded.contains(id)) {
                values.putString("to[" + (n++) + "]", id);
            }
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(values, null);
                }
            });
        }
    }

    public static class RequestsDialogBuilder {
        private final Bundle params;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.params = params == null ? new Bundle() : params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(params, listener);
        }
    }
}
