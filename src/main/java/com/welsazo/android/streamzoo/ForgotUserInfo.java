/*
 * Asks the server to send a password reset or a username reminder, as chosen by the purpose extra,
 * which must be either forgotPasswordValue or forgotUsernameValue. The screen closes at once when
 * purpose is blank. A password reset needs a valid username and email; a reminder needs only the
 * email. The server's message or error is shown through the delegate.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welsazo.android.api.TextUtils2;
import com.welsazo.android.common.util.StringUtil;

import org.json.JSONObject;

public class ForgotUserInfo extends VLSBaseActivity {
    private String username;
    private String email;
    private String purpose;
    private EditText usernameField;
    private EditText emailField;

    /**
     * Suffix of the extra key for the purpose; the full key is the package name followed by
     * "purpose".
     */
    public static String purposeKey = "purpose";
    public static String forgotPasswordValue = "forgotPassword";
    public static String forgotUsernameValue = "forgotUsername";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.forgotuserinfo);

        Bundle bundle = ensureExtras( savedInstanceState );
        if (bundle != null) {
            username = bundle.getString( getPackageName() + "username" );
            purpose = bundle.getString( getPackageName() + purposeKey );
        }

        // Without a purpose there is nothing to submit, so the activity finishes before building
        // its UI.
        if (StringUtil.isBlank(purpose)) {
            finish();
            return;
        }

        getDelegate().setupBackButton();
        getDelegate().setupHeader();

        View submitButton = getDelegate().showNextButton(R.string.submit);
        if (submitButton != null) {
            submitButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick( View view ) {
                        submit();
                    }
                }
            );
        }

        usernameField = (EditText) findViewById( R.id.username );
        if (usernameField != null) {
        	// A username reminder needs no username, so that field is hidden.
        	if(isForgotUsername()){
        		usernameField.setVisibility(View.GONE);
        	}
        }
        emailField = (EditText) findViewById( R.id.email );
    }

    private boolean isForgotPassword() {
        return forgotPasswordValue.equals(purpose);
    }

    private boolean isForgotUsername() {
        return forgotUsernameValue.equals(purpose);
    }

    public void submit() {
        // The username is read and checked only for a password reset.
        if (isForgotPassword()) {
            username = usernameField.getText().toString().trim();
            if (!AppState.isValidUsername(username)) {
                getDelegate().showError(R.string.need_username, (Runnable) null);
                return;
            }
        }

        // Both purposes need a valid email; when it is invalid an error is shown and nothing is
        // sent.
        email = emailField.getText().toString().trim();
        if (!TextUtils2.isValidEmail( email ) ) {
            getDelegate().showError(R.string.need_valid_email, (Runnable) null);
        } else {
            getDelegate().showProgress(R.string.loading);
            ApiRequest request = new ApiRequest(
                new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result, boolean fromCache, boolean cacheIsStale) {
                        getDelegate().showSuccess(result.optString("message"));
                    }

                    @Override
                    public void onError(String api, Throwable throwable, int statusCode, String response) {
                        // The raw response body is shown as the error text.
                        getDelegate().showError(response);
                    }
                }
            );
            if ( isForgotPassword() ) {
                GroupApi.sendPasswordReset(username, email, request);
            } else if ( isForgotUsername() ) {
                GroupApi.sendUsernameReminder(email, request);
            }
        }
    }
}
