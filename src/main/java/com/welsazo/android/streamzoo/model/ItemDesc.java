/*
 * Represents one media item as its server JSON object, reading most fields straight from it on
 * each call. Dates, tag and mention lists and the id are computed on first use and cached.
 * setLiked and setDescription write back into the JSON, so those changes survive parcelling
 * through ItemDescCreator. The description-expanded flag is the one view state kept only in a
 * field, so it is lost when the item is parcelled.
 */
package com.welsazo.android.streamzoo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.common.util.StringUtil;

public class ItemDesc implements Parcelable {
    public static final Parcelable.Creator<ItemDesc> CREATOR = new ItemDescCreator();

    private JSONObject json;

    // cache
    private Date createdDate = null;
    private ArrayList<StreamDesc> tags = null;
    private ArrayList<String> tagNames = null;
    private String title = null;
    private String cachedId = null;
    /**
     * View state only: it is not in the JSON, so neither getId nor writeToParcel reflects it.
     */
    private boolean descriptionShown = false;
    private ArrayList<UserDesc> userMentions = null;

    private ItemDesc(JSONObject json) {
        this.json = json;
    }

    /**
     * Hash of the JSON text, cached at the first call; a later setLiked or setDescription does not
     * change it, but one made before the first call does.
     */
    public final String getId() {
        if (this.cachedId != null) {
            return cachedId;
        } else {
            cachedId = String.valueOf(json.toString().hashCode());
            return cachedId;
        }
    }

    public final int getNumLikes() {
        return json.optInt("numLikes");
    }

    public final int getNumComments() {
        return json.optInt("numComments");
    }

    public final int getPoints() {
        return json.optInt("points");
    }

    public final boolean isLiked() {
        return json.optBoolean("hasLiked");
    }

    /**
     * optString gives the array's JSON text, or "" when the key is absent; "" fails to parse and
     * the swallowed JSONException leaves null. An empty array also yields null, and entries that
     * are not objects are skipped. A null result is recomputed on each call.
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
     * The users mentioned in the description; same rules as getTags (null for an absent, bad or
     * empty "userMentions" array).
     */
    public final ArrayList<UserDesc> getUserMentions() {
        if (userMentions == null) {
            try {
                JSONArray usersArray = new JSONArray(json.optString("userMentions"));
                if (usersArray.length() > 0) {
                    userMentions = new ArrayList<UserDesc>();
                    for (int i = 0; i < usersArray.length(); i++) {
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

    /**
     * Each call moves "numLikes" by one from its current value, whatever "hasLiked" was before:
     * with 4 likes, setLiked(true) stores 5 and setLiked(false) stores 3.
     */
    public final void setLiked(boolean isLiked) {
        try {
            json.put("hasLiked", isLiked);
            if (isLiked) {
                json.put("numLikes", getNumLikes() + 1);
            }
            else {
                json.put("numLikes", getNumLikes() - 1);
            }
        } catch (JSONException e) {
        }
    }

    public final boolean isDeletable() {
        return json.optBoolean("canDelete");
    }

    public final boolean isUpdatable() {
        return json.optBoolean("canUpdate");
    }

    /**
     * Unlike canDelete and canUpdate, an absent "canFlag" counts as true.
     */
    public final boolean isFlaggable() {
        return json.optBoolean("canFlag", true);
    }

    /** Defaults to true when the flag is absent, like canFlag. */
    public final boolean isShareable() {
        return json.optBoolean("canShare", true);
    }

    /** Pixel width of the media; 0 when unknown. */
    public final int getWidth() {
        return json.optInt("width");
    }

    /** Pixel height of the media; 0 when unknown. */
    public final int getHeight() {
        return json.optInt("height");
    }

    /** Whether the feed row shows the description expanded; a view state kept on the item. */
    public final boolean isDescriptionShown() {
        return descriptionShown;
    }

    public final void setDescriptionShown(boolean shown) {
        descriptionShown = shown;
    }

    public final Date getCreateTime() {
        if (createdDate == null)
            createdDate = DateUtil.parseDate(json.optString("createTime"));
        return createdDate;
    }

    public final String getLowResContentUrl() {
        return json.optString("lowResContentURL");
    }

    public final String getContentUrl() {
        return json.optString("contentURL");
    }

    public final String getDescription() {
        return json.optString("description");
    }

    public final String getTitle() {
        return json.optString("title");
    }

    /** The item's page on the web site. */
    public final String getWebsiteUrl() {
        return json.optString("websiteUrl");
    }

    /**
     * A value that StringUtil.isBlank reports as blank is ignored and the old description is kept.
     */
    public final void setDescription(String newDes) {
        if (!StringUtil.isBlank(newDes)) {
            try {
                json.put("description", newDes);
            } catch (JSONException e) {
            }
        }
    }

    public final String getCreatorName() {
        return json.optString("creatorName");
    }

    public final String getCreatorPhotoUrl() {
        return (json.optString("creatorPhotoURL"));
    }

    /**
     * Falls back to "0" when absent, whereas getItemId falls back to "".
     */
    public final String getCreatorId() {
        return json.optString("creatorId", "0");
    }

    public final String getMediumThumbUrl() {
        return json.optString("mediumThumbURL");
    }

    /**
     * 0.0 when absent, which cannot be told apart from a real zero coordinate.
     */
    public final double getLatitude() {
        return json.optDouble("latitude", 0.0);
    }

    public final double getLongitude() {
        return json.optDouble("longitude", 0.0);
    }

    public final String getItemId() {
        return json.optString("itemId", "");
    }

    private String getItemType() {
        return json.optString("itemType");
    }

    /**
     * Picks which label to lower-case by item type: for "MV", lowerCaseByType("Points", "Stars")
     * gives "stars"; for "PH" it gives "points"; any other type gives "".
     */
    public final String lowerCaseByType(String mixedCasePoint, String mixedCaseStar) {
        if (isMovie()) {
            return mixedCaseStar.toLowerCase();
        } else if ("PH".equals(getItemType())) {
            return mixedCasePoint.toLowerCase();
        }
        return "";
    }

    public final boolean isMovie() {
        return "MV".equals(getItemType());
    }

    /**
     * Decides only by ImageUtil.isImageType on the id string.
     */
    public static boolean isValidId(String id) {
        return ImageUtil.isImageType(id);
    }

    /**
     * Null in, null out; with the constructor private, this and the parcel creator are the only
     * ways to build one.
     */
    public static ItemDesc fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new ItemDesc(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes one string holding the whole JSON, including likes and description changed
        // through the setters; ItemDescCreator reads it back.
        if (json != null) {
            parcel.writeString(json.toString());
        }
    }
}
