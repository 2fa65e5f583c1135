/*
 * Sends the file once an item upload has passed its verify step. It holds every setting that
 * ServerApi.uploadItem captured. When the verify request answers with a non-null result, it
 * records a pending StreamItem in StreamHistory. It then starts a file upload that reuses the same
 * params map and the caller's callback. A failed verify goes straight to the caller's callback, so
 * the file is sent only after a non-null verify result.
 */
package com.welsazo.android.streamzoo;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Logger;
import com.welsazo.android.streamzoo.model.StreamItem;

final class ItemUploadCallback extends JsonCallback
{
	private Double latitude;
	private Double longitude;
	/**
	 * The same map already sent to the verify URL; it is sent again as the upload's form fields
	 * and must not be null.
	 */
	private Map params;
	private String description;
	private String visibility;
	private String itemType;
	/**
	 * May be null; onFailure then drops the failure.
	 */
	private ApiCallback callback;
	private String filePath;
	private String mimeType;
	private String shareWith;
	private String filter;
	private String border;
	private String tiltShift;
	private String hsbc;

	ItemUploadCallback(String filePath, String mimeType, String description, String visibility, String itemType, 
			Double lat, Double lng, String to, String filter, String border, String tiltShift, String contrast, 
			Map params, ApiCallback cb)
	{
		this.filePath = filePath;
		this.mimeType = mimeType;
		this.description = description;
		this.visibility = visibility;
		this.itemType = itemType;
		this.latitude = lat;
		this.longitude = lng;
		this.shareWith = to;
		this.filter = filter;
		this.border = border;
		this.tiltShift = tiltShift;
		this.hsbc = contrast;
		this.params = params;
		this.callback = cb;
	}

	@Override
	public void onResponse(JSONObject result, boolean fromCache, boolean cacheIsStale)
	{
		try
		{
			// A null result ends here with no upload and no call to the caller's callback.
			if (result != null)
			{
				String[] imageFields = new String[] { "itemFile" };
				File[] imageFiles = new File[] { new File(filePath) };
				String[] imageTypes = new String[] { mimeType };
				VoidCallback refreshCallback = new ItemUploadRefreshCallback(this);
				String uploadUrl;
				// The config flag picks the target, and the chosen URL is also stored on the
				// history item as its add URL.
				if (AppConfig.getBoolean("resumableUploadEnabled"))
				{
					uploadUrl = ServerApi.getAddItemInitUrl();
				}
				else
				{
					uploadUrl = AppConfig.getString("uploadServerURL") + AppConfig.getString("addItemURL");
				}

				StreamItem item = new StreamItem(new JSONObject());
				item.setLocalPath(AppState.getUserId());
				item.setCreatedTime(Long.valueOf(new Date().getTime()));
				item.setAddUrl(uploadUrl);
				item.setDescription(description);
				item.setVisibility(visibility);
				item.setItemFile(filePath);
				item.setMimeType(mimeType);
				item.setItemType(itemType);
				// Location and each optional edit setting are copied only when present, so absent
				// ones stay unset on the item.
				if (latitude != null)
				{
					item.setLatitude(latitude.doubleValue());
				}
				if (longitude != null)
				{
					item.setLongitude(longitude.doubleValue());
				}
				if (shareWith != null)
				{
					item.setShareWith(shareWith);
				}
				if (filter != null)
				{
					item.setFilter(filter);
				}
				if (border != null)
				{
					item.setBorder(border);
				}
				if (tiltShift != null)
				{
					item.setTiltShift(tiltShift);
				}
				if (hsbc != null)
				{
					item.setHsbc(hsbc);
				}
				// params.get returns null when uploadItem added no groupKey, so an item outside a
				// group gets a null group key.
				item.setGroupKey((String) params.get("groupKey"));
				
				// keep a local record of the pending upload
				StreamHistory.getInstance();
				AppState.getUserId();
				// The history record is added before the upload starts, so it exists even if the
				// upload later fails.
				StreamHistory.addStream(item);
				
				// The file goes in the form field itemFile with the given MIME type, alongside the
				// reused verify params.
				ApiRequest request = new ApiRequest(uploadUrl, params, callback, imageFields, imageFiles, imageTypes, refreshCallback);
				request.startUpload();
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a null params map, is only logged, and the caller is not
			// told.
			Logger.logError(e.getMessage());
		}
	}
	
	@Override
	public void onFailure(Throwable error, int statusCode, String content)
	{
		if (callback != null)
		{
			callback.onFailure(error, statusCode, content);
		}
	}
	
}
