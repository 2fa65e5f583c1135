/*
 * Share screen that posts an item or a badge, with an optional comment, to any chosen mix of
 * Facebook, Twitter, Tumblr and an in-app shoutout. onCreate needs a logged-in user and the object
 * for the purpose (an item by default). It then fills the thumbnail, description and comment field
 * and wires one toggle per service. A toggle turns on only once its account is linked. An unlinked
 * service starts the link flow through the helper, and onProgress retries the Twitter or Tumblr
 * toggle when that flow reports back. submitShare joins the checked services into a comma list,
 * calls the item or badge share API, and stores the next shoutout time from the reply.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.BadgeDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;

import java.util.Date;

import org.json.JSONObject;

/**
 * Provides the ability for a user to share an item or a badge out to multiple other social sites.
 */
public class ShareItem extends VLSBaseActivity {
    private Activity activity = this;
    private InputMethodManager inputMethodManager;
    private EditText commentField;
    private String purpose;
    /**
     * Trimmed comment text copied from the field by the share button just before submitShare sends
     * it.
     */
    private String comments;
    private ItemDesc currItem;
    private BadgeDesc badge;
    private ToggleButton tumblrToggle;
    private ImageView itemIcon;
    private ToggleButton facebookToggle;
    private ToggleButton twitterToggle;
    /**
     * Comma-separated service names, rebuilt from scratch by each submitShare call.
     */
    private String shareTargets = "";
    private TextView itemDescription;
    /**
     * Stays null unless the shoutout section is shown, and submitShare skips it while null.
     */
    private CheckBox streamzooCheckBox = null;

