// Stand-in for the Facebook Android SDK 3.x (published only as an .aar, not usable here).
// Sign-in is faked: a session opens at once with the token "fb-" + Session.testAccount, which the
// stand-in server accepts as that Facebook account.
// Callbacks are posted to the main looper, as the SDK delivers them after the login screen returns.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
    /** The Facebook account that signs in; the token is "fb-" + this name. */
    public static String testAccount = "fbuser";

    private static Session activeSession;
    /** Like the SDK's token cache: a later Builder finds the token until it is cleared. */
    private static boolean tokenCached;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state;
    private String accessToken;
    private boolean requestPending;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(SessionState state) {
        this.state = state;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public boolean isRequestPending() {
        return requestPending;
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        grant(request, SessionState.OPENED);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request, SessionState.OPENED_TOKEN_UPDATED);
    }

    /** No login screen is started, so there is no result to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        tokenCached = false;
        accessToken = null;
        permissions.clear();
        changeState(SessionState.CLOSED);
    }

    private void grant(AuthorizationRequest request, SessionState newState) {
        if (request != null) {
            if (request.callback != null && !callbacks.contains(request.callback)) {
                callbacks.add(request.callback);
            }
            for (String p : request.permissions) {
                if (!permissions.contains(p)) {
                    permissions.add(p);
                }
            }
        }
        accessToken = "fb-" + testAccount;
        tokenCached = true;
        changeState(newState);
    }

    private void changeState(final SessionState newState) {
        state = newState;
        requestPending = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                requestPending = false;
                for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
                    callback.call(Session.this, newState, null);
                }
            }
        });
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session(tokenCached ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED);
        }
    }

    static class AuthorizationRequest {
        List<String> permissions = new ArrayList<String>();
        StatusCallback callback;
    }

    public static class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
