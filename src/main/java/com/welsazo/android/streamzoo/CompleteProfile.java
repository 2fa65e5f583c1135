/*
 * Collects a username, email and password for the current user and sends them as a profile update.
 * onCreate fills the fields from AppState's current user, places the keyboard and wires the submit
 * button. A submit click reads and trims all three fields, validates them, then calls
 * submitProfile. On success the returned user is stored, a message is shown and the screen closes.
 * On error the server's response text is shown and the screen stays open.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.api.TextUtils2;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

public class CompleteProfile extends VLSBaseActivity
{
    /**
     * These hold the values last read from the fields. They start from the current user and are
     * overwritten on each submit click.
     */
    private String email;
    private String userName;
    private String password;

    private EditText emailEdit;
    private EditText userNameEdit;
    private EditText passwordEdit;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.completeprofile);

        getDelegate().setupReceivers();
        getDelegate().setupHeader();
        getDelegate().setupActionBar();

        if (AppState.getCurrentUser() != null) {
            userName = AppState.getCurrentUser().getUsername();
            email = AppState.getCurrentUser().getEmail();
        }

        ImageView smallImage = (ImageView)findViewById(R.id.editProfileUserIcon);
        if (smallImage != null && AppState.getCurrentUser() != null) {
            ImageLoader.getInstance(this).loadImage(AppState.getCurrentUser().getUserPhotoUrl(),context,smallImage, 0);
        }

        emailEdit = (EditText)findViewById(R.id.editProfileEmail);
        userNameEdit = (EditText)findViewById(R.id.editProfileUserName);
        passwordEdit = (EditText)findViewById(R.id.editProfilePassword);

        if (emailEdit != null) {
            emailEdit.setText(email);
        }
        if (userNameEdit != null) {
            userNameEdit.setText(userName);
        }

        // The keyboard goes to one field: email when it is empty, otherwise the username.
        if ((emailEdit != null) && StringUtil.isBlank(email)) {
            getDelegate().getKeyboardHelper().showKeyboard(context, emailEdit, 0);
        } else if (userNameEdit != null) {
            getDelegate().getKeyboardHelper().showKeyboard(context, userNameEdit, 0);
        }

        Button submit = (Button)findViewById(R.id.editProfileSubmit);
        if (submit != null) {
            submit.setText(R.string.submit);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (userNameEdit != null) {
                        userName = userNameEdit.getText().toString().trim();
                    }
                    if (emailEdit != null) {
                        email = emailEdit.getText().toString().trim();
                    }
                    if (passwordEdit != null) {
                        password = passwordEdit.getText().toString().trim();
                    }

                    int error = 0;

                    // Checks run in the order username, email, password, and only the first
                    // failure is shown. For example, a valid username with a bad email shows
                    // need_valid_email without checking the password.
                    if (!AppState.isValidUsername(userName)) {
                        error = R.string.need_valid_username;
                    } else if (!TextUtils2.isValidEmail(email)) {
                        error = R.string.need_valid_email;
                    } else if (!AppState.isValidPassword(password)) {
                        error = R.string.need_valid_password;
                    }

                    // error stays 0 when every check passes. Android resource ids are positive, so
                    // any failure leaves it above 0.
                    if (error > 0) {
                        Dialogs.showMessage(context,error);
                    } else {
                        submitProfile();
                    }
                }
            });
        }


    }

    private void submitProfile() {
        getDelegate().showProgress(0);
        // The keyboard is hidden before the request is sent.
        getDelegate().getKeyboardHelper().hideKeyboard(0);
        ApiRequest request = new ApiRequest(new ApiCallback() {
            @Override
            public void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
                getDelegate().hideProgress();
                try {
                    // A parse that throws leaves the stored user unchanged, yet the success
                    // message still shows and the screen closes.
                    AppState.setCurrentUser(UserDesc.fromJson(response));
                } catch (Exception e) {}
                getDelegate().showSuccess(getString(R.string.user_profile_successfuly_updated));
                finish();
            }
            @Override
            public void onError(String origUrl, Throwable t, int responseCode, String response) {
                getDelegate().hideProgress();
                // The raw response body becomes the error text, and the screen stays open for
                // another try.
                getDelegate().showError(response);
            }
        });

        GroupApi.updateProfile(userName, password, email, request);
    }

    /**
     * With Back doing nothing, the finish call after a successful update is the only place this
     * class closes the screen.
     */
    public void onBackPressed()
    {
        // Back navigation is ignored on this screen
    }
}
