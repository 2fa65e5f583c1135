/*
 * Runs a sign-in, link or unlink flow for one site and reports the outcome to the caller through
 * the activity result. Logout and unlink finish at once. Login and link load an authorization page
 * in a WebView and check each page start for a success marker, a failure marker or an excluded
 * URL. A match ends the activity with RESULT_OK or RESULT_CANCELED, in most cases carrying
 * actionCode and a "success" or "failure" extra, with every extra key prefixed by the package
 * name. The site code "TW" selects the Twitter branches and "TU" the Tumblr ones.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.net.URLDecoder;

public class WebOAuthView extends VLSBaseActivity {
	private WebView webView;
	private String site;
	private String authUrl;
	private String purpose;
	/**
	 * Substrings of a page URL that mean the flow succeeded or failed. They stay null when the
	 * purpose and site pair sets none, which turns that check off.
	 */
	private String successMarker;
	private String failureMarker;
	/**
	 * Comma-separated break URLs from the server API, split once. A page URL containing any
	 * trimmed entry cancels the flow quietly.
	 */
	private String[] excludedUrls;
	/**
	 * Supplied by the caller and echoed back in the success and failure result intents, so the
	 * caller can tell which request returned.
	 */
	private int actionCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.simplewebview);
		super.onCreate(savedInstanceState);
		dismissMenu();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			actionCode = extras.getInt(getPackageName() + "actionCode");
			purpose = extras.getString(getPackageName() + "purpose");
			site = extras.getString(getPackageName() + "extSite");
		}
		// A missing or blank extSite extra falls back to the Twitter code.
		if (StringUtil.isBlank(site)) {
			site = "TW";
		}
		if ("purposeLogout".equals(purpose)) {
			ServerApi.logout();
			AppState.clearSession();
			finishWithResult();
		} else if ("purposeUnLink".equals(purpose)) {
			UserDesc usr = AppState.getCurrentUser();
			// A site that is neither code unlinks nothing but still reports success.
			if (isTwitter()) { 
				ServerApi.unlinkTwitter();
				if (usr != null) {
					usr.setLinkedToTwitter(false);
				}
			} else if (isTumblr()) {
				ServerApi.unlinkTumblr();
				if (usr != null) {
					usr.setLinkedToTumblr(false);
				}
			}
			finishWithResult();
		} else {
			// Login builds a URL only for Twitter; link builds one for Twitter or Tumblr.
			if ("purposeLogin".equals(purpose)) {
				if (isTwitter()) {
					authUrl = ServerApi.getTwitterLoginUrl() + "?phoneType=android&countryCode=" + AppState.getCountry();
					successMarker = ServerApi.getTwitterLoginSuccessUrl();
					failureMarker = ServerApi.getTwitterLoginFailureUrl();
				}
			} else if ("purposeLink".equals(purpose)) {
				if (isTwitter()) {
					authUrl = ServerApi.getTwitterLinkUrl() + "?accessToken=" + AppState.getAccessToken();
					successMarker = ServerApi.getTwitterSuccessUrl();
					failureMarker = ServerApi.getTwitterFailureUrl();
				} else if (isTumblr()) {
					authUrl = ServerApi.getTumblrLinkUrl() + "?accessToken=" + AppState.getAccessToken();
					successMarker = ServerApi.getTumblrSuccessUrl();
					failureMarker = ServerApi.getTumblrFailureUrl();
				}
			} else {
				// Any other purpose, including none, cancels without an intent, so the caller gets
				// no actionCode back.
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			webView = (WebView) findViewById(R.id.simpleWebView);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setInitialScale(100);
	        webView.setWebViewClient(new AuthWebViewClient());	
	        if (isTwitter()) {
	        	excludedUrls = ServerApi.getTwitterOAuthBreakUrl().split(",");
	        } else if (isTumblr()) {
	        	excludedUrls = ServerApi.getTumblrOAuthBreakUrl().split(",");
	        }
	        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		    webView.loadUrl(authUrl);
		    // onPageFinished calls NavigationHelper.dismissProgress after each page.
		    applyLayoutMode(R.string.loading_with_dots);
		}
	}
	
	private final class AuthWebViewClient extends WebViewClient {
	
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Every navigation loads in this same WebView instead of going to another app, so
	        // onPageStarted sees each redirect.
	        view.loadUrl(url);
	        return true;
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			NavigationHelper.dismissProgress();
		}
		
		/**
		 * The checks run at page start, so the flow can end on the redirect itself. Success wins
		 * when a URL holds both markers, and excluded URLs are checked only when neither marker
		 * matches.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!StringUtil.isBlank(url)) {
				// Codes: 1 means success, -1 means failure with a dialog, -2 means a silent
				// cancel, and 0 means keep browsing.
				int finishFlag = 0;
				String reason = "";
				//First we'll check for success... then we'll check for failure if it's not a success...
				if ((StringUtil.isNotBlank(successMarker)) && (url.contains(successMarker))){
					if ("purposeLogin".equals(purpose)) {
						String at = "accessToken";
						// The token is everything after "accessToken" plus one separator
						// character; for example, ".../done?accessToken=abc" gives "abc". The
						// bound check needs at least one character past the separator, so a URL
						// ending in "accessToken=" counts as failure.
						int index = url.indexOf(at);
						if (index >= 0 && index + at.length() + 1 < url.length()) {
							String accessToken = url.substring(index + at.length() + 1);
							boolean loginOk = false;
							PreferencesCache.clearUserPreferences();
							if (isTwitter()) {
				    			PreferencesCache.setPreferenceAsync("twAccessToken", accessToken);
								AppState.setAccessToken(accessToken);
				    			// Only the Twitter branch can set loginOk, so a login match for
				    			// any other site reports failure.
				    			loginOk = ServerApi.loginUser("TW");
				    		}
							if (loginOk) {
								finishFlag = 1;
							} else {
								finishFlag = -1;
							}
						} else {
							finishFlag = -1;
						}
					} else {
						// For link, success only sets the cached user's flag. With no current user
						// nothing changes, but success is still reported.
						if (AppState.getCurrentUser() != null) {
							if (isTwitter()) {
								AppState.getCurrentUser().setLinkedToTwitter(true);
							} else if (isTumblr()) {
								AppState.getCurrentUser().setLinkedToTumblr(true);
							}
						}
						finishFlag = 1;
					}
			    } else if ((StringUtil.isNotBlank(failureMarker)) && (url.contains(failureMarker))){
					// The reason is everything after "reason=", URL-decoded; for example,
					// "...?reason=Access%20denied" gives "Access denied". An empty value leaves
					// the reason blank.
					String rs = "reason=";
					int index = url.indexOf(rs);
					if (index >= 0 && index + rs.length() < url.length()) {
						String result = url.substring(index + rs.length());
						reason = URLDecoder.decode(result);
					}
					finishFlag = -1;
			    } else {
			    	// Every entry is checked, even after a match, and any match sets -2.
			    	if (excludedUrls != null && excludedUrls.length > 0) {
			    		for (int i = 0; i < excludedUrls.length; i++) {
			    			if (url.contains(excludedUrls[i].trim())) {
			    				finishFlag = -2;
			    			}
			    		}
			    	}
			    }
				//Now handle whatever finish logic occurred for the above.
				if (finishFlag != 0) {
					if (finishFlag == 1) {
						finishWithResult();
					} else if (finishFlag == -1){
						// A blank reason becomes only the site's generic failure text; otherwise
						// that text is put in front, as in "<site failure text>: Access denied".
						// For a site that is neither code, the reason stays as it is.
						if (StringUtil.isBlank(reason)) {
			    			if (isTwitter()) {
								reason = getString(R.string.twitter_auth_failed);
							} else if (isTumblr()){
								reason = getString(R.string.tumblr_auth_failed);
							}
						} else {
			    			if (isTwitter()) {
								reason = getString(R.string.twitter_auth_failed) + ": " + reason; 
							} else if (isTumblr()){
								reason = getString(R.string.tumblr_auth_failed) + ": " + reason;
							}
			    		}
						//show a dialog with the reason, the runnable reports the failure and closes the view
						Dialogs.createDialog(WebOAuthView.this, android.R.drawable.ic_dialog_alert, reason, new Runnable() {
							@Override
							public void run () {
								Intent i = new Intent();
								i.putExtra(getPackageName() + "actionCode", actionCode);
								i.putExtra(getPackageName() + "result", "failure");
    							WebOAuthView.this.setResult(RESULT_CANCELED, i);
								WebOAuthView.this.finish(); 
							}
						}).show();
					} else {
						// A -2 cancels quietly, with no intent and no dialog.
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			Intent i=new Intent();
			i.putExtra(getPackageName() + "actionCode", actionCode);
			i.putExtra(getPackageName()+"result", "failure");
			setResult(RESULT_CANCELED, i);
			finish();
		}
	}

	final public boolean isTwitter() {
		return ("TW".equals(site));
	}

	final public boolean isTumblr() {
		return ("TU".equals(site));
	}

	/**
	 * Every key press, not only Back, sets RESULT_CANCELED before default handling. A later
	 * finishWithResult call still replaces that result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		setResult(RESULT_CANCELED);
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns the site and purpose along with success so the caller knows which flow ended. Logout
	 * and unlink call this directly from onCreate.
	 */
	final public void finishWithResult() {
		Intent i = new Intent();
		i.putExtra(getPackageName() + "actionCode", actionCode);
		i.putExtra(getPackageName() + "result", "success");
		i.putExtra(getPackageName() + "extSite", site);
		i.putExtra(getPackageName() + "purpose", purpose);
		// The cached current user still holds the linked accounts from before.
		GroupApi.clearUserCache(AppState.getUserId());
		setResult(RESULT_OK, i);
		finish();			
	}

}
