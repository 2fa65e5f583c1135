package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.welsazo.android.app.DialogUtils;
import com.welsazo.android.common.util.EmailValidator;
import com.welsazo.android.common.util.StringUtils;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

/**
 * Asks the current user to confirm username, email and password. Back is ignored, so the screen
 * closes only after the server answers the save without error.
 */
public class CompleteProfile extends VLSBaseActivity
{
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
        getDelegate().setupNavigation();
        getDelegate().setupActionBar();

        // The form is prefilled from the current user.
        if (Session2.getCurrentUser() != null) {
            userName = Session2.getCurrentUser().getUserName();
            email = Session2.getCurrentUser().getEmail();
        }

        ImageView smallImage = (ImageView)findViewById(R.id.editProfileUserIcon);
        if (smallImage != null) {
            getImageLoader().loadImage(Session2.getCurrentUser().getProfileImageUrl(),context,smallImage, 0);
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

        // Only one field is marked: email when it is empty, otherwise the username.
        if ((emailEdit != null) && StringUtils.isEmpty(email)) {
            getDelegate().getInputHelper().showFieldError(context, emailEdit, 0);
        } else if (userNameEdit != null) {
            getDelegate().getInputHelper().showFieldError(context, userNameEdit, 0);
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

                    // Rules are checked in order (username, email, password), and only the first
                    // failure is reported. The check error > 0 relies on resource ids being
                    // positive.
                    int error = 0;

                    if (!Session2.isValidUserName(userName)) {
                        error = R.string.need_valid_username;
                    } else if (!EmailValidator.isValid(email)) {
                        error = R.string.need_valid_email;
                    } else if (!Session2.isValidPassword(password)) {
                        error = R.string.need_valid_password;
                    }

                    if (error > 0) {
                        DialogUtils.showMessage(context,error);
                    } else {
                        submitProfile();
                    }
                }
            });
        }


    }

    private void submitProfile() {
        getDelegate().showProgress(0);
        // Field errors from an earlier attempt are cleared before the request is sent.
        getDelegate().getInputHelper().clearErrors(0);
        ApiRequest request = new ApiRequest(new ApiCallback() {
            @Override
            public void onResponse(JSONObject response, boolean succ, boolean cached) {
                getDelegate().hideProgress();
                try {
                    // If parsing fails, the current user is left unchanged. The screen still
                    // reports the profile as saved and closes.
                    Session2.setCurrentUser(UserDesc.parse(response));
                } catch (Exception e) {}
                getDelegate().notifyProfileSaved();
                finish();
            }
            @Override
            public void onError(String origUrl, Throwable t, int responseCode, String response) {
                // On error the screen stays open so the user can correct the input.
                getDelegate().hideProgress();
                getDelegate().showError(response);
            }
        });

        GroupApi.updateProfile(userName, password, email, request);
    }

    public void onBackPressed()
    {
        // Back navigation is ignored on this screen
    }
}
