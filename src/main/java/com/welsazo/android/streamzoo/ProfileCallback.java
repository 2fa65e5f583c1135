package com.welsazo.android.streamzoo;

import android.app.Activity;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

final class ProfileCallback extends JsonCallback {

    final UserProfile profile;

    ProfileCallback (UserProfile pageActivity) {
        this.profile = pageActivity;
    }

    @Override
    public final void onResponse(JSONObject user, boolean fromCache, boolean cacheIsStale) {
        if (user != null) {
            profile.userDesc = UserDesc.fromJson(user);
            // Stats are shown either way. For the current user, the session user is replaced
            // first.
            if (!AppState.isCurrentUser(profile.userId)) {
                profile.showUserStats(profile.userDesc);
            } else {
                AppState.setCurrentUser(profile.userDesc);
                profile.showUserStats(profile.userDesc);
            }
        }
        // Runs even when user is null, so loading still ends on an empty reply.
        if (!fromCache || !cacheIsStale) {
            profile.initHelper();
        }
    }

    @Override
    public final void onError(Throwable t, int errorCode, String errorDetails) {
        // Shows the error details, and the dialog's runnable closes the profile. initHelper is
        // not called on this path.
        final Activity a = profile;
        Dialogs.createDialog(profile, android.R.drawable.ic_dialog_alert, errorDetails, new Runnable() {
            public void run() {
                a.finish();
            }
        }).show();
    }
}
