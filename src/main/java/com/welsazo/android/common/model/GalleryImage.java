/*
 * Represents a gallery photo whose fields live in one JSONObject: getters read keys with opt
 * defaults and setters write through putValue. The object is parcelled as that JSON text in a
 * single string, and its id is the hash of the same text, cached on first call. Width and height
 * come from initSize, and the Bitmap is held only in memory and is not written to the parcel.
 */
package com.welsazo.android.common.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.welsazo.layout.Measurable;
import com.welsazo.android.api.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Основной класс для хранения фото из галереи.
 *
 */
public class GalleryImage implements Parcelable, Measurable {

    /**
     * Reads back the one JSON string written by writeToParcel; text that fails to parse is logged
     * and yields null.
     */
    public static final Creator<GalleryImage> CREATOR = new Creator<GalleryImage>()
    {

        public GalleryImage createFromParcel(Parcel parcel)
        {
            return parseParcel(parcel);
        }

        public GalleryImage parseParcel(Parcel parcel)
        {
            JSONObject data = null;
            try
            {
                data = new JSONObject(parcel.readString());
            }
            catch (JSONException e)
            {
                Logger.logError(e.getMessage());
                return null;
            }
            return fromJson(data);
        }

        public GalleryImage[] newArray(int size)
        {
            return newArrayOf(size);
        }

        public GalleryImage[] newArrayOf(int size)
        {
            return new GalleryImage[size];
        }
    };
    /**
     * Set by the first getId call and never cleared, so setters called afterwards leave the id
     * unchanged.
     */
    private String cachedId;
    private JSONObject data;
    int width;
    int height;
    Bitmap bitmap;

    public GalleryImage() {
        this.cachedId = null;
        this.data = new JSONObject();
        this.width = 0;
        this.height = 0;
        this.bitmap = null;
        this.data = new JSONObject();
    }
    @SuppressWarnings("unused")
    public GalleryImage(JSONObject data) {
        this.cachedId = null;
        this.data = new JSONObject();
        this.width = 0;
        this.height = 0;
        this.bitmap = null;
        this.data = data;
    }

    public String getId() {
        if (cachedId != null)
            return cachedId;

        // The id is the decimal String.hashCode of the JSON text, so it can be negative and equal
        // JSON text gives equal ids.
        cachedId = String.valueOf(this.data.toString().hashCode());
        return cachedId;
    }

    public String getContentPath() {
        return data.optString("contentPath");
    }

    @SuppressWarnings("unused")
    public void setContentPath(String contentPath) {
        putValue("contentPath", contentPath);
    }

    @SuppressWarnings("unused")
    public Integer getOrientation() {
        // A missing key reads as 0 here and in the other numeric getters, and as an empty string
        // in the text getters.
        return data.optInt("orientation");
    }

    @SuppressWarnings("unused")
    public void setOrientation(Integer orientation) {
        putValue("orientation", orientation);
    }

    @SuppressWarnings("unused")
    public String getFolderName() {
        return data.optString("folderName");
    }

    @SuppressWarnings("unused")
    public void setFolderName(String folderName) {
        putValue("folderName", folderName);
    }

    @SuppressWarnings("unused")
    public Long getContentId() {
        return Long.valueOf(data.optLong("contentId"));
    }

    @SuppressWarnings("unused")
    public void setContentId(String contentId) {
        putValue("contentId", contentId);
    }

    public Long getTsCreated() {
        return data.optLong("tsCreated");
    }

    @SuppressWarnings("unused")
    public void setTsCreated(Long tsCreated) {
        putValue("tsCreated", tsCreated);
    }

    public String toString() {
        // For contentId 42, folder Camera, path /a.jpg and tsCreated 1000 this yields
        // 42:Camera,/a.jpg,1000.
        return getContentId() + ":" + getFolderName() + "," + getContentPath() + "," + getTsCreated();
    }

    /**
     * Any exception from put is swallowed, leaving data without the new value.
     */
    protected void putValue(String key, Object value) {
        try {
            data.put(key, value);
        } catch (Exception e) {
        }
    }

    public static GalleryImage fromJson(JSONObject o) {
        if (o == null)
        {
            return null;
        }
        return new GalleryImage(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (data != null)
        {
            dest.writeString(data.toString());
        }
    }

    /**
     * Always sets both sides to 100; getWidth and getHeight call it each time, so any other value
     * in width or height is overwritten.
     */
    @SuppressWarnings("ConstantConditions")
    public void initSize() {

        this.width = 100;
        this.height = 100;
    }

    @Override
    public int getWidth() {
        initSize();
        return width;
    }

    @Override
    public int getHeight() {
        initSize();
        return height;
    }

    public Bitmap getBitmap() {
        // A recycled bitmap is dropped and reported as null, so callers get either a usable bitmap
        // or none.
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
