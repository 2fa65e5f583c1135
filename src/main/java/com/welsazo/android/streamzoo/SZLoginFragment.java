/*
 * Login form fragment. onCreateView inflates the username and password fields, wires the login
 * button to login(), and either hides or wires the two recovery buttons depending on hideRecovery.
 * login() reads the trimmed input and sends a login request. A non-blank access token then clears
 * cached user preferences, stores the token and verifies the login. Success saves the username as
 * a future suggestion and finishes the login through the helper. The host activity hears the
 * outcome through LoginListener when it implements it.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.welsazo.android.common.fragment.VlsFragment;
import com.welsazo.android.common.util.StringUtil;

import org.json.JSONObject;

public class SZLoginFragment extends VlsFragment {
	
	private AutoCompleteTextView usernameInput;
	private EditText passwordInput;

	boolean hideRecovery = false;

	private ActivityDelegate loginHelper = null;

	private String username;
	private String password;	
	
	/**
	 * Resolved lazily and cached. It is the host's own delegate when the host implements
	 * ActivityCallbacks, and otherwise a new ActivityDelegate for the host.
	 */
	private ActivityDelegate getLoginHelper() {
        if (this.loginHelper == null) {
            if (getHostActivity() instanceof ActivityCallbacks) {
                this.loginHelper = ((ActivityCallbacks)getHostActivity()).getDelegate();
            } else {
                this.loginHelper = new ActivityDelegate(getHostActivity());
            }
        }
        return this.loginHelper;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View sz_login = inflater.inflate(R.layout.szlogin_fragment, container, false);
		
        this.usernameInput = (AutoCompleteTextView) sz_login.findViewById(R.id.editProfileUserName);
        // Suggestions come from the same "login_username_suggestions" list that a successful login
        // adds to. The adapter is attached only when the list is non-empty.
        String[] username_suggestions = AppSetup.getStringList("login_username_suggestions", true);
        if (this.usernameInput != null && (username_suggestions != null && username_suggestions.length > 0)) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getHostActivity(), R.layout.autocomplete_simple_dropdown, username_suggestions);
            this.usernameInput.setAdapter(adapter);
            // AutoCompleteTextView treats a threshold of zero or less as 1, so suggestions show
            // after the first typed character.
            this.usernameInput.setThreshold(0);
        }

        this.passwordInput = (EditText) sz_login.findViewById(R.id.editProfilePassword);

        final Button loginButton = (Button) sz_login.findViewById(R.id.bigLoginButton);
        if (loginButton != null) {
        	loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					login();
				}
				
			});
        }
        
        final Button forgotLogin = (Button) sz_login.findViewById(R.id.forgotPassword);
        if (forgotLogin != null) {
            // hideRecovery is read only here, so it must be set before the view is created to have
            // any effect.
            if (this.hideRecovery) {
                forgotLogin.setVisibility(View.GONE);
            } else {
                forgotLogin.setVisibility(View.VISIBLE);
                forgotLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent forgot_pass = new Intent(getHostActivity(), ForgotUserInfo.class);
                        forgot_pass.putExtra(getAppPackage() + ForgotUserInfo.purposeKey, ForgotUserInfo.forgotPasswordValue);

                        // The username field is overwritten with the current input. It is passed
                        // on only when not blank, so the recovery screen can prefill it.
                        username = usernameInput.getText().toString().trim();
                        if (StringUtil.isNotBlank(username)) {
                            forgot_pass.putExtra(getAppPackage() + "username", username);
                        }
                        getLoginHelper().launch(forgot_pass);
                    }
                });
            }
        }

        final Button forgotUsername = (Button) sz_login.findViewById(R.id.forgotUsername);
        if (forgotUsername != null) {
            if (this.hideRecovery) {
                forgotUsername.setVisibility(View.GONE);
            } else {
                forgotUsername.setVisibility(View.VISIBLE);
                forgotUsername.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent forgot_pass = new Intent(getHostActivity(), ForgotUserInfo.class);
                        forgot_pass.putExtra(getAppPackage() + ForgotUserInfo.purposeKey, ForgotUserInfo.forgotUsernameValue);
                        getLoginHelper().launch(forgot_pass);
                    }
                });
            }
        }
        
		return sz_login;
	}
	
	interface LoginListener {
		public void onLoginComplete();
        public void onLoginError();		
	}
	
	public  void login() {
		// Does nothing before onCreateView has found both inputs.
		if (this.usernameInput != null && this.passwordInput != null) { 
			this.username = this.usernameInput.getText().toString().trim();
            // The password is trimmed like the username, so spaces at either end are not sent.
            this.password = this.passwordInput.getText().toString().trim();
            
            getLoginHelper().showProgress(R.string.loggingin);
            
            ApiRequest request = new ApiRequest(new ApiCallback() {

                @Override
                public void onResponse(final JSONObject json, final boolean fromCache, final boolean cacheIsStale) {

                    // Handed to showError for the two failure paths below, so the host's
                    // onLoginError is reached through the helper.
                    Runnable tellHostOfError = new Runnable() {
                        @Override
                        public void run() {
                            if (getHostActivity() instanceof LoginListener) {
                                ((LoginListener)(getHostActivity())).onLoginError();
                            }
                        }
                    };
                    // optString yields an empty string when the key is missing, so a missing token
                    // and a blank token both fail here.
                    String token = json.optString("accessToken");
                    if (StringUtil.isBlank(token)) {
                    	
                    	getLoginHelper().showError("Could not login user.  Please contact support@photoapp.example", tellHostOfError);
                    	return;
                    }

                    // Preferences are cleared before the new token is stored, so cached
                    // preferences from an earlier session are not reused.
                    PreferencesCache.clearUserPreferences();
                    AppState.setAccessToken(token);
                    // Verification runs after the token is stored, and its failure goes down the
                    // same error path as a missing token.
                    if (GroupApi.verifyLogin("SZ")) {
                    	
                        /* Once the login is complete, then store the username in the suggestions so the
                           user doesn't have to re-enter it next time. */
                        AppSetup.addToStringList("login_username_suggestions", username, true, false, 20);

                        getLoginHelper().finishLogin();
                    } else {
                    	getLoginHelper().showError("Could not login user.  Please contact support@photoapp.example", tellHostOfError);
                    	return;
                    }
                    
                    // onLoginComplete is called only after verifyLogin succeeds.
                    if (getHostActivity() instanceof LoginListener) {
                    	((LoginListener)(getHostActivity())).onLoginComplete();
                    }
                }

                @Override
                public void onError(final String s, final Throwable error, final int code, final String msg) {
                    // Request failures show the server's message. No Runnable is passed, so the
                    // host is not given onLoginError from this path.
                    getLoginHelper().showError(msg, null);
                }
            });

            GroupApi.requestLogin(this.username, this.password, "SZ", request);            
		}
	}
}
