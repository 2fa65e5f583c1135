/*
 * Wraps one badge JSON object and reads its fields on demand, so a key the JSON lacks yields an
 * empty string rather than an error. Instances come only through fromJson, which maps null to
 * null. They travel between Android components as a single JSON string that BadgeDescCreator
 * parses back.
 */
package com.welsazo.android.streamzoo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

import com.welsazo.android.common.util.DateUtil;

public class BadgeDesc implements Parcelable {
    public static final Parcelable.Creator<BadgeDesc> CREATOR = new BadgeDescCreator();

    private JSONObject json;
    private String label = null;
    private Date cachedDate = null;

    private BadgeDesc(JSONObject json) {
        this.json = json;

    }

    /**
     * Parsed once and kept; if parsing yields null, the next call parses again.
     */
    public final Date getDateEarned() {
        if (cachedDate == null) {
            cachedDate = DateUtil.parseDate(json.optString("dateEarned"));
        }
        return cachedDate;
    }

    public final String getName() {
        return json.optString("name");
    }

    public final String getDescription() {
        return json.optString("description");
    }

    public final String getMediumThumbUrl() {
        return json.optString("mediumThumbURL");
    }

    public final String getLargeThumbUrl() {
        return json.optString("largeThumbURL");
    }

    public final String getKey() {
        return json.optString("key", "");
    }

    public static BadgeDesc fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new BadgeDesc(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes exactly one string, which BadgeDescCreator reads back as the whole state; nothing
        // else is parcelled.
        if (json != null) {
            parcel.writeString(json.toString());
        }
    }
}
