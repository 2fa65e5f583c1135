package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.welsazo.android.api.AnalyticsTracker;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.ArrayList;

/**
 * A screen's controller (the fragment hosts' delegate, the VLSBase activities' helper): the
 * NavigationHelper (header, progress, login, navigation) plus the lifecycle, saved-state, dialog,
 * keyboard and launch jobs those screens hand to it. Built without the one-time app init, which
 * the start path runs.
 */
public class ActivityDelegate extends NavigationHelper {

    private boolean closing = false;
    private Bundle savedState = null;
    private View layoutRoot = null;
    private KeyboardHelper keyboardHelper = null;

    public ActivityDelegate(Activity activity) {
        super(activity, false);
    }

    public ActivityDelegate(Activity activity, boolean fullInit) {
        super(activity, fullInit);
    }

    // ---- lifecycle ----

    /** Sets up the header as VLSBaseActivity's onCreate does; the activity becomes the current one. */
    public void init() {
        AppState.setActivity(activity);
        bindHeaderButtons();
        hideTitleProgress();
        showEnvironmentText();
        enableBack();
    }

    public void onStart() {
        if (isNavigationEnabled()) {
            AnalyticsTracker.trackActivity(activity);
            AnalyticsTracker.startFlurrySession(activity);
        }
    }

    public void onStop() {
        if (isNavigationEnabled()) {
            AnalyticsTracker.endFlurrySession(activity);
        }
    }

    public void onResume() {
        closing = false;
        AppState.setActivity(activity);
        startSession();
    }

    public void onPause() {
        closeSession();
    }

    public void onDestroy() {
        closing = true;
        dismissProgress();
        closeMenu();
    }

    /** True once the screen is going away; posted work checks it before touching views. */
    public boolean isClosing() {
        return closing || activity.isFinishing();
    }

    /** The saved state, or the launch extras on a first start; kept for onSaveInstanceState. */
    public Bundle restoreState(Bundle saved) {
        savedState = saved != null ? saved : activity.getIntent().getExtras();
        return savedState;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (savedState != null) {
            outState.putAll(savedState);
        }
    }

    /** Hides the keyboard; returns false so the framework's back handling closes the screen. */
    public boolean onBackPressed() {
        getKeyboardHelper().hideKeyboard(0);
        return false;
    }

    // ---- loading flag (the back flag: enabled while no page request runs) ----

    /** True while no page request is running, i.e. the screen may fetch its next page. */
    public boolean isBusy() {
        return isBackEnabled();
    }

    /** A page request starts: no further page is fetched until stopLoading. */
    public void setFragmentAnimation(boolean animate) {
        disableBack();
    }

    public void stopLoading() {
        enableBack();
        hideProgress();
    }

    /** Reloads the screen from its first page. */
    public void refreshContent() {
        enableBack();
        if (activity instanceof VLSBaseFragmentActivity) {
            VlsListFragment list = ((VLSBaseFragmentActivity) activity).getListFragment();
            if (list != null) {
                list.reset();
            }
            ((VLSBaseFragmentActivity) activity).applyAnimationFlag();
        }
    }

    // ---- header ----

    public void setupHeader() {
        showEnvironmentText();
        hideTitleProgress();
    }

    public void setupActionBar() {
        bindHeaderButtons();
    }

    /** The host base registers its getReceiverActions() broadcasts itself; nothing more to do. */
    public void setupReceivers() {
    }

    /** The root view; the keyboard helper hides the keyboard through its window. */
    public void setLayoutRoot(int rootId) {
        layoutRoot = activity.findViewById(rootId);
    }

    // ---- progress, messages, dialogs ----

    public void hideProgress() {
        dismissProgress();
        hideTitleProgress();
    }

    public void showError(String message) {
        showError(message, null);
    }

    public void showError(int messageId, Runnable onOk) {
        showError(activity.getString(messageId), onOk);
    }

    public void showError(String message, Runnable onOk) {
        hideProgress();
        if (!isClosing()) {
            Dialogs.createDialog(activity, android.R.drawable.ic_dialog_alert, message, onOk).show();
        }
    }

