/*
 * Settings screen for one linked external site, chosen by the package-prefixed "extSite" extra.
 * setAutoLoad, run on every resume, binds the unlink action, find friends (only for "FB" and "TW")
 * and up to four share toggles whose state comes from the current user's share settings. Rows
 * whose setting is null are hidden. Clicks go through handleClick, which either unlinks after a
 * confirm, opens friend finding, or flips a share setting and saves the settings.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

/**
 * Lets the user set how a linked external account is used for various actions.
 */
public class ExtOptions extends VLSBaseActivity implements View.OnClickListener {

    /**
     * Non-null once onCreate passes its check, and used as the site key in every settings lookup
     * and API call.
     */
    private String siteKey = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extoptions);

        Bundle bundle = ensureExtras(savedInstanceState);
        if (bundle != null) {
            siteKey = bundle.getString(getPackageName() + "extSite");
        }

        if (!AppState.isLoggedIn() || siteKey == null) {
            finish();
            return;
        }

        getDelegate().setupBackButton();
        getDelegate().setHeaderTitleResource(GroupApi.getSiteLabelRes(siteKey));
        getDelegate().setupActionBar();
        getDelegate().setupHeader();
        getDelegate().setLayoutRoot(R.id.activityRoot);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are re-bound on each resume, so the toggles reflect share settings changed
        // while the screen was in the background; showOptionsMenu is passed through and handed to
        // super at the end.
        setAutoLoad(showOptionsMenu);
    }

    @Override
    public void setAutoLoad(boolean scroll) {
        TextView unlink = (TextView)findViewById(R.id.unlinkExtAccount);
        if (unlink != null) {
            // The unlink row is hidden when this site equals AppState.getExtSite(); otherwise it
            // becomes clickable.
            if (siteKey.equals(AppState.getExtSite())) {
                unlink.setVisibility(View.GONE);
            } else {
                unlink.setOnClickListener(this);
            }
        }
        TextView findFriends = (TextView)findViewById(R.id.findFriends);
        if (findFriends != null) {
            if ("FB".equals(siteKey) || "TW".equals(siteKey)) {
                findFriends.setOnClickListener(this);
            } else {
                findFriends.setVisibility(View.GONE);
            }
        }
        bindShareToggle(findViewById(R.id.extShareUploadsView),
                (CheckedTextView)findViewById(R.id.extShareUploads),
                "uploads");
        bindShareToggle(findViewById(R.id.extShareLikesView),
                (CheckedTextView)findViewById(R.id.extShareLikes),
                "likes");
        bindShareToggle(findViewById(R.id.extShareCommentsView),
                (CheckedTextView)findViewById(R.id.extShareComments),
                "comments");
        bindShareToggle(findViewById(R.id.extShareShououtsView),
               (CheckedTextView)findViewById(R.id.extShareShououts),
               "shoutouts");

        super.setAutoLoad(scroll);
    }

    /**
     * The setting name is stored as the toggle's tag, and handleClick uses it to find which share
     * setting to flip; the current user must exist, since it is read without a null check.
     */
    private void bindShareToggle(View setting, CheckedTextView toggle, String shareSetting) {
        if (setting != null && toggle != null) {
            Boolean value = AppState.getCurrentUser().getShareSetting(siteKey, shareSetting);
            if (value != null) {
                setting.setVisibility(View.VISIBLE);
                toggle.setChecked(value);
                toggle.setTag(shareSetting);
                toggle.setOnClickListener(this);
            } else {
                setting.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        handleClick(view.getId());
    }

    /**
     * The view is looked up by id rather than taken from the click, so onProgress can replay a
     * click from its id alone.
     */
    private void handleClick(int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            if(view.getId() == R.id.findFriends) {
                getDelegate().openFindFriends(viewId, siteKey);
            } else if(view.getId() == R.id.unlinkExtAccount) {
                // Unlinking happens only after the user confirms, and the screen then closes
                // because the site is no longer linked.
                getDelegate().showConfirmDialog(R.string.confirm_action, R.string.yes, R.string.no, new Runnable() {

                    @Override
                    public void run() {
                        getDelegate().unlinkAccount(siteKey);
                        finish();
                    }
                }, null, null);
            } else {
                // Views without a string tag are not share toggles and are ignored.
                String shareSetting = (String)view.getTag();
                if (shareSetting != null) {
                    Boolean value = AppState.getCurrentUser().getShareSetting(siteKey, shareSetting);
                    if (value != null) {
                        // Turning a share off always goes through: the user's setting, the
                        // checkbox and the saved settings are updated together.
                        if (value) {
                            AppState.getCurrentUser().setShareSetting(siteKey, shareSetting, false);
                            CheckedTextView toggle = (CheckedTextView)findViewById(view.getId());
                            if (toggle != null) {
                                toggle.setChecked(false);
                            }
                            GroupApi.saveSettings((ActionTarget)null);
                        } else {
                            // Turning a Facebook share on without publish permission leaves the
                            // setting off and sends "purposePublish" with the view id to the
                            // delegate instead.
                            if ("FB".equals(siteKey) && !FacebookHelperActivity.hasPublishPermissions()) {
                                getDelegate().onMessage(viewId, "purposePublish");
                            } else {
                                AppState.getCurrentUser().setShareSetting(siteKey, shareSetting, true);
                                CheckedTextView toggle = (CheckedTextView)findViewById(view.getId());
                                if (toggle != null) {
                                    toggle.setChecked(true);
                                }
                                GroupApi.saveSettings((ActionTarget)null);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProgress(int viewId) {
        handleClick(viewId);
    }
}
