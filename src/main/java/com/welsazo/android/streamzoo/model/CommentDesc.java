/*
 * Presents one comment's JSON, as found inside feed and message entries, through getters that read
 * keys lazily. Nested values (author, tagged streams, mentioned users) and the parsed time are
 * built on first request and cached in fields, so repeated calls return the same objects. A value
 * that came out null or empty is rebuilt on the next call. The class is not parcelable.
 */
package com.welsazo.android.streamzoo.model;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welsazo.android.common.util.DateUtil;

public final class CommentDesc {
    private JSONObject json;

    private Date commentTime = null;
    private UserDesc user = null;
    private String cachedId = null;
    private ArrayList<StreamDesc> tags= null;
    private ArrayList<UserDesc> userMentions = null;

    private CommentDesc(JSONObject json) {
        this.json = json;
    }

    /**
     * A local id from the hash of the whole JSON text: two comments with identical JSON share it,
     * and it is fixed at the first call.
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
     * The server-side id; empty when the key is absent, unlike getId, which always computes a
     * value.
     */
    public final String getCommentId() {
        return json.optString("commentId", "");
    }

    public final boolean isDeletable() {
        return json.optBoolean("canDelete");
    }


    public final Date getCommentTime() {
        if (commentTime == null) {
            commentTime = DateUtil.parseDate(json.optString("commentTime"));
        }
        return commentTime;
    }

    public final String getCommentText() {
        return json.optString("comment");
    }

    /** Text colour of a styled message, e.g. "#336699"; "" when plain. */
    public final String getColor() {
        return json.optString("color");
    }

    /** Text style of a styled message: "bold", "italic" or "" for plain. */
    public final String getStyle() {
        return json.optString("style");
    }

    /**
     * Null when there is no "user" object, and then it is looked up again on every call.
     */
    public final UserDesc getUser() {
        if (user == null) {
            JSONObject userJson = json.optJSONObject("user");
            if (userJson != null)
                user = UserDesc.fromJson(userJson);
        }
        return user;
    }

    public static CommentDesc fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new CommentDesc(json);
    }

    /**
     * optString hands back the array's JSON text, or "" when the key is absent, which JSONArray
     * rejects; that exception is swallowed and the result is null. An empty array also gives null,
     * and entries that are not objects are skipped, so [{...}, 3] yields a list of one.
     */
    public final ArrayList<StreamDesc> getTags() {
        if (tags == null) {
            JSONArray tagsArray;
            try {
                tagsArray = new JSONArray(json.optString("tags"));
                int numTags = tagsArray.length();
                if (numTags > 0) {
                    tags = new ArrayList<StreamDesc>();
                    for (int i = 0; i < numTags; i++) {
                        JSONObject tagJson = tagsArray.optJSONObject(i);
                        if (tagJson != null) {
                            tags.add(StreamDesc.fromJson(tagJson));
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        return tags;
    }

    /**
     * Same parsing rules as getTags, applied to the "userMentions" array.
     */
    public final ArrayList<UserDesc> getUserMentions() {
        if (userMentions == null) {
            JSONArray usersArray;
            try {
                usersArray = new JSONArray(json.optString("userMentions"));
                int numUsers = usersArray.length();
                if (numUsers > 0) {
                    userMentions = new ArrayList<UserDesc>();
                    for (int i = 0; i < numUsers; i++) {
                        JSONObject userJson = usersArray.optJSONObject(i);
                        if (userJson != null) {
                            userMentions.add(UserDesc.fromJson(userJson));
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        return userMentions;
    }
}
