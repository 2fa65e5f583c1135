/*
 * Wraps one user's JSON object, with most getters reading keys directly, so absent keys give "", 0
 * or false. Setters other than setNextShoutoutTime put values back into the same JSON. That JSON
 * is also what writeToParcel sends to UserDescCreator and what getJson exposes, so changes persist
 * across parcelling and are visible to holders of that object. The next shoutout time and the id
 * are cached in fields instead. Group relation is encoded as the first character of
 * "groupRelStatus" and tested against the REL_ constants.
 */
package com.welsazo.android.streamzoo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.welsazo.android.common.util.DateUtil;

public class UserDesc implements Parcelable {
    public static final Parcelable.Creator<UserDesc> CREATOR = new UserDescCreator();

    private JSONObject json;

    // cache
    private Date nextShoutoutTime = null;
    private String cachedId = null;

    private UserDesc(JSONObject json) {
        this.json = json;
    }

    /**
     * Parsed once and cached; setNextShoutoutTime can replace the cached value.
     */
    public final Date getNextShoutoutTime() {
        if (nextShoutoutTime == null) {
            nextShoutoutTime = DateUtil.parseDate(json.optString("nextShoutoutTime"));
        }
        return nextShoutoutTime;
    }

    /**
     * Replaces only the cached Date; the JSON keeps its old "nextShoutoutTime", so a parcelled
     * copy or a fresh wrapper reads the old value again.
     */
    public final void setNextShoutoutTime(String next_shout_out_time) {
        nextShoutoutTime = DateUtil.parseDate(next_shout_out_time);
    }

    /**
     * Hash of the JSON text, cached at the first call; setters called afterwards do not change it.
     */
    public final String getId() {
        if (this.cachedId != null) {
            return cachedId;
        } else {
            cachedId = String.valueOf(json.toString().hashCode());
            return cachedId;
        }
    }

    public final String getFacebookUsername() {
        return json.optString("facebookUsername");
    }

    public final String getTwitterUsername() {
        return json.optString("twitterUsername");
    }

    public final String getTumblrUsername() {
        return json.optString("tumblrUsername");
    }

    public final boolean isMessageable() {
        return json.optBoolean("canMessage");
    }

    public final boolean canFollow() {
        return json.optBoolean("canFollow");
    }

    public final boolean isFollowed() {
        return json.optBoolean("isFollowed");
    }

    /**
     * Writes into the shared JSON, so getJson holders and parcelled copies see the change; any
     * exception from put is swallowed.
     */
    public final void setFollowed(boolean isFollowed) {
        try {
            json.put("isFollowed", isFollowed);
        } catch (Exception e) {}
    }

    public final boolean isBlocked() {
        return json.optBoolean("isBlocked");
    }

    public final void setBlocked(boolean isBlocked) {
        try {
            json.put("isBlocked", isBlocked);
        } catch (Exception e) {}
    }

    public final boolean isLinkedToTwitter() {
        return json.optBoolean("isLinkedToTwitter");
    }

    public final boolean isLinkedToTumblr() { return json.optBoolean("isLinkedToTumblr"); }

    public final void setLinkedToTwitter(boolean isLinkedToTwitter) {
        try {
            json.put("isLinkedToTwitter", isLinkedToTwitter);
        } catch (JSONException e) {

        }
    }

    public final void setLinkedToTumblr(boolean isLinkedToTumblr) {
        try {
            json.put("isLinkedToTumblr", isLinkedToTumblr);
        } catch (JSONException e) {

        }
    }

    public final boolean isLinkedToFacebook() {
        return json.optBoolean("isLinkedToFacebook");
    }

    public final void setLinkedToFacebook(boolean isLinkedToFacebook) {
        try {
            json.put("isLinkedToFacebook", isLinkedToFacebook);
        } catch (JSONException e) {

        }
    }

    public final int getNumUnseenFeeds() {
        return json.optInt("numUnseenFeeds");
    }

    /**
     * Resets the count to 0 in the JSON; the other clearUnseen methods do the same for their own
     * keys.
     */
    public final void clearUnseenFeeds() {
        try {
            json.put("numUnseenFeeds", 0);
        } catch (JSONException e) {
        }
    }

    public final int getNumUnseenNotifications() {
        return json.optInt("numUnseenNotifications");
    }

    /**
     * Unlike the clear methods, stores any value given, including negative ones.
     */
    public final void setNumUnseenNotifications(int unseen) {
        try {
            json.put("numUnseenNotifications", unseen);
        } catch (JSONException e) {
        }
    }

    public final int getNumUnseenPulses() {
        return json.optInt("numUnseenPulses");
    }

    public final void clearUnseenPulses() {
        try {
            json.put("numUnseenPulses", 0);
        } catch (JSONException e) {
        }
    }

    public final int getNumUnseenMessages() {
        return json.optInt("numUnseenMessages");
    }

    public final void clearUnseenMessages() {
        try {
            json.put("numUnseenMessages", 0);
        } catch (JSONException e) {
        }
    }

    public final int getNumUnseenNotices() {
        return json.optInt("numUnseenNotices");
    }

    public final void clearUnseenNotices() {
        try {
            json.put("numUnseenNotices", 0);
        } catch (JSONException e) {
        }
    }

    /**
     * Empty string when absent, so callers can compare without a null check.
     */
    public final String getUserId() {
        return json.optString("userId", "");
    }

    public final int getNumPhotos() {
        return json.optInt("numPhotos");
    }

    public final int getNumVideos() {
        return json.optInt("numVideos");
    }

    public final int getNumBadges() {
        return json.optInt("numBadges");
    }

    public final int getNumFollowers() {
        return json.optInt("numFollowers");
    }

    public final int getNumUserFollows() {
        return json.optInt("numUserFollows");
    }

