/*
 * Runs one Facebook account action picked by the "purpose" extra, logout, login, link or unlink,
 * and ends with RESULT_OK or RESULT_CANCELED. Logout and login or link hand off to the client
 * object with a listener, and onActivityResult forwards every activity result to that client.
 * LoginListener does the server work for login and link on a background thread, then returns to
 * the UI thread to dismiss its progress dialog and finish. Every OK result goes through
 * sendResult, which echoes the caller's actionCode and purpose back so the caller can tell which
 * request finished.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;

public class FacebookLogin extends Activity {

    // Facebook client for the configured app id
    private final com.a.a.d facebook = new com.a.a.d(AppConfig.getString("appId"));
    /**
     * Permission names passed for both login and link; logout and unlink do not use them.
     */
    private static final String[] permissions = {"publish_stream", "offline_access", "email"};
    /**
     * Stays 0 when the intent has no extras or no actionCode entry, since Bundle.getInt returns 0
     * for a missing key.
     */
    private int actionCode = 0;
    private String purpose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fblogin);
        if (StringUtil.isBlank(AppConfig.getString("appId"))) {
            this.setResult(RESULT_CANCELED);
            Logger.logActivityError(this, "Cannot find app id for Facebook login");
            this.finish();
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            String baseKey = this.getPackageName();
            // Both extras use keys prefixed with the package name, the same keys sendResult writes
            // back.
            actionCode = extras.getInt(baseKey + "actionCode");
            purpose = extras.getString(baseKey + "purpose");
        }

        // A missing or unknown purpose falls to the last branch and cancels without touching the
        // account.
        if ("purposeLogout".equals(purpose)) {
            new com.a.a.f(facebook).a(this, new LogoutListener(this));
        } else if ("purposeLogin".equals(purpose) ||
                "purposeLink".equals(purpose)) {
            // Login and link start the same client call with the same listener; the listener
            // checks the purpose again to choose the server request.
            facebook.a(this, permissions, new LoginListener(this));
        } else if ("purposeUnLink".equals(purpose)) {
            // The local linked flag is cleared without checking the server call, and the result is
            // RESULT_OK.
            // The unlink request runs off the UI thread, which may not wait for the server.
            new Thread(new Runnable() {
                public void run() {
                    ServerApi.unlinkFacebook();
                }
            }).start();
            GroupApi.clearUserCache(AppState.getUserId());
            if (AppState.getCurrentUser() != null) {
                AppState.getCurrentUser().setLinkedToFacebook(false);
            }
            sendResult();
        } else {
            this.setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to the client unchanged, with no check of the request
        // code here.
        facebook.a(requestCode, resultCode, data);
    }

    public void sendResult() {
        Intent intent = new Intent();
        intent.putExtra(getPackageName() + "actionCode", actionCode);
        intent.putExtra(getPackageName() + "purpose", purpose);
        // In this class this is the only place RESULT_OK is set; it is reached from unlink, logout
        // and a successful login or link.
        this.setResult(RESULT_OK, intent);
        finish();
    }

    private final class LoginListener implements com.a.a.d.a_2 {

        /**
         * owner and activity are the same instance, since the only caller passes this;
         * cancelAndFinish sets the result on one and finishes the other.
         */
        private FacebookLogin owner = FacebookLogin.this;
        private Activity activity;

        public LoginListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void a(Bundle values) {
            owner.facebook.a();

            // The login and link requests wait for the server, so each runs on its own thread while
            // the progress shows, and its answer is handled back on the UI thread.
            if ("purposeLogin".equals(owner.purpose)) {
                final ProgressDialog progress = new ProgressDialog(activity);
                progress.setMessage(owner.getString(R.string.loggingin));
                progress.show();
                // Stored user preferences are cleared before the token read from the client is put
                // in AppState and saved under "fbAccessToken".
                PreferencesCache.clearUserPreferencesNow();
                AppState.setFacebookAccessToken(owner.facebook.c());
                PreferencesCache.setPreferenceAsync("fbAccessToken", AppState.getFacebookAccessToken());
                new Thread(new Runnable() {
                    public void run() {
                        // This boolean alone decides between RESULT_OK and cancel once back on the
                        // UI thread.
                        final boolean success = ServerApi.loginUser("FB");
                        owner.runOnUiThread(new Runnable() {
                            public void run() {
                                progress.dismiss();
                                finishWith(success);
                            }
                        });
                    }
                }).start();
                return;
            } else if ("purposeLink".equals(owner.purpose)) {
                final ProgressDialog progress = new ProgressDialog(activity);
                progress.setMessage(owner.getString(R.string.linking));
                progress.show();
                // The token is read on the UI thread and captured as final, so the background
                // thread sends that exact value.
                final String accessToken = owner.facebook.c();
                new Thread(new Runnable() {
                    public void run() {
                        final String errorDescription = ServerApi.linkFacebook(accessToken);
                        owner.runOnUiThread(new Runnable() {
                            public void run() {
                                progress.dismiss();
                                linked(errorDescription);
                            }
                        });
                    }
                }).start();
                return;
            }
            // Any other purpose reaching this callback cancels.
            finishWith(false);
        }

        /** Handles linkFacebook's answer: "ok" or the error text. */
        private void linked(String errorDescription) {
            boolean success = false;
            // For "ok" the user's group cache is cleared and the user is marked linked, giving
            // RESULT_OK; for "token expired" the toast reads the link-failed text followed by ":
            // token expired" and the result is cancelled; for null or blank only the link-failed
            // text is shown.
            if ("ok".equals(errorDescription)) {
                GroupApi.clearUserCache(AppState.getUserId());
                if (AppState.getCurrentUser() != null) {
                    AppState.getCurrentUser().setLinkedToFacebook(true);
                }
                success = true;
            } else { // at least let the user know about failure
                String message = owner.getString(R.string.facebook_link_failed);
                if (StringUtil.isNotBlank(errorDescription)) {
                    message += ": " + errorDescription;
                }
                Toast.makeText(owner, message, Toast.LENGTH_LONG).show();
            }
            finishWith(success);
        }

        private void finishWith(boolean success) {
            // Only a successful login or link sends RESULT_OK; any other outcome cancels.
            if (success) {
                owner.sendResult();
                return;
            }
            cancelAndFinish();
        }

        private void cancelAndFinish() {
            activity.setResult(RESULT_CANCELED);
            owner.finish();
        }

        /**
         * This and the next two callbacks all cancel, so only the callback taking a Bundle can
         * lead to RESULT_OK.
         */
        @Override
        public void a(com.a.a.e e) {
            cancelAndFinish();
        }

        @Override
        public void a(com.a.a.c e) {
            cancelAndFinish();
        }

        @Override
        public void a() {
            cancelAndFinish();
        }
    }

    public final class LogoutListener extends com.a.a.b {

        private Activity activity;
        private FacebookLogin owner = FacebookLogin.this;

        public LogoutListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void a() {
            // The server session and then the local session are cleared before RESULT_OK is sent
            // with the echoed extras.
            ServerApi.logout();
            AppState.clearSession();
            owner.sendResult();
        }
    }
}
