package com.welsazo.android.streamzoo;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Server calls that take their answer as an ActionTarget (an ApiRequest around an ApiCallback)
 * and send it through the ServerApi endpoint that does the same job; only
 * the group calls and a few item/message calls with no ServerApi method have their own URL keys.
 * A boolean "cache" argument reads the cached first page, like ServerApi's cacheFirstPageOnly.
 * Answers reach the target's callback on the UI thread.
 */
public final class GroupApi {

    /** The target's callback, answered on the UI thread of the current activity. */
    private static ApiCallback cb(ActionTarget target) {
        return target != null && target.getCallback() != null ? new UiThreadCallback(target.getCallback()) : null;
    }

    private static String url(String key, String id) {
        return String.format(ServerApi.getApiUrl(key), id);
    }

    private static void post(String url, Map<String, Object> params, ActionTarget target) {
        new ApiRequest(url, params, cb(target)).execute();
    }

    /** A list read by page id: only the first page (no id) is cached. */
    private static void postPage(String url, String nextPageId, int pageSize, ActionTarget target, boolean cache) {
        Map<String, Object> params = ServerApi.createBaseParams();
        if (StringUtil.isNotBlank(nextPageId)) {
            params.put("nextPageId", nextPageId);
        }
        if (pageSize > 0) {
            params.put("pageSize", pageSize);
        }
        boolean first = StringUtil.isBlank(nextPageId);
        new ApiRequest(url, params, cb(target), cache && first, first).execute();
    }

    // ---- values from config, no request ----

    public static String getAboutUrl() {
        return ServerApi.getAboutUrl();
    }

    public static String getInviteLink() {
        return ServerApi.getMobileAppUrl();
    }

    public static String getPinterestPartnerId() {
        return AppConfig.getString("pinterestPartnerId");
    }

    public static boolean getPinterestDebugMode() {
        return AppConfig.getBoolean("pinterestDebugMode");
    }

    /** The display name of a login site key ("FB", "TW", "TU"; anything else is this app). */
    public static int getSiteLabelRes(String site) {
        if ("FB".equals(site)) {
            return R.string.site_facebook;
        } else if ("TW".equals(site)) {
            return R.string.site_twitter;
        } else if ("TU".equals(site)) {
            return R.string.site_tumblr;
        }
        return R.string.app_name;
    }

    /** The cache key of the signed-in user's group list (replies are cached by URL). */
    public static String getGroupsCacheKey() {
        return ServerApi.getApiUrl("getMyGroupsURL");
    }

    public static void clearUserCache(String userId) {
        PreferencesCache.removeUserPreference(ServerApi.getUserUrl(userId));
    }

    /** Drops the cached group info, so the next read of the group asks the server. */
    public static void clearGroupCache(String groupKey) {
        PreferencesCache.removeUserPreference(url("getGroupInfoURL", groupKey));
    }

    /** Requests run on the pool other screens share, so nothing is cancelled here. */
    public static void onActivityDestroyed() {
    }

