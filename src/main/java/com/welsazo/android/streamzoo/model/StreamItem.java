/*
 * Holds one upload item: a local id and path, a creation time, byte counters for progress, and a
 * JSON object that stores the descriptive attributes. Most getters and setters read or write one
 * named key in that JSON object. Lookups use opt calls that supply defaults, and failures from put
 * are ignored. Progress comes in through setTotalBytes and setUploadedBytes, and each
 * uploaded-bytes update recomputes a rounded percentage and pushes it to the registered
 * IntListener. toString serialises only the JSON object, so the id, path, time and counters are
 * not part of that text.
 */
package com.welsazo.android.streamzoo.model;

import com.welsazo.android.common.util.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

public final class StreamItem {
    /**
     * Stays 0 when the item is built from a JSONObject alone; only the int constructor assigns it.
     */
    private long localId;
    private String localPath;
    private Long createdTime;
    private long totalBytes;
    private long uploadedBytes;
    /**
     * The JSONObject constructor keeps the caller's reference as given, so later puts also change
     * the caller's object; the private constructor always replaces it with a fresh object.
     */
    private JSONObject json = null;
    private IntListener progressListener = null;
    /**
     * Cached text of localId, built on the first getIdString call.
     */
    private String idString = null;

    /**
     * Converts localId once and reuses the result, which stays correct because localId only
     * changes during construction. An item built from a JSONObject yields "0".
     */
    public final String getIdString() {
        if (idString != null) {
            return idString;
        } else {
            idString = String.valueOf(localId);
            return idString;
        }
    }

    public final void setProgressListener(IntListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Leaves localId at 0 and localPath and createdTime null; every attribute comes from the given
     * object.
     */
    public StreamItem(JSONObject json) {
        this.json = json;
    }

    /**
     * The private constructor runs first and sets localId to 0, which is then overwritten with id.
     */
    public StreamItem(int id, String localPath, String json, Long createdTime) {
        this(localPath, json, createdTime);
        this.localId = id;
    }

    /**
     * A blank or unparsable json string leaves this.json an empty object; localPath and createdTime
     * are always kept. Parse errors are swallowed, not thrown.
     */
    private StreamItem(String localPath, String json, Long createdTime) {
        this.localId = 0;
        this.localPath = localPath;
        this.createdTime = createdTime;
        this.json = new JSONObject();
        if (StringUtil.isNotBlank(json)) {
            try {
                this.json = new JSONObject(json);
            } catch (Exception ex) {
                return;
            }
        }
    }

    public final void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Reports progress using the current totalBytes, so setTotalBytes must come first or the
     * listener receives 0. The listener is called on every update, even when the percent is
     * unchanged.
     */
    public final void setUploadedBytes(long uploadedBytes) {
        this.uploadedBytes = uploadedBytes;
        if (progressListener != null) {
            progressListener.onEvent(this.getPercent());
        }
    }

    /**
     * Rounds half up by adding 0.5 before truncating. For example, 1 of 3 bytes gives 33.33 + 0.5,
     * so 33, and 2 of 3 gives 66.67 + 0.5, so 67. A totalBytes of zero or less yields 0. Nothing
     * is clamped, so uploadedBytes above totalBytes gives more than 100.
     */
    public final int getPercent() {
        if (totalBytes > 0) {
            return (int)((uploadedBytes * 100f / (totalBytes * 1f)) + 0.5f);
        } else {
            return 0;
        }
    }

    public final long getLocalId() {
        return this.localId;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public final void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public final String toString() {
        return this.json.toString();
    }

    /**
     * optDouble returns 0.0 when the key is missing or not a number, so the boxed result is never
     * null and a real 0.0 looks the same as an absent value.
     */
    public final Double getLatitude() {
        return this.json.optDouble("latitude", 0.0);
    }

    /**
     * org.json rejects NaN and infinite doubles with JSONException, which is swallowed here, so
     * such a value leaves the previous latitude in place.
     */
    public final void setLatitude(double latitude) {
        try {
            json.put("latitude", latitude);
        } catch (JSONException ex) {

        }
    }

    public final Double getLongitude() {
        return this.json.optDouble("longitude", 0.0);
    }

    public final void setLongitude(double longitude) {
        try {
            json.put("longitude", longitude);
        } catch (JSONException ex) {

        }
    }

    /**
     * optString returns an empty string, not null, when the key is absent.
     */
    public final String getItemType() {
        return this.json.optString("itemType");
    }

    /**
     * Passing null makes put remove the key, and getItemType then returns an empty string. The
     * other string setters behave the same way.
     */
    public final void setItemType(String itemType) {
        try {
            json.put("itemType", itemType);
        } catch (JSONException ex) {

        }
    }

    public final String getDescription() {
        return this.json.optString("description");
    }

    public final void setDescription(String description) {
        try {
            json.put("description", description);
        } catch (JSONException ex) {

        }
    }

    /**
     * No setter for checkSum exists in this class, so it only comes from the JSON the item was
     * built with.
     */
    public final String getCheckSum() {
        return this.json.optString("checkSum");
    }

    public final String getAddUrl() {
        return this.json.optString("addUrl");
    }

    public final void setAddUrl(String url) {
        try {
            json.put("addUrl", url);
        } catch (JSONException ex) {

        }
    }

    public final String getItemFile() {
        return this.json.optString("itemFile");
    }

    public final void setItemFile(String itemFile) {
        try {
            json.put("itemFile", itemFile);
        } catch (JSONException ex) {

        }
    }

    public final String getMimeType() {
        return this.json.optString("mimeType");
    }

    public final void setMimeType(String mimeType) {
        try {
            json.put("mimeType", mimeType);
        } catch (JSONException ex) {

        }
    }

    public final String getVisibility() {
        return this.json.optString("visibility");
    }

    public final void setVisibility(String visibility) {
        try {
            json.put("visibility", visibility);
        } catch (JSONException ex) {

        }
    }

    public final String getFilter() {
        return this.json.optString("filter");
    }

    public final void setFilter(String filter) {
        try {
            json.put("filter", filter);
        } catch (JSONException ex) {

        }
    }

    public final String getBorder() {
        return this.json.optString("border");
    }

    public final void setBorder(String border) {
        try {
            json.put("border", border);
        } catch (JSONException ex) {

        }
    }

    public final String getTiltShift() {
        return this.json.optString("tiltShift");
    }

    public final String getHsbc() {
        return this.json.optString("hsbc");
    }

    public final void setTiltShift(String ts) {
        try {
            json.put("tiltShift", ts);
        } catch (JSONException ex) {

        }
    }

    public final void setHsbc(String hsbc) {
        try {
            json.put("hsbc", hsbc);
        } catch (JSONException ex) {

        }
    }

    /**
     * Yields an empty string when absent, unlike getGroupKey, which falls back to null.
     */
    public final String getShareWith() { return this.json.optString("shareWith"); }

    /** The group the upload is posted to, or null. */
    public final String getGroupKey() { return this.json.optString("groupKey", null); }

    /**
     * A null groupKey removes the key, so getGroupKey returns null again.
     */
    public final void setGroupKey(String groupKey) {
        try {
            json.put("groupKey", groupKey);
        } catch (JSONException ex) {

        }
    }

    public final void setShareWith(String shareWith) {
        try {
            json.put("shareWith", shareWith);
        } catch (JSONException ex) {

        }
    }

}