    /**
     * Configures the view defaults, turns on the interesting buttons, and fills in the description.
     *
     * @param bundle the instance state with the purpose, item, and requested configuration.
     */
    @Override
    public void onCreate(Bundle bundle) {
        setContentView(R.layout.shareitem);
        super.onCreate(bundle);

        // Sharing needs a logged-in user; otherwise the screen closes before reading any extras.
        if (!AppState.isLoggedIn()) {
            finish();
            return;
        }

        Bundle extras = ensureExtras(bundle);
        if (extras != null) {
            // Item and badge keys are read without the package prefix, unlike purpose.
            currItem = extras.getParcelable("currItem");
            badge = extras.getParcelable("currBadge");
            purpose = extras.getString(getPackageName() + "purpose");
        }
        // A missing or blank purpose defaults to sharing an item, so item callers need not pass
        // one.
        if (StringUtil.isBlank(purpose)) {
            purpose = "purposeShareItem";
        }
        // The object for the purpose must be present, because later branches dereference it
        // without checking.
        if (isShareItemPurpose() && currItem == null) {
            finish();
            return;
        } else if (isShareBadgePurpose() && badge == null) {
            finish();
            return;
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        commentField = (EditText) findViewById(R.id.comments);
        if (commentField != null) {
            if (isShareItemPurpose()) {
                commentField.setHint(R.string.shareitem_hint);
            } else if (isShareBadgePurpose()) {
                // Badges prefill a default message naming the badge, while items only get a hint,
                // so an item comment starts empty.
                commentField.setText(getString(R.string.sharebadge_default_message, badge.getName()));
            }
        }

        getHelper().hideCameraButton();
        View menuButton = getHelper().showNextButton(R.string.share);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    comments = commentField.getText().toString().trim();
                    inputMethodManager.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
                    submitShare();
                }
            });
        }

        itemIcon = (ImageView) findViewById(R.id.itemIcon);
        if (itemIcon != null) {
            if (isShareItemPurpose()) {
                ImageLoader imageLoader = ImageLoader.getInstance(this);
                // Items fall back to the default thumbnail drawable while loading; badges pass 0
                // as the placeholder.
                imageLoader.load(currItem.getMediumThumbUrl(), activity, itemIcon, R.drawable.default_thumb_content);
            } else if (isShareBadgePurpose()) {
                ImageLoader imageLoader = ImageLoader.getInstance(this);
                imageLoader.load(badge.getMediumThumbUrl(), activity, itemIcon, 0);
            }
        }

        itemDescription = (TextView) findViewById(R.id.itemDescription);
        if (itemDescription != null) {
            if (isShareItemPurpose()) {
                itemDescription.setText(currItem.getDescription());
            } else if (isShareBadgePurpose()) {
                // Badge descriptions are rendered as HTML; item descriptions are set as plain
                // text.
                itemDescription.setText(Html.fromHtml(badge.getDescription()));
            }
        }

        facebookToggle = (ToggleButton) findViewById(R.id.facebookShare);
        if (facebookToggle != null) {
            facebookToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ToggleButton flips its own checked state before calling this listener.
                    // toggle() restores the state from before the tap, and shareToFacebook decides
                    // whether it really changes.
                    ToggleButton button = (ToggleButton) view;
                    button.toggle();
                    shareToFacebook(view.getId());
                }
            });
        }

        twitterToggle = (ToggleButton) findViewById(R.id.twitterShare);
        if (twitterToggle != null) {
            twitterToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same undo-then-decide pattern as the Facebook toggle, decided by
                    // shareToTwitter.
                    ToggleButton button = (ToggleButton) view;
                    button.toggle();
                    shareToTwitter(view.getId());
                }
            });
        }

        tumblrToggle = (ToggleButton) findViewById(R.id.tumblrShare);
        if (tumblrToggle != null) {
            // Badges cannot be shared to Tumblr, so the toggle is hidden and gets no listener for
            // them.
            if (isShareBadgePurpose()) {
                tumblrToggle.setVisibility(ToggleButton.GONE);
            } else {
                tumblrToggle.setVisibility(ToggleButton.VISIBLE);
                tumblrToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton button = (ToggleButton) view;
                        button.toggle();
                        shareToTumblr(view.getId());
                    }
                });
            }
        }

        View shoutoutSection = findViewById(R.id.shoutoutSection);
        if (shoutoutSection != null) {
            // No shoutout for badges or for the user's own item. AppState.getUserId() must be
            // non-null for the equals call.
            if (isShareBadgePurpose() || (isShareItemPurpose() && AppState.getUserId().equals(currItem.getCreatorId()))) {
                shoutoutSection.setVisibility(View.GONE);
            } else {
                shoutoutSection.setVisibility(View.VISIBLE);
                streamzooCheckBox = (CheckBox) findViewById(R.id.streamzooShare);
                TextView nextShoutoutTime = (TextView) findViewById(R.id.nextShoutoutTime);
                TextView nextShoutoutTimePromo = (TextView) findViewById(R.id.nextShoutoutPromo);
                if (nextShoutoutTime != null) {
                    Date now = new Date();
                    // Milliseconds until the current user may shout out again; a time already past
                    // gives a negative value, which falls into the enabled branch.
                    long timeUntilNextShoutout = AppState.getCurrentUser().getNextShoutoutTime().getTime() - now.getTime();
                    // a shoutout is offered when less than a minute remains
                    if (timeUntilNextShoutout < 60000L) {
                        shoutoutSection.setVisibility(ToggleButton.VISIBLE);
                        streamzooCheckBox.setEnabled(true);
                        streamzooCheckBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                        nextShoutoutTime.setVisibility(View.GONE);
                        nextShoutoutTimePromo.setVisibility(View.GONE);
                    } else {
                        streamzooCheckBox.setEnabled(false);
                        nextShoutoutTime.setVisibility(View.VISIBLE);
                        nextShoutoutTimePromo.setVisibility(View.VISIBLE);
                        // Splits the wait into whole hours and leftover whole minutes. 5,400,000
                        // ms gives "1h 30m", 7,200,000 ms gives "2h " with a trailing space, and
                        // 90,000 ms gives "1m".
                        long hours = (long) Math.floor((double) timeUntilNextShoutout / (1000 * 60 * 60d));
                        long minutes = (long) Math.floor((double) (timeUntilNextShoutout - (hours * 1000 * 60 * 60)) / (1000 * 60d));
                        if (minutes < 0) {
                            minutes = 0;
                        }
                        String minutesString = "";
                        if (minutes > 0) {
                            minutesString = minutes + "m";
                        }
                        String hoursString = "";
                        if (hours > 0) {
                            hoursString = hours + "h ";
                            hoursString += minutesString;
                        } else {
                            hoursString += minutesString;
                        }
                        nextShoutoutTime.setText(getString(R.string.next_shoutout_available_in, hoursString));
                    }
                } else {
                    // Without the countdown text view the whole section is hidden, so
                    // streamzooCheckBox stays set but unseen.
                    shoutoutSection.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isShareItemPurpose() {
        return "purposeShareItem".equals(purpose);
    }

    private boolean isShareBadgePurpose() {
        return "purposeShareBadge".equals(purpose);
    }

    /**
     * A checked toggle can always be switched off. An unchecked one switches on only when the
     * account is linked; otherwise the helper starts linking and carries this toggle's id.
     */
    public final void shareToTwitter(int toggleId) {
        if (twitterToggle.isChecked() || AppState.isTwitterLinked()) {
            twitterToggle.setChecked(!twitterToggle.isChecked());
        } else {
            getHelper().linkTwitter(toggleId);
        }
    }

    /**
     * Same rule as shareToTwitter, with the Tumblr link started through linkAlternate.
     */
    public final void shareToTumblr(int toggleId) {
        if (tumblrToggle.isChecked() || AppState.isTumblrLinked()) {
            tumblrToggle.setChecked(!tumblrToggle.isChecked());
        } else {
            getHelper().linkAlternate(toggleId);
        }
    }

    /**
     * Same rule for Facebook, linked through linkFacebook.
     */
    public final void shareToFacebook(int toggleId) {
        if (facebookToggle.isChecked() || AppState.isFacebookLinked()) {
            facebookToggle.setChecked(!facebookToggle.isChecked());
        } else {
            getHelper().linkFacebook(toggleId);
        }
    }

    /**
     * A finished account link (Twitter or Tumblr, through the helper) comes back with the id of the
     * toggle that asked for it; the now linked service's toggle is switched on.
     */
    @Override
    public void onProgress(int toggleId) {
        // Only Twitter and Tumblr ids are handled; any other id is ignored. Calling the share
        // method again turns the toggle on if the account is now linked.
        if (twitterToggle != null && toggleId == twitterToggle.getId()) {
            shareToTwitter(toggleId);
        } else if (tumblrToggle != null && toggleId == tumblrToggle.getId()) {
            shareToTumblr(toggleId);
        }
    }

    /**
     * Performs an API call to submit a request to share the item or badge.
     */
    public final void submitShare() {
        UiThreadCallback apiCallback = new UiThreadCallback(new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
                try {
                    if (json != null) {
                        // The reply's nextShoutoutTime is stored on the current user, so a later
                        // share screen shows the new countdown. optString yields an empty string
                        // when the key is missing.
                        AppState.getCurrentUser().setNextShoutoutTime(json.optString("nextShoutoutTime"));
                        NavigationHelper.dismissProgress();
                        Toast.makeText(getBaseContext(), R.string.sharing_submitted, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Throwable throwable, int statusCode, String errorMessage) {
                NavigationHelper.dismissProgress();
                // Errors end the progress mode and show the message, keeping the screen open with
                // the chosen services and comment intact.
                Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
        applyLayoutMode(R.string.sharing);
        // Targets are appended in a fixed order: facebook, twitter, tumblr, streamzoo. With
        // Facebook and Tumblr checked the result is "facebook,tumblr"; with nothing checked it
        // stays empty and is still sent.
        shareTargets = "";
        if (facebookToggle != null && facebookToggle.isChecked()) {
            shareTargets = "facebook";
        }
        if (twitterToggle != null && twitterToggle.isChecked()) {
            if (StringUtil.isBlank(shareTargets)) {
                shareTargets = "twitter";
            } else {
                shareTargets += ",twitter";
            }
        }
        if (tumblrToggle != null && tumblrToggle.isChecked()) {
            if (StringUtil.isBlank(shareTargets)) {
                shareTargets = "tumblr";
            } else {
                shareTargets += ",tumblr";
            }
        }
        if (streamzooCheckBox != null && streamzooCheckBox.isChecked()) {
            if (StringUtil.isBlank(shareTargets)) {
                shareTargets = "streamzoo";
            } else {
                shareTargets += ",streamzoo";
            }
        }
        // Items go by id and badges by key, with one callback serving both.
        if (isShareItemPurpose()) {
            ServerApi.shareItem(currItem.getItemId(), shareTargets, comments, apiCallback);
        } else if (isShareBadgePurpose()) {
            ServerApi.shareBadge(badge.getKey(), shareTargets, comments, apiCallback);
        }
    }
}
