/*
 * Rebuilds a BadgeDesc from the one JSON string its writeToParcel stored.
 */
package com.welsazo.android.streamzoo.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import com.welsazo.android.api.Logger;

final class BadgeDescCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return readBadge(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BadgeDesc[size];
    }
    /**
     * Text that fails to parse is logged and becomes a null element instead of an exception.
     */
    private static BadgeDesc readBadge(Parcel parcel) {
        JSONObject json;
        try {
            json = new JSONObject(parcel.readString());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return null;
        }
        return BadgeDesc.fromJson(json);
    }
}
