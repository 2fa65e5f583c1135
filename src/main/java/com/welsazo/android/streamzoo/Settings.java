/*
 * Settings screen that lists account, notification, friends, rating, feedback, welcome and about
 * entries, and routes each tap to the matching screen or action. setAutoLoad rebuilds the labels,
 * visibility and enabled states from AppState every time it runs: on resume, and when one of the
 * push enabled or disabled broadcasts named in getReceiverActions arrives. onClick is the single
 * listener for every entry and switches on the view id. The feedback dialog is built lazily on the
 * first tap, kept in feedbackDialog for later taps, and dismissed in onDestroy if still showing.
 */
package com.welsazo.android.streamzoo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welsazo.android.common.util.StringUtil;

/**
 * Provides access to all the top level settings of the application.
 */
public class Settings extends VLSBaseActivity implements View.OnClickListener {
    /**
     * Created on the first feedback tap and reused afterwards, so text typed into it stays between
     * openings.
     */
    Dialog feedbackDialog = null;
    private ApiCallback presenter = new UiThreadCallback(new UnlinkTwitterCallback(this));

    @Override
    public void onCreate(Bundle bundle) {
        setContentView(R.layout.settings);
        super.onCreate(bundle);

        // onCreate only adjusts the base helper and menu; every row is filled later in
        // setAutoLoad.
        getHelper().disableLoadingFlag();
        dismissMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes every row on each return to the screen, since login or notification state may
        // have changed on other screens.
        setAutoLoad(showOptionsMenu);
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed is dismissed first, so it is not
        // left attached to a finished window.
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final void setAutoLoad(final boolean isResume) {
        // The login row is relabelled by account type. Facebook and Twitter logins get their own
        // logout titles, other logins a plain logout, and logged-out users see login.
        TextView loginOrOutView = (TextView) findViewById(R.id.loginOrOut);
        if (loginOrOutView != null) {
            loginOrOutView.setOnClickListener(this);
            if (AppState.isLoggedIn()) {
                if (AppState.isFacebookLogin()) {
                    loginOrOutView.setText(R.string.settings_facebook_logout_title);
                } else if (AppState.isTwitterLogin()) {
                    loginOrOutView.setText(R.string.settings_twitter_logout_title);
                } else {
                    loginOrOutView.setText(R.string.logout);
                }
            } else {
                loginOrOutView.setText(R.string.login);
            }
        }

        TextView linkedAccountsView = (TextView) findViewById(R.id.linkedAccounts);
        if (linkedAccountsView != null) {
            linkedAccountsView.setOnClickListener(this);
            // Rows that act on the account are disabled while logged out but keep their listener.
            linkedAccountsView.setEnabled(AppState.isLoggedIn());
        }

        TextView editProfileView = (TextView) findViewById(R.id.editProfile);
        if (editProfileView != null) {
            editProfileView.setOnClickListener(this);
            editProfileView.setText(R.string.edit_profile);
            editProfileView.setEnabled(AppState.isLoggedIn());
        }

        TextView notificationTextView = (TextView) findViewById(R.id.changeNotification);
        if (notificationTextView != null) {
            // The notification row is hidden entirely when toggling is not possible. Otherwise its
            // label offers the opposite of the current state, e.g. disable while notifications are
            // on.
            if (AppState.canToggleNotifications()) {
                notificationTextView.setVisibility(TextView.VISIBLE);
                notificationTextView.setOnClickListener(this);
                if (AppState.areNotificationsEnabled()) {
                    notificationTextView.setText(R.string.settings_disable_notifications_title);
                } else {
                    notificationTextView.setText(R.string.settings_enable_notifications_title);
                }
                notificationTextView.setEnabled(AppState.isLoggedIn());
            } else {
                notificationTextView.setVisibility(TextView.GONE);
            }
        }

        TextView inviteFriendsView = (TextView) findViewById(R.id.inviteFriends);
        if (inviteFriendsView != null) {
            inviteFriendsView.setOnClickListener(this);
            inviteFriendsView.setEnabled(AppState.isLoggedIn());
        }

        TextView findFriendsView = (TextView) findViewById(R.id.findFriends);
        if (findFriendsView != null) {
            findFriendsView.setOnClickListener(this);
            findFriendsView.setEnabled(AppState.isLoggedIn());
        }

        TextView rateApplicationView = (TextView) findViewById(R.id.rateOurApplication);
        if (rateApplicationView != null) {
            rateApplicationView.setOnClickListener(this);
        }

        TextView feedbackView = (TextView) findViewById(R.id.giveUsFeedback);
        if (feedbackView != null) {
            feedbackView.setOnClickListener(this);
        }

        TextView startScreen = (TextView) findViewById(R.id.changeStartScreen);
        if (startScreen != null) {
            startScreen.setOnClickListener(this);
        }

        TextView showWelcomeText = (TextView) findViewById(R.id.showWelcome);
        if (showWelcomeText != null) {
            // Unlike the other account rows, the welcome row only gets a listener while logged in.
            if (AppState.isLoggedIn()) {
                showWelcomeText.setEnabled(true);
                showWelcomeText.setOnClickListener(this);
            } else {
                showWelcomeText.setEnabled(false);
            }
        }

        TextView aboutApplicationView = (TextView) findViewById(R.id.aboutApplication);
        if (aboutApplicationView != null) {
            String appName = getString(R.string.app_name);
            // The about title is a format string filled with the application name.
            String aboutText = getString(R.string.settings_about_us_title, appName);
            aboutApplicationView.setText(aboutText);
            aboutApplicationView.setOnClickListener(this);
        }

        TextView versionString = (TextView) findViewById(R.id.versionText);
        if (versionString != null) {
            versionString.setText(getString(R.string.version_string, AppState.appVersion));
        }
        // The base setAutoLoad runs last, after all rows are configured, with the isResume flag
        // passed through.
        super.setAutoLoad(isResume);
    }

    @Override
    public void onClick(View view) {
        // One handler for all rows. The intent variable is declared in the linkedAccounts case and
        // reused by later cases, which Java allows because the cases of a switch share one scope.
        switch (view.getId()) {
            case R.id.loginOrOut:
                // Logged-out users start login with request code 0; logged-in users are asked to
                // confirm logout instead of being logged out at once.
                if (!AppState.isLoggedIn()) {
                    getHelper().startLoginForResult(0);
                } else {
                    getHelper().confirmLogout();
                }
                break;
            case R.id.linkedAccounts:
                Intent intent = new Intent(this, LinkedAccounts.class);
                startActivity(intent);
                break;
            case R.id.editProfile:
                intent = new Intent(this, CreateEditUserInfo.class);
                startActivity(intent);
                break;
            case R.id.findFriends:
                getHelper().openFindFriends();
                break;
            case R.id.inviteFriends:
                getHelper().openInviteWithPurpose((String) null);
                break;
            case R.id.changeNotification:
                // Shows a progress label and asks AppState to flip the setting. The final label
                // only appears when setAutoLoad runs again, for example on the push enabled or
                // disabled broadcast.
                if (AppState.areNotificationsEnabled()) {
                    final TextView textView = (TextView) view;
                    textView.setText(R.string.settings_disable_notifications_progress);
                    AppState.disableNotifications(this);
                } else {
                    final TextView textView = (TextView) view;
                    textView.setText(R.string.settings_enable_notifications_progress);
                    AppState.enableNotifications(this);
                }
                break;
            case R.id.changeStartScreen:
                intent = new Intent(this, StartScreenSettings.class);
                startActivity(intent);
                break;
            case R.id.showWelcome:
                getHelper().openWelcome("fromSettings");
                break;
            case R.id.rateOurApplication:
                getHelper().openStoreListing();
                break;
            case R.id.giveUsFeedback:
                if (feedbackDialog == null) {
                    feedbackDialog = new Dialog(this);
                    LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View view2 = li.inflate(R.layout.feedback, null);
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    // Dialog width is the display width capped at 480, minus 20: a 720-pixel
                    // display gives 460, a 320-pixel one gives 300. Height wraps the content.
                    int w = display.getWidth();
                    if (w > 480) {
                        w = 480;
                    }
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
                    feedbackDialog.setContentView(view2, params);
                    feedbackDialog.setTitle(R.string.give_feedback_title);
                    final EditText feedbackText = (EditText) feedbackDialog.findViewById(R.id.feedback);
                    if (feedbackText != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(feedbackText, 0);
                    }
                    final EditText emailText = (EditText) feedbackDialog.findViewById(R.id.email);
                    if (emailText != null) {
                        // The email field is shown only to logged-out users, so feedback from
                        // logged-in users is sent with an empty email.
                        if (AppState.isLoggedIn()) {
                            emailText.setVisibility(EditText.GONE);
                        } else {
                            emailText.setVisibility(EditText.VISIBLE);
                        }
                    }
                    Button submitButton = (Button) feedbackDialog.findViewById(R.id.submit);
                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog closes before validation, so both the email warning and a
                            // successful send happen with it hidden. The typed text stays in the
                            // reused dialog for the next opening.
                            feedbackDialog.dismiss();
                            String email = "";
                            if (emailText != null) {
                                email = emailText.getText().toString().trim();
                            }
                            // A logged-out user must give a non-blank email. Feedback that is
                            // blank after trimming is dropped without any message.
                            if (!AppState.isLoggedIn() && StringUtil.isBlank(email)) {
                                Toast.makeText(Settings.this, R.string.feedback_email_required,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                final Settings settings = Settings.this;
                                final String feedback = feedbackText.getText().toString().trim();
                                if (StringUtil.isNotBlank(feedback)) {
                                    applyLayoutMode(R.string.submitting_feedback);
                                    // logFeedback takes no callback, so the progress mode ends and
                                    // the success toast appears as soon as the call returns, not
                                    // on a server reply.
                                    ServerApi.logFeedback(feedback, email);
                                    NavigationHelper.dismissProgress();
                                    Toast.makeText(settings, R.string.feedback_submitted, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    Button cancelButton = (Button) feedbackDialog.findViewById(R.id.cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            feedbackDialog.dismiss();
                        }
                    });
                }
                // Every tap shows the same dialog instance, building it only on the first tap.
                feedbackDialog.show();
                break;
            case R.id.aboutApplication:
                intent = new Intent(this, SimpleWebView.class);
                // The about page address goes in the url extra that SimpleWebView reads and loads.
                intent.putExtra("url", ServerApi.getAboutUrl());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public final String[] getReceiverActions() {
        // Push enabled and disabled actions. onIncomingBroadcast answers them by rebuilding the
        // rows, which replaces the progress label set in onClick.
        return new String[] {"com.welsazo.android.streamzoo.push.enabled",
                "com.welsazo.android.streamzoo.push.disabled"};
    }

    @Override
    public final void onIncomingBroadcast() {
        // Passes false as isResume, since this refresh comes from a broadcast rather than a
        // resume.
        setAutoLoad(false);
    }
}