    /**
     * Re-reads the signed-in user, whose reply carries the linked accounts. The user is replaced
     * on the UI thread, where screens change and save it.
     */
    public static void refreshAccounts() {
        ServerApi.fetchCurrentUser(new UiThreadCallback(new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
                UserDesc user = UserDesc.fromJson(json);
                if (user != null) {
                    AppState.setCurrentUser(user);
                }
            }
        }), false);
    }

    // ---- calls ServerApi already makes ----

    public static void getPopularItems(int page, int pageSize, ActionTarget target, boolean cache) {
        ServerApi.fetchPopularItems(page, pageSize, cb(target), cache);
    }

    public static void getStreamItems(String streamId, String nearby, String sort, Double lat, Double lng,
            int page, int pageSize, ActionTarget target, boolean cache) {
        ServerApi.fetchStreamItems(streamId, nearby, sort, lat, lng, page, pageSize, cb(target), cache);
    }

    public static void getUserStreamItems(String userId, String streamId, int page, int pageSize, ActionTarget target, boolean cache) {
        ServerApi.fetchUserStreamItems(userId, streamId, page, pageSize, cb(target), cache);
    }

    /** The user-items endpoint has one order (latest first), so sort is not sent. */
    public static void getUserItems(String userId, String sort, int page, int pageSize, ActionTarget target, boolean cache) {
        ServerApi.fetchUserItems(userId, page, pageSize, cb(target), cache);
    }

    public static void fetchItemInfo(String itemId, ActionTarget target, boolean cache) {
        ServerApi.fetchItemInfo(itemId, cb(target));
    }

    public static void deleteComment(String commentId, String itemId, ActionTarget target) {
        ServerApi.deleteComment(commentId, itemId, cb(target));
    }

    /** Synchronous login with the stored token of the given site. */
    public static boolean verifyLogin(String site) {
        return ServerApi.loginUser(site);
    }

    public static void requestLogin(String username, String password, String site, ActionTarget target) {
        ServerApi.authenticateUser(username, password, site, cb(target));
    }

    /** Synchronous; "ok" on success, else the server's message. */
    public static String linkFacebook(String fbToken, ActionTarget target, boolean publish) {
        return ServerApi.linkFacebook(fbToken);
    }

    public static void sendPasswordReset(String username, String email, ActionTarget target) {
        ServerApi.forgotPassword(StringUtil.isNotBlank(username) ? username : email, cb(target));
    }

    public static void updateProfile(String username, String password, String email, ActionTarget target) {
        ServerApi.saveUser(true, username, password, null, email, null, cb(target));
    }

    /** The user's per-site share settings, as one preference on the preferences endpoint. */
    public static void saveSettings(ActionTarget target) {
        UserDesc user = AppState.getCurrentUser();
        if (user != null) {
            Map<String, Object> params = ServerApi.createBaseParams();
            params.put("pref_shareSettings", user.getShareSettings().toString());
            post(ServerApi.getApiUrl("setPreferencesURL"), params, target);
            clearUserCache(user.getUserId());
        }
    }

    // ---- calls with their own URL keys ----

    public static void sendUsernameReminder(String email, ActionTarget target) {
        Map<String, Object> params = ServerApi.createBaseParams();
        params.put("email", email);
        post(ServerApi.getSecureApiUrl("usernameReminderURL"), params, target);
    }

    public static void fetchShareInfo(String itemId, ActionTarget target) {
        post(url("getItemShareInfoURL", itemId), ServerApi.createBaseParams(), target);
    }

    public static void deleteMessage(String messageId, ActionTarget target) {
        post(url("deleteMessageURL", messageId), ServerApi.createBaseParams(), target);
    }

    public static void hideMessage(String messageId, ActionTarget target) {
        post(url("hideMessageURL", messageId), ServerApi.createBaseParams(), target);
    }

    public static void respondToFollowRequest(String userId, boolean accept, ActionTarget target, Refreshable listener) {
        Map<String, Object> params = ServerApi.createBaseParams();
        params.put("accept", accept);
        new ApiRequest(url("respondFollowRequestURL", userId), params, cb(target), listener).execute();
    }

    /** ids are the invited accounts on the site, sent comma-separated. */
    public static void sendInvitations(String site, String requestId, String[] ids, String type, String key, ActionTarget target) {
        Map<String, Object> params = ServerApi.createBaseParams();
        params.put("extSite", site);
        params.put("requestId", requestId);
        if (ids != null) {
            params.put("ids", android.text.TextUtils.join(",", ids));
        }
        if (type != null) {
            params.put("type", type);
            params.put("invitationKey", key);
        }
        post(ServerApi.getApiUrl("sendInvitationsURL"), params, target);
    }

    // ---- groups ----

    public static void getGroups(String nextPageId, int pageSize, ActionTarget target, boolean cache) {
        postPage(ServerApi.getApiUrl("getMyGroupsURL"), nextPageId, pageSize, target, cache);
    }

    public static void searchGroups(String query, int page, ActionTarget target) {
        Map<String, Object> params = ServerApi.createPagedParams(page, 0);
        params.put("keyword", query);
        post(ServerApi.getApiUrl("searchGroupsURL"), params, target);
    }

    public static void getGroupInfo(String groupKey, ActionTarget target, boolean cache) {
        new ApiRequest(url("getGroupInfoURL", groupKey), ServerApi.createBaseParams(), cb(target), cache, true).execute();
    }

    /** Synchronous; null when the group cannot be read. */
    public static GroupDesc getGroup(String groupKey, boolean cache) {
        JSONObject json = new ApiRequest(url("getGroupInfoURL", groupKey), ServerApi.createBaseParams()).executeSync();
        return json != null && json.optInt("statusCode") == 100 ? GroupDesc.fromJson(json) : null;
    }

    public static void getGroupFeed(String groupKey, String nextPageId, ActionTarget target, boolean cache) {
        postPage(url("getGroupFeedURL", groupKey), nextPageId, 0, target, cache);
    }

    public static void getGroupMembers(String groupKey, String nextPageId, ActionTarget target, boolean cache) {
        postPage(url("getGroupMembersURL", groupKey), nextPageId, 0, target, cache);
    }

    /** Users to invite: the ones the signed-in user follows, marked with their status in the group. */
    public static void loadGroupUsers(String userId, String groupKey, String sort, int page, ActionTarget target, boolean cache) {
        Map<String, Object> params = ServerApi.createPagedParams(page, 0);
        params.put("userId", userId);
        params.put("sort", sort);
        new ApiRequest(url("getGroupInviteUsersURL", groupKey), params, cb(target), cache && page == 1, page == 1).execute();
    }

    public static void searchUsers(String query, String groupKey, int page, ActionTarget target) {
        Map<String, Object> params = ServerApi.createPagedParams(page, 0);
        params.put("keyword", query);
        post(url("searchGroupInviteUsersURL", groupKey), params, target);
    }

    public static void createGroup(String name, String description, boolean isPrivate, ActionTarget target) {
        Map<String, Object> params = ServerApi.createBaseParams();
        params.put("name", name);
        params.put("description", description);
        params.put("privacy", isPrivate ? "P" : "G");
        post(ServerApi.getApiUrl("createGroupURL"), params, target);
    }

    public static void updateGroup(String groupKey, String name, String description, ActionTarget target) {
        Map<String, Object> params = ServerApi.createBaseParams();
        params.put("name", name);
        params.put("description", description);
        post(url("updateGroupURL", groupKey), params, target);
    }

    private static void uploadPhoto(String key, String groupKey, String path, String mimeType, ActionTarget target) {
        new ApiRequest(url(key, groupKey), ServerApi.createBaseParams(), cb(target), new String[] { "itemFile" },
                new File[] { new File(path) }, new String[] { mimeType }, null).execute();
    }

    public static void deleteGroup(String groupKey, ActionTarget target) {
        post(url("deleteGroupURL", groupKey), ServerApi.createBaseParams(), target);
    }

    public static void uploadCover(String groupKey, String path, String mimeType, ActionTarget target) {
        uploadPhoto("uploadGroupCoverURL", groupKey, path, mimeType, target);
    }

    public static void uploadProfile(String groupKey, String path, String mimeType, ActionTarget target) {
        uploadPhoto("uploadGroupProfileURL", groupKey, path, mimeType, target);
    }

    public static void setGroupNotifications(String groupKey, boolean enabled, ActionTarget target) {
        Map<String, Object> params = ServerApi.createBaseParams();
        params.put("notifications", enabled);
        post(url("setGroupNotificationsURL", groupKey), params, target);
    }

    public static void leaveGroup(String groupKey, ActionTarget target) {
        post(url("leaveGroupURL", groupKey), ServerApi.createBaseParams(), target);
    }

    private static void memberAction(String key, String groupKey, String userId, ActionTarget target) {
        Map<String, Object> params = ServerApi.createBaseParams();
        params.put("userId", userId);
        post(url(key, groupKey), params, target);
    }

    public static void inviteMember(String groupKey, String userId, ActionTarget target) {
        memberAction("inviteGroupMemberURL", groupKey, userId, target);
    }

    public static void promoteMember(String groupKey, String userId, ActionTarget target) {
        memberAction("promoteGroupMemberURL", groupKey, userId, target);
    }

    public static void demoteMember(String groupKey, String userId, ActionTarget target) {
        memberAction("demoteGroupMemberURL", groupKey, userId, target);
    }

    public static void kickMember(String groupKey, String userId, ActionTarget target) {
        memberAction("kickGroupMemberURL", groupKey, userId, target);
    }

    public static void acceptGroupInvite(String inviteId, ActionTarget target) {
        post(url("acceptGroupInviteURL", inviteId), ServerApi.createBaseParams(), target);
    }

    /** An invitation received on another site (e.g. a Facebook request id). */
    public static void acceptExternalGroupInvite(String site, String inviteId, ActionTarget target) {
        Map<String, Object> params = ServerApi.createBaseParams();
        params.put("extSite", site);
        params.put("requestIds", inviteId);
        post(ServerApi.getApiUrl("acceptExternalGroupInviteURL"), params, target);
    }

    public static void declineGroupInvite(String inviteId) {
        post(url("declineGroupInviteURL", inviteId), ServerApi.createBaseParams(), null);
    }

    // ---- group messages ----

    /** The group's conversation, paged like ServerApi.fetchUserMessages (fromId: newer than this one). */
    public static void getGroupMessages(String groupKey, int page, String fromId, ActionTarget target, boolean cache) {
        Map<String, Object> params = ServerApi.createPagedParams(page, 10);
        if (StringUtil.isNotBlank(fromId)) {
            params.put("from", fromId);
            params.put("dir", "f");
        }
        new ApiRequest(url("getGroupMessagesURL", groupKey), params, cb(target), cache && page == 1,
                page == 1 && StringUtil.isBlank(fromId)).execute();
    }

    public static void messageGroup(String groupKey, String message, ActionTarget target) {
        Map<String, Object> params = ServerApi.createBaseParams();
        params.put("message", message);
        post(url("messageGroupURL", groupKey), params, target);
    }
}
