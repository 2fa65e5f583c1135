/*
 * Lets the user link or unlink Facebook, Twitter and Tumblr accounts, with one checked row per
 * network and an optional account-name label. setAutoLoad runs on every resume. It rereads link
 * and login state from AppState and refreshes each row, its label and its click listener. onClick
 * then calls the helper's link or unlink method for the tapped network, based on whether it is
 * currently linked.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.welsazo.android.common.util.StringUtil;

public class LinkedAccounts extends VLSBaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.linkedaccounts);
        super.onCreate(savedInstanceState);
        getHelper().disableLoadingFlag();
        dismissMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // showOptionsMenu is passed as setAutoLoad's isFresh argument, which this class only
        // forwards to the superclass.
        setAutoLoad(showOptionsMenu);
    }

    @Override
    public final void setAutoLoad(boolean isFresh) {
        // Each view is looked up and skipped when the layout lacks it, so a missing row or label
        // causes no error.
        final CheckedTextView facebook = (CheckedTextView) findViewById(R.id.linkedFacebookAccount);
        if (facebook != null) {
            facebook.setOnClickListener(this);
            // The row is disabled while AppState reports Facebook as the login method, so that
            // link cannot be toggled here; the check mark shows whether it is linked.
            facebook.setEnabled(!AppState.isFacebookLogin());
            facebook.setChecked(AppState.isFacebookLinked());
        }
        final TextView facebookAccountName = (TextView) findViewById(R.id.linkedFacebookAccountName);
        if (facebookAccountName != null) {
            // The label appears only when the account is linked and has a non-blank username; a
            // linked account named sample shows (sample). Otherwise the label is emptied and
            // hidden.
            if (AppState.isFacebookLinked() && StringUtil.isNotBlank(AppState.getCurrentUser().getFacebookUsername())) {
                facebookAccountName.setText("(" + AppState.getCurrentUser().getFacebookUsername() + ")");
                facebookAccountName.setVisibility(View.VISIBLE);
            } else {
                facebookAccountName.setText("");
                facebookAccountName.setVisibility(View.GONE);
            }
        }

        final CheckedTextView twitter = (CheckedTextView) findViewById(R.id.linkedTwitterAccount);
        if (twitter != null) {
            twitter.setOnClickListener(this);
            twitter.setEnabled(!AppState.isTwitterLogin());
            twitter.setChecked(AppState.isTwitterLinked());
        }
        final TextView twitterAccountName = (TextView) findViewById(R.id.linkedTwitterAccountName);
        if (twitterAccountName != null) {
            if (AppState.isTwitterLinked() && StringUtil.isNotBlank(AppState.getCurrentUser().getTwitterUsername())) {
                // Twitter names get an @ inside the parentheses, so sample shows as (@sample).
                twitterAccountName.setText("(@" + AppState.getCurrentUser().getTwitterUsername() + ")");
                twitterAccountName.setVisibility(View.VISIBLE);
            } else {
                twitterAccountName.setText("");
                twitterAccountName.setVisibility(View.GONE);
            }
        }
        final CheckedTextView tumblr = (CheckedTextView) findViewById(R.id.linkedTumblrAccount);
        if (tumblr != null) {
            tumblr.setOnClickListener(this);
            // Unlike the other two rows, this one is never disabled here because there is no
            // Tumblr login check.
            tumblr.setChecked(AppState.isTumblrLinked());
        }
        final TextView tumblrAccountName = (TextView) findViewById(R.id.linkedTumblrAccountName);
        if (tumblrAccountName != null) {
            if (AppState.isTumblrLinked() && StringUtil.isNotBlank(AppState.getCurrentUser().getTumblrUsername())) {
                tumblrAccountName.setText("(" + AppState.getCurrentUser().getTumblrUsername() + ")");
                tumblrAccountName.setVisibility(View.VISIBLE);
            } else {
                tumblrAccountName.setText("");
                tumblrAccountName.setVisibility(View.GONE);
            }
        }
        super.setAutoLoad(isFresh);
    }
    

    @Override
    public void onClick(View v) {
        // Each tap toggles the link: a linked network is unlinked, and an unlinked one is linked
        // with request code 0. Tumblr goes through the helper's Alternate methods.
        switch (v.getId()) {
            case R.id.linkedFacebookAccount:
                if (AppState.isFacebookLinked()) {
                    getHelper().unlinkFacebook();
                } else {
                    getHelper().linkFacebook(0);
                }
                break;
            case R.id.linkedTwitterAccount:
                if (AppState.isTwitterLinked()) {
                    getHelper().unlinkTwitter();
                } else {
                    getHelper().linkTwitter(0);
                }
                break;
            case R.id.linkedTumblrAccount:
                if (AppState.isTumblrLinked()) {
                    getHelper().unlinkAlternate();
                } else {
                    getHelper().linkAlternate(0);
                }
                break;
        }
    }
}
