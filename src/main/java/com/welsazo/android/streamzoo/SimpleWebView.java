package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.common.util.StringUtil;

import org.json.JSONObject;

/**
 * Extends the vls base activity to provide a web view that loads the url passed in the intent.
 */
public class SimpleWebView extends VLSBaseActivity {
    private WebView webView;

    /**
     * Creates a new instance of the simple web view and starts loading the requested url.
     *
     * @param bundle the saved instance state
     */
    @Override
    public void onCreate(Bundle bundle) {
        setContentView(R.layout.simplewebview);
        super.onCreate(bundle);
        webView = (WebView) findViewById(R.id.simpleWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        PageLoadClient pageLoadClient = new PageLoadClient();
        // The client loads every link inside this view and reports load completion and errors back
        // to this activity.
        webView.setWebViewClient(pageLoadClient);
        final Intent intent = getIntent();
        if ("deleteGroup".equals(intent.getStringExtra(getPackageName() + "purpose"))) {
            deleteGroup(intent.getStringExtra(getPackageName() + "groupKey"));
            return;
        }
        String url = intent.getStringExtra("url");

        if (StringUtil.isBlank(url)) {
            finish();
            return;
        }

        webView.loadUrl(url);
        onDataChanged();
    }

    /**
     * Deletes the group once the user confirms; RESULT_OK tells the caller that it is gone. Any
     * other answer closes this screen with the group kept.
     */
    private void deleteGroup(final String groupKey) {
        final Runnable close = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        getDelegate().showConfirmDialog(R.string.delete_group, R.string.yes, R.string.no, new Runnable() {
            @Override
            public void run() {
                GroupApi.deleteGroup(groupKey, new ApiRequest(new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable t, int statusCode, String message) {
                        Dialogs.showLongToast(SimpleWebView.this, message);
                        finish();
                    }
                }));
            }
        }, close, close);
    }

    /**
     * Handles the special case of dumping out to the last web page when we press the back button.
     *
     * @param keyCode the key code of the keypress
     * @param event the key event describing the keypress
     * @return whether we handled the key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first, and leaves the screen only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final class PageLoadClient extends WebViewClient {
        private SimpleWebView owner;

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            webview.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            // The activity is told when each page finishes, including pages reached through links.
            owner.initHelper();
        }

        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String url) {
            // Any load error closes the whole screen.
            owner.finish();
        }

        private PageLoadClient() {
            super();
            this.owner = SimpleWebView.this;
        }
    }
}
