/*
 * Login screen for username and password accounts, with buttons for password reset, account
 * creation and third-party login. attemptLogin sends the trimmed fields to the server. On a
 * non-blank access token it clears cached user preferences, stores the token and completes the
 * login; any failure shows an error dialog. Success ends the activity with RESULT_OK and the
 * actionCode taken from the launching intent, so the caller can tell which action asked for the
 * login.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.common.util.StringUtil;

public class SZLogin extends VLSBaseActivity {

    private InputMethodManager inputMethodManager;

    /**
     * userName is written by both the login and forgot-password handlers just before their
     * requests, and requestPasswordReset reads it from here.
     */
    EditText userNameField;          //edit field to get the user name
    private EditText passwordField;            //edit field to get the password

    String userName;          //user name entered by the user
    private String password;            //password entered by the user
    /**
     * Stays 0 when the intent has no extras or no actionCode; finishWithResult echoes it back
     * under the same key.
     */
    private int actionCode = 0;

    // The onCreate called when the activity starts and we set up the view
    // objects as well as button listeners on the button
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set up the view from szlogin.xml
        setContentView(R.layout.szlogin);
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            actionCode = extras.getInt(getPackageName() + "actionCode");
        }
        getHelper().hideCameraButton();
        getHelper().hideHomeIcon();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Get reference to all textView widgets defined in the xml file
        userNameField = (EditText) findViewById(R.id.editProfileUserName);
        passwordField = (EditText) findViewById(R.id.editProfilePassword);

        // Get reference to Button object to set the onClickListeners
        final View cancel = getHelper().showCancelButton(0);
        // The header cancel and next buttons may be absent, so listeners are attached only to
        // views that exist.
        if (cancel != null) {
            cancel.setOnClickListener(new android.view.View.OnClickListener() {
                public final void onClick(final View v) {
                    finish();
                }
            });
        }
        final View login = getHelper().showNextButton(R.string.login);
        if (login != null) {
            login.setOnClickListener(new android.view.View.OnClickListener() {
                public final void onClick(final View v) {
                    attemptLogin();
                }
            });            
        }
        // The large login button and the header next button both run the same attemptLogin.
        final View viewBigLoginButton = findViewById(R.id.bigLoginButton);
        if (viewBigLoginButton != null) {
            viewBigLoginButton.setOnClickListener(new android.view.View.OnClickListener() {
                public final void onClick(final View v) {
                    attemptLogin();
                }
            });            
        }
        final Button forgotPasswordButton = (Button) findViewById(R.id.forgotPassword);
        if (forgotPasswordButton != null) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    // The username is trimmed and validated before any request; an invalid one
                    // only shows a toast.
                    userName = userNameField.getText().toString().trim();
                    if (!AppState.isValidUsername(userName)) {
                        Toast.makeText(getBaseContext(), R.string.need_username, Toast.LENGTH_LONG).show();
                    } else {
                        // The logging-in layout stays up until one of requestPasswordReset's
                        // callbacks dismisses the progress.
                        applyLayoutMode(R.string.loggingin);
                        requestPasswordReset();
                    }
                }
            });
        }
        final Button createAccountButton = (Button) findViewById(R.id.createAccount);
        if (createAccountButton != null) {
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(final View v) {
                    getHelper().openCreateUserInfo();
                    // The login screen closes once account creation is opened, so it does not sit
                    // beneath it.
                    finish();
                }
            });
        }
        final View thirdPartButton = findViewById(R.id.loginWithThirdParty);
        // Third-party login is hidden when a user is already logged in and shown otherwise; each
        // provider button closes this screen after starting its flow.
        if (AppState.isLoggedIn()) {
            thirdPartButton.setVisibility(View.GONE);
        } else {
            thirdPartButton.setVisibility(View.VISIBLE);
            final View fb = findViewById(R.id.loginWithFacebook);
            if (fb != null) {
                fb.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(final View v) {
                        getHelper().loginWithFacebook();
                        finish();
                    }
                });
            }
            final View twitter = findViewById(R.id.loginWithTwitter);
            if (twitter != null) {
                twitter.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(final View v) {
                        getHelper().loginWithTwitter();
                        finish();
                    }
                });
            }
        }
    }
    /**
     * attempts login of the user with the given username and password
     */
    public final void attemptLogin() {
        //Get the values
        userName = userNameField.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces are not sent.
        password = passwordField.getText().toString().trim();
        applyLayoutMode(R.string.loggingin);

        final SZLogin login = this;

        ServerApi.authenticateUser(userName, password, "SZ", new UiThreadCallback(new JsonCallback() {
            public final void onResponse(final JSONObject response, final boolean fromCache, final boolean cacheIsStale) {
                final String accessToken = response.optString("accessToken");
                // A response without a non-blank accessToken is a failure: an error dialog is
                // shown, then the activity ends with RESULT_CANCELED.
                if (StringUtil.isBlank(accessToken)) {
                    onError(null, 0, "Could not login user.  Please contact support@mail.example");
                    login.cancelLogin();
                    return;
                }
                // Cached user preferences are cleared before the new token is written, so settings
                // from a previous user do not carry over; AppState gets the token before loginUser
                // runs.
                PreferencesCache.clearUserPreferences();
                PreferencesCache.setPreferenceAsync("szAccessToken", accessToken);
                AppState.setAccessToken(accessToken);
                // A false result from loginUser is handled like a missing token: error dialog,
                // then cancelLogin.
                if (!ServerApi.loginUser("SZ")) {
                    onError(null, 0, "Could not login user.  Please contact support@mail.example");
                    login.cancelLogin();
                    return;
                }
                // Only the success path reaches finishWithResult, after the progress is dismissed.
                NavigationHelper.dismissProgress();
                login.finishWithResult();
            }

            // On its own this leaves the activity open so the user can retry; only the failure
            // paths in onResponse call cancelLogin afterwards.
            public final void onError(final Throwable e, final int responseCode, final String responseBody) {
                NavigationHelper.dismissProgress();
                Dialogs.createDialog(AppState.getContext(), android.R.drawable.ic_dialog_alert, responseBody, null).show();
            }
        }));

    }
    /**
     * requests a password reset for the entered user name
     */
    public final void requestPasswordReset() {
        final SZLogin login = this;
        ServerApi.forgotPassword(userName, new UiThreadCallback(new JsonCallback() {
            public final void onResponse(final JSONObject response, final boolean fromCache, final boolean cacheIsStale) {
                NavigationHelper.dismissProgress();
                // The server's message field is shown as returned, whatever the reset outcome.
                Dialogs.createDialog(AppState.getContext(), android.R.drawable.ic_dialog_alert, response.optString("message"), null).show();
            }

            public final void onError(final Throwable e, final int i, final String s) {
                NavigationHelper.dismissProgress();
                Dialogs.createDialog(AppState.getContext(), android.R.drawable.ic_dialog_alert, s, null).show();
            }
        }));
    }

    public final void finishWithResult() {
        final Intent data = new Intent();
        // The key is the package name plus "actionCode", the same key onCreate reads.
        data.putExtra(getPackageName() + "actionCode", actionCode);
        setResult(RESULT_OK, data);
        finish();
    }

    public final void cancelLogin() {
        // No data intent is attached, so the caller receives no actionCode on cancel.
        setResult(RESULT_CANCELED);
        finish();
    }
}
