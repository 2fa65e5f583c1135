/*
 * Wraps one stream (tag) JSON object, including a page of its items and whether more exist. Counts
 * and flags are read straight from the JSON, while the id and the thumbnail URL are cached after
 * first computation. setFollowed writes into the JSON, so the change is kept when the stream is
 * parcelled through StreamDescCreator.
 */
package com.welsazo.android.streamzoo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.welsazo.android.common.util.StringUtil;

public class StreamDesc implements Parcelable {
    public static final Parcelable.Creator<StreamDesc> CREATOR = new StreamDescCreator();

    private JSONObject json;

    // cache
    private Date createdAt = null;
    private String cachedId = null;
    private String cachedThumbUrl = null;

    private StreamDesc(JSONObject json) {
        this.json = json;
    }

    /**
     * Hash of the JSON text, fixed at the first call, so a later setFollowed leaves it unchanged.
     */
    public final String getId() {
        if (this.cachedId != null) {
            return cachedId;
        } else {
            cachedId = String.valueOf(json.toString().hashCode());
            return cachedId;
        }
    }

    public final boolean hasMore() {
        return json.optBoolean("hasMore");
    }

    /**
     * The raw "items" array, or null when the key is absent or not an array.
     */
    public final JSONArray getItems() {
        return json.optJSONArray("items");
    }

    public final boolean isFollowed() {
        return json.optBoolean("isFollowed");
    }

    public final void setFollowed(boolean isFollowed) {
        try {
            json.put("isFollowed", isFollowed);
        } catch (Exception e) {}
    }

    /**
     * Takes the medium thumbnail of the first item. Only a non-blank URL counts as cached, so when
     * the first entry is missing, not an object or has no URL, the result is null or "" and the
     * lookup repeats on the next call.
     */
    public final String getThumbUrl() {
        if (StringUtil.isNotBlank(cachedThumbUrl)) {
            return cachedThumbUrl;
        }

        JSONArray items = getItems();
        if (items != null && items.length() > 0) {
            JSONObject itemJson = items.optJSONObject(0);
            ItemDesc item = ItemDesc.fromJson(itemJson);
            if (item != null) {
                cachedThumbUrl = item.getMediumThumbUrl();
            }
        }

        return cachedThumbUrl;
    }

    public final int getNumFollowers() {
        return json.optInt("numFollowers");
    }

    public final int getNumUserPhotos() {
        return json.optInt("numUserPhotos");
    }

    public final int getNumUserVideos() {
        return json.optInt("numUserVideos");
    }

    public final int getNumPublicPhotos() {
        return json.optInt("numPublicPhotos");
    }

    public final int getNumPublicVideos() {
        return json.optInt("numPublicVideos");
    }

    public final String getTagName() {
        return json.optString("tagName");
    }

    public final String getTagId() {
        return json.optString("tagId");
    }

    public static StreamDesc fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new StreamDesc(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (json != null) {
            parcel.writeString(json.toString());
        }
    }
}