    public void showSuccess(String message) {
        hideProgress();
        if (StringUtil.isNotBlank(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    public void showConfirmDialog(int titleId, int yesId, int noId, Runnable onYes, Runnable onNo, Runnable onCancel) {
        Dialogs.createConfirmDialog(activity, titleId, null, yesId, noId, onYes, onNo, onCancel).show();
    }

    /** Wraps work posted for later so it does nothing once the screen is closing. */
    public Runnable wrapRunnable(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                if (!isClosing() && task != null) {
                    task.run();
                }
            }
        };
    }

    // ---- navigation ----

    public void launch(Class<?> target) {
        launch(new Intent(activity, target));
    }

    public void launch(Intent intent) {
        activity.startActivity(intent);
    }

    public void startForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /** Find-and-follow for a linked site: "FB" lists Facebook friends, others Twitter follows. */
    public void openFindFriends(int actionCode, String site) {
        Intent intent = new Intent(activity, FindAndFollow.class);
        intent.putExtra(activity.getPackageName() + "purpose", "FB".equals(site) ? "facebook" : "twitter");
        intent.putExtra(activity.getPackageName() + "actionCode", actionCode);
        activity.startActivity(intent);
    }

    public void unlinkAccount(String site) {
        if ("FB".equals(site)) {
            unlinkFacebook();
        } else if ("TW".equals(site)) {
            unlinkTwitter();
        } else if ("TU".equals(site)) {
            unlinkAlternate();
        }
    }

    /** Runs a Facebook flow (e.g. "purposePublish") for the view that asked; result code 6. */
    public void onMessage(int actionCode, String purpose) {
        Intent intent = new Intent(activity, FacebookHelperActivity.class);
        intent.putExtra(activity.getPackageName() + "actionCode", actionCode);
        intent.putExtra(activity.getPackageName() + "purpose", purpose);
        activity.startActivityForResult(intent, 6);
    }

    // ---- keyboard ----

    public KeyboardHelper getKeyboardHelper() {
        if (keyboardHelper == null) {
            keyboardHelper = new KeyboardHelper();
        }
        return keyboardHelper;
    }

    public final class KeyboardHelper {

        private InputMethodManager manager() {
            return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        public void showKeyboard(Context context, View view, int flags) {
            if (view != null) {
                view.requestFocus();
                manager().showSoftInput(view, flags);
            }
        }

        public void hideKeyboard(int flags) {
            View view = activity.getCurrentFocus();
            hideKeyboardFrom(view != null ? view : layoutRoot, flags);
        }

        public void hideKeyboardFrom(View view, int flags) {
            if (view != null) {
                manager().hideSoftInputFromWindow(view.getWindowToken(), flags);
            }
        }

        public void setMode(int softInputMode) {
            activity.getWindow().setSoftInputMode(softInputMode);
        }
    }

    /** The nearby sort needs a location: asks the user to turn location on. */
    public void showLocationUnavailable() {
        Dialogs.createDialogFromResource(activity, 0, R.string.enable_location, null).show();
    }

    /** Marks a video's thumbnail with the play icon; other items, or show false, hide the icon. */
    public void setStatusIcon(ImageView icon, ItemDesc item, boolean show) {
        if (icon != null) {
            if (show && item != null && item.isMovie()) {
                icon.setImageResource(R.drawable.play_icon);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }

    /** Opens the item's location on the map. */
    public void showOnMap(ItemDesc item) {
        Intent intent = new Intent(activity, ItemMapView.class);
        intent.putExtra("currItem", item);
        activity.startActivity(intent);
    }

    // ---- groups (groups helper) ----

    /** A screen with a contextual menu builds (or rebinds) the menu view here. */
    public interface Callback {
        View buildContextualMenu(View menuView);
    }

    private View menuView = null;
    private android.app.Dialog menuDialog = null;
    private View overviewContainer = null;

    /** Opens the screen's contextual menu, or closes it when it is open. */
    public void toggleMenu() {
        if (isMenuOpen()) {
            closeMenu();
        } else if (activity instanceof Callback) {
            menuView = ((Callback) activity).buildContextualMenu(menuView);
            if (menuView != null) {
                if (menuDialog == null) {
                    menuDialog = new android.app.Dialog(activity);
                    menuDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                    menuDialog.setContentView(menuView);
                }
                menuDialog.show();
            }
        }
    }

    /** Rebinds the menu so it shows the current state. */
    public void refreshMenu() {
        if (menuView != null && activity instanceof Callback) {
            ((Callback) activity).buildContextualMenu(menuView);
        }
    }

    public boolean isMenuOpen() {
        return menuDialog != null && menuDialog.isShowing();
    }

    public void closeMenu() {
        if (isMenuOpen()) {
            menuDialog.dismiss();
        }
    }

    /** Hides the header's action buttons before a screen shows its own. */
    public void clearActionButtons() {
        for (int id : new int[] { R.id.camera, R.id.headerOptions, R.id.headerCancel, R.id.headerNext }) {
            View button = activity.findViewById(id);
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }

    /** The view shown instead of the list while there is nothing to list (e.g. no groups yet). */
    public void setOverviewContainer(int containerId) {
        overviewContainer = activity.findViewById(containerId);
    }

    public void showSearchResults() {
        if (overviewContainer != null) {
            overviewContainer.setVisibility(View.GONE);
        }
    }

    public void prepareDefaultList() {
        showSearchResults();
    }

    public void clearSearchResults() {
        hideProgress();
    }

    /** The screen is about to finish: no further binding, no keyboard, no progress. */
    public void prepareFinish() {
        closing = true;
        getKeyboardHelper().hideKeyboard(0);
        hideProgress();
    }

    public void showContentUnavailable() {
        Toast.makeText(activity, R.string.content_unavailable, Toast.LENGTH_LONG).show();
    }

    public void showLoadError() {
        Toast.makeText(activity, R.string.load_error, Toast.LENGTH_LONG).show();
    }

    public void showLoginRequired() {
        Toast.makeText(activity, R.string.login_required, Toast.LENGTH_LONG).show();
    }

    /** The group's photo in the container's groupIcon view; the group icon when it has none. */
    public void showGroupIcon(android.view.ViewGroup container, GroupDesc group, boolean large) {
        ImageView icon = container == null ? null : (ImageView) container.findViewById(R.id.groupIcon);
        if (icon != null && group != null) {
            int defaultIcon = group.isPrivate() ? R.drawable.icon_desc_groups_priv : R.drawable.icon_desc_groups;
            if (StringUtil.isNotBlank(group.getProfilePhotoUrl())) {
                com.welsazo.android.api.ImageLoader.getInstance(activity).load(group.getProfilePhotoUrl(), activity, icon, defaultIcon);
            } else {
                icon.setImageResource(defaultIcon);
            }
        }
    }

    /** Shows the header's camera button on a group the user may upload to. */
    public void showUploadButton(GroupDesc group) {
        uploadGroup = group;
        showCameraButton();
    }

    public void startCreateGroup() {
        launch(CreateEditGroupInfo.class);
    }

    /** purpose "edit_cover_image" / "edit_profile_image" opens that picker at once. */
    public void editGroup(GroupDesc group, String purpose) {
        Intent intent = new Intent(activity, CreateEditGroupInfo.class);
        intent.putExtra("IS_EDIT_GROUP_MODE", true);
        intent.putExtra("currGroup", group);
        intent.putExtra("purpose", purpose);
        launch(intent);
    }

    /** Opens InviteToGroup for the group, with any further extras. */
    public void addMembers(GroupDesc group, Bundle extras) {
        Intent intent = new Intent(activity, InviteToGroup.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(activity.getPackageName() + GroupMembers.groupExtraKey, group);
        launch(intent);
    }

    public void openInvite(GroupDesc group, Bundle extras) {
        addMembers(group, extras);
    }

    /** inviteMode true opens the invite list in "invite members" mode (Next goes to the group). */
    public void inviteMembers(GroupDesc group, boolean inviteMode, Bundle extras) {
        Bundle args = extras != null ? extras : new Bundle();
        if (inviteMode) {
            args.putString(activity.getPackageName() + InviteToGroup.nextActivityKey, InviteToGroup.inviteMembersMode);
        }
        addMembers(group, args);
    }

    public void showGroup(GroupDesc group) {
        showGroup(group, false, null);
    }

    /** Opens the group's profile; clearTop closes screens opened above it. then runs afterwards. */
    public void showGroup(GroupDesc group, boolean clearTop, Runnable then) {
        if (group != null) {
            Intent intent = new Intent(activity, GroupProfile.class);
            intent.putExtra(activity.getPackageName() + "group", group);
            if (clearTop) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            launch(intent);
        }
        if (then != null) {
            then.run();
        }
    }

    public void backToGroup(GroupDesc group) {
        showGroup(group, true, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    /**
     * Tells open screens the group changed, then opens the next screen: InviteToGroup when args
     * name one (nextActivity), the group's profile otherwise.
     */
    public void notifyGroupChanged(GroupDesc group, Bundle args) {
        if (group == null) {
            return;
        }
        Bundle changed = new Bundle();
        changed.putParcelable(activity.getPackageName() + "group", group);
        broadcastAction("com.welsazo.android.streamzoo.user.group.info.changed", changed);
        if (args != null && args.getString(activity.getPackageName() + InviteToGroup.nextActivityKey) != null) {
            addMembers(group, args);
        } else {
            showGroup(group);
        }
    }

    /** The user has one group more; the cached group list is dropped. */
    public void onGroupCreated() {
        UserDesc user = AppState.getCurrentUser();
        if (user != null) {
            user.setNumGroups(user.getNumGroups() + 1);
        }
        PreferencesCache.removeUserPreference(GroupApi.getGroupsCacheKey());
    }

    /** After a group was deleted: one group less, and back to the group list. */
    public void refreshAfterDelete() {
        UserDesc user = AppState.getCurrentUser();
        if (user != null && user.getNumGroups() > 0) {
            user.setNumGroups(user.getNumGroups() - 1);
        }
        PreferencesCache.removeUserPreference(GroupApi.getGroupsCacheKey());
        Intent intent = new Intent(activity, Groups.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch(intent);
    }

    /** Accepts a group invitation; the group list is read again next time. */
    public void acceptGroupInvite(String inviteId, ActionTarget target) {
        PreferencesCache.removeUserPreference(GroupApi.getGroupsCacheKey());
        GroupApi.acceptGroupInvite(inviteId, target);
    }

    /** Comment on an item addressed to a user ("purposePostCommentToUserInItem"). */
    public void postComment(UserDesc user, ItemDesc item, String purpose, java.util.List<String> userNames) {
        Intent intent = new Intent(activity, SendMessage.class);
        intent.putExtra(activity.getPackageName() + "purpose", purpose);
        intent.putExtra(activity.getPackageName() + "currItem", item);
        intent.putExtra(activity.getPackageName() + "user", user);
        launch(intent);
    }

    /** A message to the group's members; replyTo is the member answered (may be null). */
    public void messageGroup(GroupDesc group, java.util.List<String> userNames, UserDesc replyTo) {
        if (group != null) {
            Intent intent = new Intent(activity, SendMessage.class);
            intent.putExtra(activity.getPackageName() + "purpose", "purposeMessageGroup");
            intent.putExtra(activity.getPackageName() + "group", group);
            if (replyTo != null) {
                intent.putExtra(activity.getPackageName() + "user", replyTo);
            }
            launch(intent);
        }
    }

    /** A login went through: the screen that asked for it closes with RESULT_OK, as SZLogin does. */
    public void finishLogin() {
        hideProgress();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /** A sign-in with another site was refused: no half-made session (its stored token) is kept. */
    public void onLoginFailed() {
        AppState.clearSession();
    }

    /** Opens the comment composer for the item, with purpose (e.g. a reply) and the user addressed. */
    public void showPostComment(UserDesc user, ItemDesc item, String purpose, ArrayList<String> names) {
        Intent intent = new Intent(activity, SendMessage.class);
        intent.putExtra(activity.getPackageName() + "currItem", item);
        intent.putExtra(activity.getPackageName() + "user", user);
        intent.putExtra(activity.getPackageName() + "purpose", purpose);
        activity.startActivity(intent);
    }

    /** Whether an app on the device takes a shared image, which a pin is handed to. */
    public static boolean canPin(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
        return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    // ---- button dialogs ----

    public ButtonDialogs getDialogs() {
        return new ButtonDialogs();
    }

    public final class ButtonDialogs {

        public void showButtonDialog(java.util.List<Dialogs.DialogButton> buttons, String title, Runnable onCancel) {
            showButtonDialog(buttons, title, onCancel, true);
        }

        public void showButtonDialog(java.util.List<Dialogs.DialogButton> buttons, String title, Runnable onCancel, boolean cancelable) {
            if (!isClosing()) {
                Dialogs.createButtonDialog(activity, buttons, title, onCancel, cancelable).show();
            }
        }
    }
}
