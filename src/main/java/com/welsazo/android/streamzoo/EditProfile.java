/*
 * Lets the user set a username and email, either on its own or with purpose "completeProfile"
 * during sign-up, which changes the header, the button label and what follows a save. onCreate
 * fills both fields from the current user and wires the submit button, whose handler trims and
 * validates the input into the userName and email fields before calling updateProfile.
 * updateProfile sends those two fields to the server; its callback closes the screen, stores the
 * returned user as the current user and then either opens the invite screen or shows a
 * confirmation toast.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.TextUtils2;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

/**
 * This class handles Edit Profile, which comes standalone or as part of the login process
 */
public class EditProfile extends VLSBaseActivity {

    InputMethodManager inputMethodManager;
    EditText userNameField;
    EditText emailField;
    String userName;
    String email;
    /**
     * Read from the extras under the package-prefixed key "purpose"; only "completeProfile" is
     * tested, so null or any other value gets the settings wording.
     */
    private String purpose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.editprofile);
        super.onCreate(savedInstanceState);

        Bundle extras = ensureExtras(savedInstanceState);
        if (extras != null) {
            purpose = extras.getString(getPackageName() + "purpose");
        }

        getHelper().hideCameraButton();
        getHelper().hideHomeIcon();

        // With no current user both strings stay null, so the fields start empty and the email
        // counts as blank below.
        if (AppState.getCurrentUser() != null) {
            userName = AppState.getCurrentUser().getUsername();
            email = AppState.getCurrentUser().getEmail();
        }
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        emailField = (EditText) findViewById(R.id.editProfileEmail);
        userNameField = (EditText) findViewById(R.id.editProfileUserName);

        if (emailField != null) {
            emailField.setText(email);
        }
        if (userNameField != null) {
            userNameField.setText(userName);
        }

        // The keyboard goes to the email field when there is no email yet, otherwise to the
        // username field.
        if (emailField != null && StringUtil.isBlank(email)) {
            inputMethodManager.showSoftInput(emailField, 0);
        } else if (userNameField != null) {
            inputMethodManager.showSoftInput(userNameField, 0);
        }

        TextView headerTv = (TextView) this.findViewById(R.id.editProfileHeader);
        if (headerTv != null) {
            if ("completeProfile".equals(purpose)) {
                headerTv.setText(R.string.login_edit_profile_header);
            } else {
                headerTv.setText(R.string.settings_edit_profile_header);
            }
        }

        Button submit = (Button) findViewById(R.id.editProfileSubmit);
        if (submit != null) {
            if ("completeProfile".equals(purpose)) {
                submit.setText(R.string.submit);
            } else {
                submit.setText(R.string.update);
            }

            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These assignments overwrite the fields that updateProfile reads, so they
                    // must happen before it is called; trimming means "  bob " is sent as "bob".
                    userName = userNameField.getText().toString().trim();
                    email = emailField.getText().toString().trim();

                    // The username is checked first, so input with both values bad shows only the
                    // username toast, and nothing is sent until both pass.
                    if (!AppState.isValidUsername(userName)) {
                        Toast.makeText(getBaseContext(), R.string.need_valid_username, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!TextUtils2.isValidEmail(email)) {
                        Toast.makeText(getBaseContext(), R.string.need_valid_email, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a click that passes both checks gets here; a rejected input leaves the
                    // form open and editable.
                    applyLayoutMode(R.string.updating);
                    inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                    updateProfile();
                }
            });
        }
    }

    public void updateProfile() {
        final EditProfile profile = this;
        UiThreadCallback update = new UiThreadCallback(new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
                // The screen is finished before the response is examined, so a null response
                // closes it without changing the current user.
                NavigationHelper.dismissProgress();
                profile.finish();
                try {
                    if (json != null) {
                        UserDesc desc = UserDesc.fromJson(json);
                        // The parsed user replaces the one in AppState, so later reads of the
                        // current user see the new username and email.
                        AppState.setCurrentUser(desc);
                        // During profile completion the flow continues to the invite screen with
                        // the same purpose; otherwise only a toast confirms the change.
                        if ("completeProfile".equals(purpose)) {
                            profile.getHelper().openInviteWithPurpose(purpose);
                        } else {
                            Toast.makeText(profile,
                                    R.string.user_profile_successfuly_updated, Toast.LENGTH_LONG).show();
                        }
                        profile.finish();
                    }
                } catch (Exception e) {
                    // The response could not be applied, so tell the user the same way a failure is reported.
                    Dialogs.createDialog(AppState.getContext(), android.R.drawable.ic_dialog_alert, e.toString(), null).show();
                }
            }

            @Override
            public void onFailure(Throwable e, int statusCode, String message) {
                // A failure shows the server's message and also closes the screen, so the user
                // must reopen it to try again.
                NavigationHelper.dismissProgress();
                Dialogs.createDialog(AppState.getContext(), android.R.drawable.ic_dialog_alert, message, null).show();
                profile.finish();
            }
        });
        ServerApi.updateUser(userName, email, update);
    }
}
