/*
 * Shows the about page in a WebView with JavaScript enabled, after the shared delegate sets up the
 * header, action bar and receivers. Links open inside the same WebView, and the title progress is
 * hidden when a page finishes. Back steps through the WebView history before it leaves the screen.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AboutUs extends VLSBaseActivity
{
    private WebView webView;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simplewebview);

        getDelegate().setupHeader();
        getDelegate().setupActionBar();
        getDelegate().setupReceivers();

        webView = (WebView)findViewById(R.id.simpleWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageClient());

        webView.loadUrl(GroupApi.getAboutUrl());
    }

    private class PageClient extends WebViewClient
    {
        /**
         * Loading the URL here and returning true keeps each link inside this WebView instead of
         * passing it to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            getDelegate().hideTitleProgress();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