    public final int getNumUserStreams() {
        return json.optInt("numUserStreams");
    }

    public final int getNumStreamFollows() {
        return json.optInt("numStreamFollows");
    }

    public final int getPoints() {
        return json.optInt("points");
    }

    public final String getUserPhotoUrl() {
        return json.optString("userPhotoUrl");
    }

    public final String getEmail() {
        return json.optString("email");
    }

    public final String getUsername() {
        return json.optString("username");
    }

    public final String getAboutMe() {
        return json.optString("aboutMe");
    }

    public final String getFullname() {
        return json.optString("fullname");
    }

    public final String getFirstName() {
        return json.optString("firstName");
    }

    public static UserDesc fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new UserDesc(json);
    }

    public final String getAvatarUrl() {
        return getUserPhotoUrl();
    }

    public final int getLoginCount() {
        return json.optInt("loginCount");
    }

    /** Per-site share settings, {"FB": {"uploads": true, ...}, ...}; a site or name absent is null. */
    public final JSONObject getShareSettings() {
        // When the key is missing, a new empty object is returned but not stored, so changes to it
        // are lost unless setShareSetting puts it back.
        JSONObject settings = json.optJSONObject("shareSettings");
        return settings != null ? settings : new JSONObject();
    }

    /**
     * Returns a boxed Boolean so that "not set" is null: with {"FB": {"uploads": true}}, ("FB",
     * "uploads") gives true and ("TW", "uploads") gives null.
     */
    public final Boolean getShareSetting(String site, String name) {
        JSONObject siteSettings = getShareSettings().optJSONObject(site);
        return siteSettings != null && siteSettings.has(name) ? siteSettings.optBoolean(name) : null;
    }

    /**
     * Creates the site object when missing and stores the settings object back under
     * "shareSettings", so a first call on a user with none, e.g. ("FB", "uploads", false), yields
     * {"FB": {"uploads": false}}.
     */
    public final void setShareSetting(String site, String name, boolean value) {
        try {
            JSONObject settings = getShareSettings();
            JSONObject siteSettings = settings.optJSONObject(site);
            if (siteSettings == null) {
                siteSettings = new JSONObject();
                settings.put(site, siteSettings);
            }
            siteSettings.put(name, value);
            json.put("shareSettings", settings);
        } catch (JSONException e) {
        }
    }

    // ---- group relation (first letter of groupRelStatus) ----
    public static final Character REL_OWNER = 'O';
    public static final Character REL_MODERATOR = 'A';
    public static final Character REL_MEMBER = 'M';
    public static final Character REL_INVITE_SENT = 'S';
    /**
     * Alias of REL_MEMBER, so both test the same 'M' code.
     */
    public static final Character REL_STATUS_MEMBER = REL_MEMBER;
    public static final Character REL_STATUS_INVITED = 'K';
    public static final Character REL_STATUS_REQUESTED = 'R';
    public static final Character REL_STATUS_BLOCKED = 'B';

    /**
     * Empty string when absent, which hasGroupRelStatus and isInvitable rely on.
     */
    public final String getGroupRelStatus() {
        return json.optString("groupRelStatus", "");
    }

    /**
     * Stores the string as given; only its first character matters to the is... tests.
     */
    public final void setGroupRelStatus(String status) {
        try {
            json.put("groupRelStatus", status);
        } catch (JSONException e) {
        }
    }

    /**
     * Compares only the first character, so a status "O" or any string starting with 'O' makes
     * isOwner true; an empty status matches no code.
     */
    private boolean hasGroupRelStatus(Character code) {
        String status = getGroupRelStatus();
        return status.length() > 0 && code.charValue() == status.charAt(0);
    }

    public final boolean isOwner() {
        return hasGroupRelStatus(REL_OWNER);
    }

    public final boolean isModerator() {
        return hasGroupRelStatus(REL_MODERATOR);
    }

    /** Invited to the group by someone else and not yet answered. */
    public final boolean isInvited() {
        return hasGroupRelStatus(REL_STATUS_INVITED);
    }

    public final boolean isInviteSent() {
        return hasGroupRelStatus(REL_INVITE_SENT);
    }

    /** No relation to the group yet, so an invite can be sent. */
    public final boolean isInvitable() {
        // True only for an empty or absent status; any code, even 'B', makes it false.
        return getGroupRelStatus().length() == 0;
    }

    public final boolean canKick() {
        return json.optBoolean("canKick");
    }

    /**
     * Stores the flag in the JSON; setCanPromote and setCanDemote work the same way.
     */
    public final void setCanKick(boolean value) {
        try {
            json.put("canKick", value);
        } catch (JSONException e) {
        }
    }

    public final boolean canPromote() {
        return json.optBoolean("canPromote");
    }

    public final void setCanPromote(boolean value) {
        try {
            json.put("canPromote", value);
        } catch (JSONException e) {
        }
    }

    public final boolean canDemote() {
        return json.optBoolean("canDemote");
    }

    public final void setCanDemote(boolean value) {
        try {
            json.put("canDemote", value);
        } catch (JSONException e) {
        }
    }

    /** Short member line shown under the name in member lists. */
    public final String getInfoText() {
        return json.optString("infoText");
    }

    public final int getNumGroups() {
        return json.optInt("numGroups");
    }

    public final void setNumGroups(int count) {
        try {
            json.put("numGroups", count);
        } catch (JSONException e) {
        }
    }

    /**
     * Returns the wrapped JSON object itself, so edits through it change this user, its parcelled
     * form and, if made before getId first runs, its id.
     */
    public final JSONObject getJson() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // One string carrying every setter change except the shoutout time override.
        if (json != null) {
            parcel.writeString(json.toString());
        }
    }
}
