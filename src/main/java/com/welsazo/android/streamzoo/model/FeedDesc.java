/*
 * Models one activity-feed entry: a JSON object whose "feedItemType" code decides which nested
 * objects (user, item, comment, badge, group) matter. The type code is read once and cached, and
 * the is... predicates compare it with fixed codes. isDisplayable accepts ten codes, and isValid
 * widens that by five more. Nested descriptors are built lazily from sub-objects and cached. The
 * message count is the only value written back into the JSON.
 */
package com.welsazo.android.streamzoo.model;

import java.util.Date;

import org.json.JSONObject;

import com.welsazo.android.common.util.DateUtil;

public final class FeedDesc {
    private JSONObject json;

    private UserDesc user = null;
    private CommentDesc comment = null;
    private ItemDesc item = null;
    private String feedItemType = null;
    private Date feedTime = null;
    private BadgeDesc badge = null;
    private String cachedId = null;

    private FeedDesc(JSONObject json) {
        this.json = json;
    }

    /**
     * Hash of the JSON text, fixed at the first call; a setMessageCount before that first call
     * changes the value, one after it does not.
     */
    public final String getId() {
        if (this.cachedId != null) {
            return this.cachedId;
        } else {
            cachedId = String.valueOf(json.toString().hashCode());
            return cachedId;
        }
    }

    /**
     * When the entry has no "badge" object, fromJson returns null, so the lookup repeats on each
     * call.
     */
    public final BadgeDesc getBadge() {
        if (badge == null)
            badge = BadgeDesc.fromJson(json.optJSONObject("badge"));
        return badge;
    }

    public final String getFeedId() {
        return json.optString("feedId");
    }

    public final Date getFeedTime() {
        if (feedTime == null) {
            feedTime = DateUtil.parseDate(json.optString("feedTime"));
        }
        return feedTime;
    }

    /**
     * Each comparison re-reads the cached code; an entry with no type reads as "" and matches
     * none.
     */
    public final boolean isDisplayable() {
        return "icre".equals(getFeedItemType()) || "ufol".equals(getFeedItemType()) || "umsg".equals(getFeedItemType()) ||
                "ucmt".equals(getFeedItemType()) || "icmt".equals(getFeedItemType()) || "irat".equals(getFeedItemType()) ||
                "ipop".equals(getFeedItemType()) || "ubdg".equals(getFeedItemType()) || "isho".equals(getFeedItemType()) ||
                "msho".equals(getFeedItemType());
    }

    public final boolean isItemCreated() {
        return "icre".equals(getFeedItemType());
    }

    public final boolean isUserFollowed() {
        return "ufol".equals(getFeedItemType());
    }

    public final boolean isUserMessaged() {
        return "umsg".equals(getFeedItemType());
    }

    public final boolean isUserCommented() {
        return "ucmt".equals(getFeedItemType());
    }

    public final boolean isItemCommented() {
        return "icmt".equals(getFeedItemType());
    }

    public final boolean isItemRated() {
        return "irat".equals(getFeedItemType());
    }

    public final boolean isBadgeEarned() {
        return "ubdg".equals(getFeedItemType());
    }

    public final boolean isItemPopular() {
        return "ipop".equals(getFeedItemType());
    }

    /**
     * Covers both shoutout codes, "isho" and "msho", which isDisplayable also accepts.
     */
    public final boolean isShoutout() {
        return "isho".equals(getFeedItemType()) || "msho".equals(getFeedItemType());
    }

    /**
     * optString returns "" for a missing key, so the cache is filled even then and the JSON is
     * read at most once.
     */
    private String getFeedItemType() {
        if (this.feedItemType == null) {
            feedItemType = json.optString("feedItemType");
        }
        return feedItemType;
    }

    public final ItemDesc getItem() {
        if (item == null) {
            JSONObject itemJson = json.optJSONObject("item");
            if (itemJson != null) {
                item = ItemDesc.fromJson(itemJson);
            }
        }
        return item;
    }

    public final UserDesc getUser() {
        if (user == null) {
            JSONObject userJson = json.optJSONObject("user");
            if (userJson != null)
                user = UserDesc.fromJson(userJson);
        }
        return user;
    }

    public final CommentDesc getComment() {
        if (comment == null) {
            JSONObject commentJson = json.optJSONObject("comment");
            if (commentJson != null)
                comment = CommentDesc.fromJson(commentJson);
        }
        return comment;
    }

    // ---- types shown only by the notification fragment ----

    /**
     * Displayable entries plus the types only NotificationListFragment shows: follow requests,
     * friends who joined, group messages and invites, and shoutouts the user gave.
     */
    public final boolean isValid() {
        return isDisplayable() || isFollowRequest() || isFriendJoined() || isGroupMessage()
                || isGroupInvite() || isShoutoutGiven();
    }

    public final boolean isFollowRequest() {
        return "ufrq".equals(getFeedItemType());
    }

    public final boolean isFriendJoined() {
        return "ujoi".equals(getFeedItemType());
    }

    public final boolean isGroupMessage() {
        return "gmsg".equals(getFeedItemType());
    }

    public final boolean isGroupInvite() {
        return "ginv".equals(getFeedItemType());
    }

    public final boolean isShoutoutGiven() {
        return "ysho".equals(getFeedItemType());
    }

    private GroupDesc group = null;

    /**
     * Caches whatever GroupDesc.fromJson returns for the "group" sub-object, which may be absent.
     */
    public final GroupDesc getGroup() {
        if (group == null) {
            group = GroupDesc.fromJson(json.optJSONObject("group"));
        }
        return group;
    }

    /** Network a joined friend came from ("FB", "TW"...). */
    public final String getNetwork() {
        return json.optString("network");
    }

    /**
     * 0 when the key is absent or not numeric.
     */
    public final int getMessageCount() {
        return json.optInt("messageCount");
    }

    /**
     * Writes into the wrapped JSON, so the new count shows in later reads and in anything that
     * serialises this object; a failed put is ignored.
     */
    public final void setMessageCount(int count) {
        try {
            json.put("messageCount", count);
        } catch (Exception e) {
        }
    }

    public final String getMessageId() {
        return json.optString("messageId");
    }

    /** Null when the entry carries no invitation. */
    public final String getInviteId() {
        return json.optString("inviteId", null);
    }

    /**
     * The only way to create one; null input gives null.
     */
    public static FeedDesc fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new FeedDesc(json);
    }
}
