/*
 * Drives a Facebook SDK session for a caller that starts this activity with a purpose string in
 * its extras: login, link, publish, invite friends or invite to a group. onCreate reads the extras
 * and opens a read session that asks for email. Session state changes reach statusCallback, which
 * branches on purpose. Login, link and publish pass the token to GroupApi and end through
 * finishWithStatus, while the two invite purposes show a requests dialog and send the chosen
 * recipients. The publish path may ask once for publish permission, and that request re-enters the
 * same callback.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.widget.WebDialog;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.core.AppSettings;
import com.welsazo.android.api.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookHelperActivity extends VLSBaseActivity {
    /**
     * Compared with the session's granted permissions by hasPublishPermissions and sent by
     * requestPublishPermissions.
     */
    private static final List<String> publishPermissions = Arrays.asList("publish_actions");
    /**
     * The only permission requested when the session is opened; hasPublishPermissions and
     * hasEmailPermission each check one of these lists.
     */
    private static final List<String> emailPermissions = Arrays.asList("email");

    /**
     * Copied from the extras and echoed in the result Intent so the caller can match the reply;
     * stays 0 when the extras are absent.
     */
    private int actionCode = 0;
    /**
     * Limits the publish path to one permission request per activity instance; without it, each
     * opened-state callback lacking publish_actions would request again.
     */
    private boolean publishRetried = false;
    /**
     * Selects the branch in statusCallback, onCreate and finishWithSuccess; if it stays null,
     * onCreate finishes without a result.
     */
    private String purpose;

    /**
     * Used only by the invite branches; a blank invitationKey also turns the invitation type to
     * null.
     */
    String invitationURL;
    String invitationKey;
    String groupName;
    String excludeExtIds;

    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState state, Exception exception) {
            // Exceptions are checked before state, so backing out of the login or permission
            // screen cancels with no message.
            if ((exception instanceof FacebookOperationCanceledException) || (exception instanceof FacebookAuthorizationException)) {
                finishCancelled();
            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                String errMsg = getString(R.string.facebook_link_failed);
                Dialogs.showMessage(context, errMsg);

                finishCancelled();
            } else if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {

                final String fbToken = session.getAccessToken();
                // Stored before branching, so the token is kept even when the later server call
                // fails.
                AppState.setFacebookAccessToken(fbToken);

                if ("purposeLogin".equals(purpose)) {
                    PreferencesCache.initCache();
                    // On failure the delegate is told before finishing; the empty error makes
                    // finishWithError cancel without a dialog.
                    boolean success = GroupApi.verifyLogin("FB");
                    if (!success) {
                        getDelegate().onLoginFailed();
                    }
                    finishWithStatus(success, "");

                } else if ("purposeLink".equals(purpose)) {
                    boolean success = false;
                    // Any status other than "ok" fails; a status such as "expired" is appended,
                    // giving the link-failed text plus ": expired".
                    String status = GroupApi.linkFacebook(fbToken, null, false);
                    String errMsg = "";
                    if (!"ok".equals(status)) {
                        errMsg = getString(R.string.facebook_link_failed);
                        if (StringUtil.isNotBlank(status)) {
                            errMsg += ": " + status;
                        }
                    } else {
                        success = true;
                    }
                    finishWithStatus(success, errMsg);

                } else if ("purposePublish".equals(purpose)) {

                    boolean success = false;
                    String status = GroupApi.linkFacebook(fbToken, null, false);
                    String errMsg = "";
                    if ("ok".equals(status)) {
                        // Linking worked, but success also needs publish_actions already granted.
                        success = hasPublishPermissions();
                        // Ask once for publish permissions if the session does not have them yet
                        if (!success && !publishRetried && !session.isRequestPending()) {
                            // Set before scheduling, so the callback fired by the permission
                            // request cannot retry again; returning keeps the activity open until
                            // that callback arrives.
                            publishRetried = true;
                            runAfterDelay(10);
                            return;
                        }
                    } else {
                        errMsg = getString(R.string.facebook_link_failed);
                        if (StringUtil.isNotBlank(status)) {
                            errMsg += ": " + status;
                        }
                    }
                    // Reached on link failure, when permission is held, or once the retry is used,
                    // so a later callback still lacking permission cancels with an empty error.
                    finishWithStatus(success, errMsg);

                } else if ("purposeIniviteFriends".equals(purpose) || "inviteToGroup".equals(purpose)) {
                    // The link result is not checked; the dialog is shown either way.
                    GroupApi.linkFacebook(fbToken, null, true);
                    Bundle params = new Bundle();
                    WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // A closed dialog or an error cancels and sends nothing.
                            if (error != null || values == null) {
                                finishCancelled();
                                return;
                            }

                            String fiids[] = values.getStringArray("to");
                            // Recipients may also come back as separate "to[n]" entries
                            if (fiids == null || fiids.length == 0) {
                                ArrayList<String> friends = new ArrayList<String>();
                                // Caps the scan of indexed keys; it stops at the first missing
                                // index, so to[0], to[1] and no to[2] give two recipients even if
                                // to[3] exists.
                                int maxInvites = 1000;
                                for (int i = 0; i < maxInvites; ++i) {
                                    String id = values.getString("to[" + i + "]");
                                    if (id == null) {
                                        break;
                                    }
                                    friends.add(id);
                                }
                                if (friends != null && friends.size() > 0) {
                                    fiids = friends.toArray(new String[0]);
                                }
                            }

                            // fiids can still be null here when neither key form is present.
                            String invitationType = StringUtil.isBlank(invitationKey) ? null : "group";
                            GroupApi.sendInvitations("FB", values.getString("request"), fiids, invitationType, invitationKey, null);

                            finishWithActionResult();
                        }
                    };

                    String message;
                    // Group wording needs both URL and name; if either is blank, an inviteToGroup
                    // request falls back to the general text with the user name prefixed by "@".
                    if ("inviteToGroup".equals(purpose) && StringUtil.isNotBlank(invitationURL) && StringUtil.isNotBlank(groupName)) {
                        message = getString(R.string.invite_friends_group_body, groupName, AppState.getInstance().getUserName(), invitationURL);
                    } else {
                        message = getString(R.string.invite_friends_body, "@" + AppState.getInstance().getUserName(), GroupApi.getInviteLink());
                    }

                    params.putString("message", message);
                    if (StringUtil.isNotBlank(excludeExtIds)) {
                        params.putString("exclude_ids", excludeExtIds);
                    }

                    if (StringUtil.isNotBlank(null)) {
                        params.putString("data", null);
                    }
                    // Uses the session that buildSession made active; the listener above decides
                    // how the activity ends.
                    new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), params).setOnCompleteListener(listener).build().show();

                }

            }
        }
    };

    private void runAfterDelay(final long milis) {
        // A positive delay sleeps on a new thread, then posts the request to the UI thread; an
        // interrupt only shortens the wait. Zero or less requests at once. The only caller passes
        // 10 ms.
        if (milis > 0) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(milis);
                            } catch (Exception ignored) {
                            }

                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            requestPublishPermissions();
                                        }
                                    }
                            );
                        }
                    }
            ).start();
        } else {
            requestPublishPermissions();
        }
    }

    private void requestPublishPermissions() {
        Session session = getActiveSession();
        // With no active session there is nothing to add permissions to, so the flow cancels.
        if (session == null) {
            finishCancelled();
            return;
        }

        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, publishPermissions);
        // Reusing statusCallback sends the outcome back into the purposePublish branch with
        // publishRetried already true.
        newPermissionsRequest.setCallback(statusCallback);
        session.requestNewPublishPermissions(newPermissionsRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fblogin);

        // Keys are the package name plus a suffix, the same form finishWithSuccess writes back;
        // null args leave purpose null.
        final Bundle args = ensureExtras(savedInstanceState);
        if(args != null) {
            String appPrefix = getPackageName();
            actionCode = args.getInt(appPrefix + "actionCode");
            purpose = args.getString(appPrefix + "purpose");
            invitationURL = args.getString(getPackageName() + "invitationURL");
            invitationKey = args.getString(getPackageName() + "invitationKey");
            groupName = args.getString(getPackageName() + "name");
            excludeExtIds = args.getString(getPackageName() + "excludeExtIds");
        }

        // Detaches statusCallback from any session already active before a new one is opened here.
        unregisterCallback();


        try {
            if ("purposeLogin".equals(purpose) || "purposeLink".equals(purpose)
                    || "purposeIniviteFriends".equals(purpose) || "inviteToGroup".equals(purpose)) {

                openLoginSession();
            } else if ("purposePublish".equals(purpose)) {
                openLoginSession();
            } else {
                finishWithoutResult();
            }
        } catch (Exception e) {
            finishCancelled();
        }
    }

    private Session openLoginSession() {
        return openSession(true);
    }

    private Session openSession(boolean force) {
        Session.OpenRequest openRequest = new Session.OpenRequest(context);
        openRequest.setPermissions(emailPermissions);
        openRequest.setCallback(statusCallback);
        return buildSession(context, force, openRequest);
    }
    public static Session createSession(Context context) {
        return buildSession(context, false, null);
    }

    public static Session buildSession(Context context, boolean force, Session.OpenRequest openRequest) {
        String appId =  AppSettings.getFacebookAppId();
        Session session = new Session.Builder(context).setApplicationId(appId).build();

        // With force false, a session is opened only when the SDK loaded a cached token; force
        // true opens it even without one. The session is made active before openForRead, so
        // callbacks and later getActiveSession calls see it.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || force) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login and permission screens return here; the result must be forwarded so the session
        // can complete the pending request and fire statusCallback.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        } else {
            finishCancelled();
        }
    }

    /**
     * Called on create and destroy so a finished activity leaves no callback on the shared active
     * session.
     */
    private void unregisterCallback() {
        Session session = getActiveSession();
        if (session != null) {
            session.removeCallback(statusCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterCallback();
    }

    private void finishCancelled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * A message is shown through the delegate, and the activity cancels only when its runnable
     * runs; a blank message cancels at once.
     */
    private void finishWithError(String errMsg) {
        if (StringUtil.isNotBlank(errMsg)) {
            getDelegate().showError(errMsg, new Runnable() {
                @Override
                public void run() {
                    finishCancelled();
                }
            });
        } else {
            finishCancelled();
        }
    }


    private void finishWithSuccess() {
        Intent data = new Intent();
        data.putExtra(getPackageName() + "actionCode", actionCode);
        data.putExtra(getPackageName() + "purpose", purpose);

        // Invite purposes never reach here; they end through finishWithActionResult without these
        // account updates.
        if ("purposeLink".equals(purpose) || "purposePublish".equals(purpose)) {
            GroupApi.refreshAccounts();
        }

        if ("purposeLogin".equals(purpose) || "purposeLink".equals(purpose) || "purposePublish".equals(purpose)) {
            AppState.getInstance().setServiceLinked("FB", true);
        }

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Returns actionCode and purpose with RESULT_OK but skips the account refresh and linked flag.
     */
    private void finishWithActionResult() {
        Intent data = new Intent();
        data.putExtra(getPackageName() + "actionCode", actionCode);
        data.putExtra(getPackageName() + "purpose", purpose);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Same result as finishCancelled; used when onCreate sees an unknown or null purpose.
     */
    private void finishWithoutResult() {
        setResult(RESULT_CANCELED);
        finish();
    }


    private void finishWithStatus(boolean success, String error) {
        if (success) {
            finishWithSuccess();
        } else {
            finishWithError(error);
        }
    }

    public static Session getActiveSession() {
        return Session.getActiveSession();
    }

    /**
     * Returns null both with no active session and when it reports no permissions, so callers test
     * for null first.
     */
    public static List<String> getPermissions() {
        Session session = getActiveSession();
        if (session != null) {
            List<String> permissions = session.getPermissions();
            if (permissions != null) {
                return permissions;
            }
        }
        return null;
    }

    public static boolean hasPublishPermissions() {
        List<String> permissions = getPermissions();
        return permissions != null && Utility.isSubset(publishPermissions, permissions);
    }

    public static boolean hasEmailPermission() {
        List<String> permissions = getPermissions();
        return permissions != null && Utility.isSubset(emailPermissions, permissions);
    }

    /**
     * The new session opens only if a cached token exists, and then that token is cleared;
     * otherwise createSession returns null and nothing happens.
     */
    public static void logout(Activity activity){
        Session session = createSession(activity);
        if(session != null) {
            session.closeAndClearTokenInformation();
        }
    }
}
