/*
 * Wires the shared header of an activity to login state and routes header taps to the right
 * screen. bindHeaderButtons shows or hides each header view depending on AppState.isLoggedIn(),
 * sets unseen-count highlights from AppState's current user, and points every bound button at
 * onHeaderButtonClick. That method dispatches on the tapped view's id, and any case that needs a
 * signed-in user falls through to the login screen. A fresh current user is requested in the
 * background, but the reply only updates AppState and does not redo the bindings.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;

import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

public final class HeaderButtons {

    /**
     * A case that returns has handled the tap itself. A case that breaks (login, or feeds or
     * notifications while logged out) reaches startLoginForResult(0) at the end. Ids not listed
     * here return without doing anything. The activity must be an AuthenticatedActivity for the
     * helper casts to work.
     */
    private static void onHeaderButtonClick(Activity activity, View view) {
        switch (view.getId()) {
            case R.id.signup:
                ((AuthenticatedActivity) activity).getHelper().openCreateUserInfo();
                return;
            case R.id.feedsIcon:
                if (AppState.isLoggedIn()) {
                    activity.startActivity(new Intent(activity, Feeds.class));
                    return;
                }
                break;
            case R.id.addToStreams:
                ((AuthenticatedActivity) activity).getHelper().clickCameraButton();
                return;
            case R.id.login:
                break;
            case R.id.notificationsIcon:
                if (AppState.isLoggedIn()) {
                    Intent intent = new Intent(activity, Notifications.class);
                    String filter;
                    // Picks which tab the notifications screen opens on. Messages win over
                    // notices. "pulse" is chosen only when the notification count exceeds notices
                    // plus messages, for example 0 messages, 0 notices and 5 notifications. With
                    // all counts at zero, or 3 notifications against 2 notices, the first two
                    // checks or the final else pick "messages" or "notices" as traced.
                    if (AppState.getCurrentUser().getNumUnseenMessages() > 0) {
                        filter = "messages";
                    } else if (AppState.getCurrentUser().getNumUnseenNotices() > 0) {
                        filter = "notices";
                    } else if (AppState.getCurrentUser().getNumUnseenNotifications() > (AppState.getCurrentUser().getNumUnseenNotices() + AppState.getCurrentUser().getNumUnseenMessages())) {
                        filter = "pulse";
                    } else {
                        filter = "messages";
                    }
                    // The extra's key is the package name followed by "filter", so the receiving
                    // screen must build the same key to read it.
                    intent.putExtra(activity.getPackageName() + "filter", filter);
                    activity.startActivity(intent);
                    return;
                }
                break;
            default:
                return;
        }
        // User not logged in, open login screen.
        ((AuthenticatedActivity) activity).getHelper().startLoginForResult(0);
    }

    public static void bindHeaderButtons(final Activity activity) {

        /* Attempt to fetch the current user right away. */
        if (AppState.isLoggedIn()) {
            // The callback is wrapped so the AppState update runs on the UI thread. A reply that
            // UserDesc.fromJson cannot turn into a user is ignored, and the existing user is kept.
            UiThreadCallback uiCallback = new UiThreadCallback(new JsonCallback() {
                @Override
                public final void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
                    UserDesc user = UserDesc.fromJson(response);
                    if (user != null) {
                        AppState.setCurrentUser(user);
                    }
                }
            });

            ServerApi.fetchCurrentUser(uiCallback, true);
        }

        // --------------------------------------------------------------------------
        // Bind primary header buttons
        // --------------------------------------------------------------------------

        /* The camera button. */
        final View cameraButton = activity.findViewById(R.id.addToStreams);
        // Each lookup is null-checked because the layout of the calling activity may not contain
        // that view. The camera button is bound whether or not anyone is logged in.
        if (cameraButton != null) {
            cameraButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            onHeaderButtonClick(activity, v);
                        }
                    }
            );
        }

        // --------------------------------------------------------------------------
        // Bind login & signup buttons
        // --------------------------------------------------------------------------
        final View loginButton = activity.findViewById(R.id.login);
        final View signupButton = activity.findViewById(R.id.signup);

        // One listener serves signup, login, notifications and feeds, because onHeaderButtonClick
        // tells them apart by view id.
        final View.OnClickListener loginHandler = new View.OnClickListener() {
            public void onClick(View v) {
                onHeaderButtonClick(activity, v);
            }
        };

        if (signupButton != null) {
            if (AppState.isLoggedIn()) {
                signupButton.setVisibility(View.GONE);
            } else {
                signupButton.setVisibility(View.VISIBLE);
                signupButton.setOnClickListener(loginHandler);
            }
        }

        if (loginButton != null) {
            if (AppState.isLoggedIn()) {
                loginButton.setVisibility(View.GONE);
            } else {
                loginButton.setVisibility(View.VISIBLE);
                loginButton.setOnClickListener(loginHandler);
            }
        }

        // --------------------------------------------------------------------------
        // Bind secondary header buttons (notifications & feeds)
        // --------------------------------------------------------------------------
        final Button notificationsIcon = (Button) activity.findViewById(R.id.notificationsIcon);
        if (notificationsIcon != null) {
            if (AppState.isLoggedIn()) {
                notificationsIcon.setVisibility(View.VISIBLE);
                notificationsIcon.setOnClickListener(loginHandler);

                // Selected state marks unread notifications. It reads the user AppState holds at
                // bind time, not the one the fetch above may store later.
                if (AppState.getCurrentUser().getNumUnseenNotifications() > 0) {
                    notificationsIcon.setSelected(true);
                } else {
                    notificationsIcon.setSelected(false);
                }
            } else {
                notificationsIcon.setVisibility(View.GONE);
            }
        }

        final Button feedsIcon = (Button) activity.findViewById(R.id.feedsIcon);
        if (feedsIcon != null) {
            if (AppState.isLoggedIn()) {
                feedsIcon.setVisibility(View.VISIBLE);
                feedsIcon.setOnClickListener(loginHandler);

                if (AppState.getCurrentUser().getNumUnseenFeeds() > 0) {
                    feedsIcon.setSelected(true);
                } else {
                    feedsIcon.setSelected(false);
                }
            } else {
                feedsIcon.setVisibility(View.GONE);
            }

        }

        View feedsBadge = activity.findViewById(R.id.feedsBadge);
        View activityBadge = activity.findViewById(R.id.activityBadge);

        // Both badges are hidden on every bind, whatever the login state or unseen counts.
        hideView(activityBadge);
        hideView(feedsBadge);
    }

    /**
     * Shows the user's avatar and full name in the profile header, where the layout has them.
     */
    public static void bindUserHeader(Activity activity, ImageLoader loader, UserDesc user) {
        ImageView icon = (ImageView) activity.findViewById(R.id.userIcon);
        if (icon != null) {
            loader.load(user.getAvatarUrl(), activity, icon, R.drawable.default_thumb_avatar);
        }
        TextView name = (TextView) activity.findViewById(R.id.userFullName);
        if (name != null) {
            name.setText(user.getFullname());
        }
    }

    /**
     * Null-safe, so badges that the layout lacks are skipped.
     */
    private static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
