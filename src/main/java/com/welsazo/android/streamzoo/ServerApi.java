/*
 * Builds the app's server calls. Most methods start from createBaseParams, add call-specific keys,
 * and build a URL by joining a server base URL from AppConfig with a per-endpoint path. Many of
 * those paths are format strings filled with ids. Requests usually go out through
 * ApiRequest.execute. Most list fetches share one cache rule: only page 1 is saved, and page 1 is
 * read from the cache only when the caller passes cacheFirstPageOnly. Calls that change data clear
 * the affected cached response from PreferencesCache, keyed by the same URL string the matching
 * fetch requests. Login, the Facebook link calls and the two log calls use executeSync and work
 * with the response it returns.
 */
package com.welsazo.android.streamzoo;

import android.util.Log;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.util.DeviceInfo;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerApi
{
	/**
	 * Returns a new map on each call, so callers may add keys freely. accessToken is left out when
	 * blank, and appVersion is always present.
	 */
	static Map<String, Object> createBaseParams()
	{
		Map<String, Object> params = new HashMap<String, Object>();

		if (StringUtil.isNotBlank(AppState.getAccessToken()))
		{
			params.put("accessToken", AppState.getAccessToken());
		}
		params.put("appVersion", AppState.appVersion);
		return params;
	}

	static Map<String, Object> createPagedParams(int pageNumber, int pageSize)
	{
		final Map<String, Object> pagedParams = createBaseParams();
		pagedParams.put("page", pageNumber);
		// A pageSize of zero or below falls back to 10; for example, createPagedParams(2, 0) gives
		// page=2 and pageSize=10.
		if (pageSize > 0)
		{
			pagedParams.put("pageSize", pageSize);
		}
		else
		{
			pagedParams.put("pageSize", 10);
		}
		
		return pagedParams;
	}

	/**
	 * Plain concatenation of base and path values; a path that holds placeholders is filled later
	 * by the caller's String.format.
	 */
	static String getWebUrl(String urlName)
	{
		return AppConfig.getString("webServerURL") + AppConfig.getString(urlName);
	}

	static String getApiUrl(String urlName)
	{
		return AppConfig.getString("apiServerURL") + AppConfig.getString(urlName);
	}
	
	/**
	 * Same concatenation against the secure API base, which the login, account, push and log calls
	 * use.
	 */
	static String getSecureApiUrl(String urlName)
	{
		return AppConfig.getString("apiSecureServerURL") + AppConfig.getString(urlName);
	}

	/**
	 * The web URL getters below each return one config-based URL string and send no request.
	 */
	public static String getAboutUrl()
	{
		return getWebUrl("aboutStreamzooURL");
	}
	
	public static String getTwitterLinkUrl()
	{
		return getWebUrl("linkTwitterURL");
	}
	
	public static String getTumblrLinkUrl()
	{
		return getWebUrl("linkTumblrURL");
	}

	public static String getTwitterSuccessUrl()
	{
		return getWebUrl("linkTwitterSuccessURL");
	}

	public static String getTumblrSuccessUrl()
	{
		return getWebUrl("linkTumblrSuccessURL");
	}

	public static String getTwitterFailureUrl()
	{
		return getWebUrl("linkTwitterFailureURL");
	}

	public static String getTumblrFailureUrl()
	{
		return getWebUrl("linkTumblrFailureURL");
	}

	public static String getTwitterOAuthBreakUrl()
	{
		return getWebUrl("twitterOAuthBreakURL");
	}

	public static String getTumblrOAuthBreakUrl()
	{
		return getWebUrl("tumblrOAuthBreakURL");
	}

	public static String getTwitterLoginUrl()
	{
		return getWebUrl("loginTwitterURL");
	}

	public static String getTwitterLoginSuccessUrl()
	{
		return getWebUrl("loginTwitterSuccessURL");
	}

	public static String getTwitterLoginFailureUrl()
	{
		return getWebUrl("loginTwitterFailureURL");
	}
	
	public static String getMobileAppUrl()
	{
		return getWebUrl("mobileAppURL");
	}

	/**
	 * ItemUploadCallback sends the file here when resumable uploads are enabled.
	 */
	public static String getAddItemInitUrl()
	{
		return getApiUrl("addItemInitURL");
	}

	/**
	 * fetchFollowedStreams requests this string and followStream clears the cache entry under it,
	 * so both must keep building it here.
	 */
	public static String getFollowedStreamsUrl(String userId)
	{
		return String.format(getApiUrl("getFollowedStreamsURL"), userId);
	}

	public static String getUserUrl(String userId)
	{
		return String.format(Locale.US, getApiUrl("getUserURL"), userId);
	}

	public static String getCommentsItemUrl(String itemId)
	{
		return String.format(Locale.US, getApiUrl("getCommentsItemURL"), itemId);
	}
	
	/**
	 * ItemUploadRefreshCallback also clears the cache entry under this string after an upload.
	 */
	public static String getUserStreamsUrl(String userId)
	{
		return String.format(getApiUrl("getUserStreamsURL"), userId);
	}

	public static String getLeaderboardUrl(String leaderboardType)
	{
		return String.format(getApiUrl("getLeaderboardURL"), leaderboardType);
	}

	/**
	 * fetchUserItems requests this string, and deleteItem and ItemUploadRefreshCallback clear the
	 * cache entry under it.
	 */
	public static String getUserItemsUrl(String userId)
	{
		return String.format(Locale.US, getApiUrl("getUserItemsURL"), userId);
	}

	/**
	 * A blank keyword returns without sending anything or calling back. Otherwise page size is
	 * fixed at 10 and the cache is neither read nor written.
	 */
	public static void searchUsers(String keyword, int page, ApiCallback callback)
	{
		Logger.debug("page number=" + page);
		if (StringUtil.isNotBlank(keyword))
		{
			final Map<String, Object> params = createPagedParams(page, 10);
			if (StringUtil.isNotBlank(keyword))
			{
				params.put("keyword", keyword);
			}
	
			new ApiRequest(getApiUrl("getSearchUsersURL"), params, callback, false, false).execute();
		}
	}

	/**
	 * pad goes to the server as a boolean value. This fetch never reads or writes the cache.
	 */
	public static void fetchFacebookFriends(int page, int pageSize, boolean pad, ApiCallback callback)
	{
		final Map<String, Object> params = createPagedParams(page, pageSize);
		params.put("pad", pad);

		new ApiRequest(getApiUrl("getFBFriendsOnAppURL"), params, callback, false, false).execute();
	}

	public static void fetchTwitterFollows(int page, int pageSize, boolean pad, ApiCallback callback)
	{
		final Map<String, Object> params = createPagedParams(page, pageSize);
		params.put("pad", pad);

		new ApiRequest(getApiUrl("getTWFollowsOnAppURL"), params, callback, false, false).execute();
	}

	/**
	 * emails is sent as one string in whatever form the caller built, with no success hook.
	 */
	public static void fetchUsersByEmail(String emails, ApiCallback callback)
	{
		final Map<String, Object> params = createBaseParams();
		params.put("emails", emails);

		new ApiRequest(getApiUrl("getUsersViaEmailURL"), params, callback, null).execute();
	}

	/**
	 * The page size of 6 is sent both as pageSize and as numItems. For example, page 1 with
	 * cacheFirstPageOnly true reads and saves the cache, and page 2 does neither. A non-blank
	 * keyword turns off saving only.
	 */
	public static void fetchPublicStreams(String type, String keyword, int pageNumber, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final int pageSize = 6;
		Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		// Reads the cache only for page 1 and only when cacheFirstPageOnly is true; a false flag
		// always gives false.
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		if (StringUtil.isNotBlank(keyword))
		{
			pagedParams.put("keyword", keyword);
			saveToCache = false;
		}
		pagedParams.put("numItems", pageSize);
		new ApiRequest(String.format(getApiUrl("getPublicStreamsURL"), type), pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}

	/**
	 * Same paging and cache rules as fetchPublicStreams, with no keyword. type fills the URL's
	 * placeholder.
	 */
	public static void fetchTrendingStreams(String type, int pageNumber, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final int pageSize = 6;
		Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		pagedParams.put("numItems", pageSize);
		new ApiRequest(String.format(getApiUrl("getTrendingStreamsURL"), type), pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}

	/**
	 * Uses the caller's pageSize, with the fallback to 10 for values below 1.
	 */
	public static void fetchPopularItems(int pageNumber, int pageSize, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);

		new ApiRequest(getApiUrl("getPopularItemsURL"), pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}
	
	/**
	 * Same rules as fetchPublicStreams, but the URL comes from getUserStreamsUrl, so
	 * ItemUploadRefreshCallback can clear what page 1 cached.
	 */
	public static void fetchUserStreams(String userId, String keyword, int pageNumber, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final int pageSize = 6;
		Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		if (StringUtil.isNotBlank(keyword))
		{
			pagedParams.put("keyword", keyword);
			saveToCache = false;
		}
		pagedParams.put("numItems", pageSize);
		new ApiRequest(getUserStreamsUrl(userId), pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}

	/**
	 * Standard paging and cache rules with the caller's page size; fetchUserBadges below does the
	 * same with the user id in the URL.
	 */
	public static void fetchBadges(int pageNumber, int pageSize, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);

		new ApiRequest(getApiUrl("getBadgesURL"), pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}

	public static void fetchUserBadges(String userId, int pageNumber, int pageSize, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		new ApiRequest(String.format(getApiUrl("getUserBadgesURL"), userId), pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}

	/**
	 * The URL matches the one followStream clears, so a follow change drops this cached first
	 * page.
	 */
	public static void fetchFollowedStreams(String userId, int pageNumber, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final int pageSize = 6;
		Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		pagedParams.put("numItems", pageSize);
		new ApiRequest(getFollowedStreamsUrl(userId), pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}

	/**
	 * Always sent as page 1 and always read and saved through the cache. A blank time is replaced
	 * with the current time formatted with its zone.
	 */
	public static void fetchStreamHints(int pageSize, Double lat, Double lng, String time, ApiCallback callback)
	{
		final Map<String, Object> pagedParams = createPagedParams(1, pageSize);
		// The null checks come before the zero comparisons because those comparisons unbox the
		// Doubles. A coordinate of exactly 0 counts as missing, so no location is sent.
		if (lat != null && lat != 0 && lng != null && lng != 0)
		{
			pagedParams.put("latitude", lat.toString());
			pagedParams.put("longitude", lng.toString());
		}
		if (StringUtil.isBlank(time))
		{
			time = DateUtil.formatDate(new Date().getTime(), "yyyy-MM-dd HH:mm:ss z");
		}
		pagedParams.put("time", time);
		new ApiRequest(getApiUrl("getUserStreamHintsURL"), pagedParams, callback, true, true).execute();
	}

	/**
	 * Always reads and saves the cache; only the base params are sent.
	 */
	public static void fetchItemInfo(String itemId, ApiCallback uiCallback)
	{
		final Map<String, Object> params = createBaseParams();
		new ApiRequest(String.format(getApiUrl("getItemInfoURL"), itemId), params, uiCallback, true, true).execute();
	}

	/**
	 * itemId fills the delete URL, and the success hook removes a cached comment list through
	 * getCommentsItemUrl.
	 */
	public static void deleteComment(final String itemId, final String commentId, ApiCallback uiCallback)
	{
		final Map<String, Object> params = createBaseParams();
		VoidCallback callback = new VoidCallback(){
			@Override
			public void onSuccess()
			{
				PreferencesCache.removeUserPreference(getCommentsItemUrl(commentId));
			}};
		new ApiRequest(String.format(Locale.US, getApiUrl("deleteCommentURL"), itemId), params, uiCallback, callback).execute();
	}

	/**
	 * The success hook removes the current user's cached item list, so the deleted item is not
	 * served from that entry.
	 */
	public static void deleteItem(String itemId, ApiCallback uiCallback)
	{
		final Map<String, Object> params = createBaseParams();
		VoidCallback callback = new VoidCallback(){
			@Override
			public void onSuccess()
			{
				PreferencesCache.removeUserPreference(getUserItemsUrl(AppState.getUserId()));
			}};
		new ApiRequest(String.format(Locale.US, getApiUrl("deleteItemURL"), itemId), params, uiCallback, callback).execute();
	}

	/**
	 * A blank recipient sends nothing. Null text becomes an empty msg so the key is always
	 * present.
	 */
	public static void shareItem(String itemId, String to, String text, ApiCallback uiCallback)
	{
		if (StringUtil.isNotBlank(to))
		{
			final Map<String, Object> params = createBaseParams();
			if (text == null) text = "";

			params.put("with", to);
			params.put("msg", text);
			new ApiRequest(String.format(Locale.US, getApiUrl("shareItemURL"), itemId), params, uiCallback, null).execute();
		}
	}

	/**
	 * Same rules as shareItem, against the badge share URL.
	 */
	public static void shareBadge(String badgeId, String to, String text, ApiCallback uiCallback)
	{
		if (StringUtil.isNotBlank(to))
		{
			final Map<String, Object> params = createBaseParams();
			if (text == null) text = "";

			params.put("with", to);
			params.put("msg", text);
			new ApiRequest(String.format(Locale.US, getApiUrl("shareBadgeURL"), badgeId), params, uiCallback, null).execute();
		}
	}

	/**
	 * like picks the like or dislike endpoint. The success hook is empty, so no cached data is
	 * cleared.
	 */
	public static void likeItem(boolean like, String itemId, ApiCallback uiCallback)
	{
		final Map<String, Object> params = createBaseParams();
		final String url = like
			? String.format(Locale.US, getApiUrl("likeItemURL"), itemId)
			: String.format(Locale.US, getApiUrl("dislikeItemURL"), itemId);
		VoidCallback callback = new VoidCallback(){
			@Override
			public void onSuccess()
			{
			}};
		
		new ApiRequest(url, params, uiCallback, callback).execute();
	}

	/**
	 * follow and unfollow hit different URLs, but both clear the current user's cached
	 * followed-streams list on success.
	 */
	public static void followStream(String id, boolean follow, ApiCallback uiCallback)
	{
		final Map<String, Object> params = createBaseParams();
		final String url = (!follow ? String.format(getApiUrl("unfollowStreamURL"), id) : String.format(getApiUrl("followStreamURL"), id));
		VoidCallback callback = new VoidCallback(){
			@Override
			public void onSuccess()
			{
				PreferencesCache.removeUserPreference(getFollowedStreamsUrl(AppState.getUserId()));
				PreferencesCache.removeUserPreference(getFollowedStreamsUrl(AppState.getUserId()));
			}};
		new ApiRequest(url, params, uiCallback, callback).execute();
	}

	/**
	 * No caller callback and no success hook, so the outcome is not reported.
	 */
	public static void blockUser(String id, boolean block)
	{
		final Map<String, Object> params = createBaseParams();
		final String url = (block ? String.format(getApiUrl("blockUserURL"), id) : String.format(getApiUrl("unblockUserURL"), id));
		new ApiRequest(url, params, null, null).execute();
	}

	/**
	 * The cache entries are removed before the request is sent rather than in a success hook, so
	 * they are gone even if the call fails. responseListener takes the place of a success hook.
	 */
	public static void followUser(String id, boolean follow, ApiCallback uiCallback, Refreshable responseListener)
	{
		final Map<String, Object> params = createBaseParams();
		final String url = (!follow ? String.format(getApiUrl("unfollowUserURL"), id) : String.format(getApiUrl("followUserURL"), id));
		// Both users' counters change, so their cached profiles are dropped.
		PreferencesCache.removeUserPreference(getUserUrl(AppState.getUserId()));
		PreferencesCache.removeUserPreference(getUserUrl(id));
		new ApiRequest(url, params, uiCallback, responseListener).execute();
	}

	/**
	 * idList goes as one string in userIds; its separator format is up to the caller.
	 */
	public static void followUsers(String idList, ApiCallback uiCallback)
	{
		final Map<String, Object> params = createBaseParams();
		final String url = getApiUrl("followUsersURL");
		params.put("userIds", idList);
		
		new ApiRequest(url, params, uiCallback, null).execute();
	}

	/**
	 * A blank comment returns with no request and no callback.
	 */
	public static void addComment(final String itemId, String comment, ApiCallback uiCallback)
	{
		if (StringUtil.isBlank(comment)) return;

		final Map<String, Object> params = createBaseParams();

		params.put("comment", comment);
		VoidCallback callback = new VoidCallback(){
			@Override
			public void onSuccess()
			{
				// Removes the item's cached comment list, the same URL fetchComments requests.
				PreferencesCache.removeUserPreference(getCommentsItemUrl(itemId));
			}};
		new ApiRequest(String.format(Locale.US, getApiUrl("addCommentItemURL"), itemId), params, uiCallback, callback).execute();
	}

	/**
	 * Fixed page size of 10, with the standard first-page cache rules.
	 */
	public static void fetchComments(String id, int pageNumber, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, 10);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		new ApiRequest(getCommentsItemUrl(id), pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}

	public static void fetchUserStreamItems(String id, String streamId, int pageNumber, int pageSize, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);

		// The format string takes two values, user id first and then stream id.
		new ApiRequest(String.format(Locale.US, getApiUrl("getUserStreamItemsURL"), id, streamId), pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}

	public static void fetchStreamItems(String id, String nearby, String sort, Double lat, Double lng, int pageNumber, int pageSize, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		// A blank id returns with no request. A blank nearby becomes all and a blank sort becomes
		// latest, filling the URL after id in that order.
		if (StringUtil.isBlank(id)) return;
		if (StringUtil.isBlank(nearby)) nearby = "all";
		if (StringUtil.isBlank(sort)) sort = "latest";

		final Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		String url = String.format(Locale.US, getApiUrl("getStreamItemsURL"), id, nearby, sort);
		
		// As in fetchStreamHints, location is sent only when both coordinates are non-null and
		// non-zero, and then a fixed radius of 10 is added.
		if (lat != null && lat != 0 && lng != null && lng != 0)
		{
			pagedParams.put("latitude", lat.toString());
			pagedParams.put("longitude", lng.toString());
			
			pagedParams.put("radius", 10);
		}

		new ApiRequest(url, pagedParams, uiCallback, loadFromCache, saveToCache).execute();
	}

	/**
	 * useCache controls only reading; the response is always saved.
	 */
	public static void fetchUser(String id, ApiCallback uiCallback, boolean useCache)
	{
		final Map<String, Object> params = createBaseParams();
		new ApiRequest(getUserUrl(id), params, uiCallback, useCache, true).execute();
	}

	/**
	 * Sends an empty value for the push preference. loginUser treats any value other than N as
	 * push enabled.
	 */
	public static void resetPushPreference()
	{
		setPreferences(new String[] { "C2DMPush" }, new String[] { "" });
	}
	
	/**
	 * N is the value loginUser reads back as push disabled.
	 */
	public static void disablePushPreference()
	{
		setPreferences(new String[] { "C2DMPush" }, new String[] { "N" });
	}
	
	/**
	 * @param keys - the keys of the user preferences to be set 
	 * @param values - the values of the user preferences in the same order as the keys
	 */
	static void setPreferences(String[] keys, String[] values)
	{
		Map<String, Object> params = createBaseParams();
		// Null arrays or unequal lengths still send the request, but with only the base params and
		// no pref_ keys.
		if (keys != null && values != null && keys.length == values.length)
		{
			for (int i = 0; i < keys.length; i++)
			{
				// Each key gets the pref_ prefix, so C2DMPush is sent as pref_C2DMPush.
				params.put("pref_" + keys[i], values[i]);
			}
		}

		new ApiRequest(getApiUrl("setPreferencesURL"), params, null).execute();
	}

	/**
	 * userId goes both into the URL and into the params. replyToMsgId is sent only when non-blank.
	 */
	public static void messageUser(String userId, String message, String replyMsgId, ApiCallback uiCallback)
	{
		final Map<String, Object> params = createBaseParams();
		params.put("userId", userId);
		params.put("message", message);
		if (StringUtil.isNotBlank(replyMsgId))
		{
			params.put("replyToMsgId", replyMsgId);
		}

		new ApiRequest(String.format(Locale.US, getApiUrl("messageUserURL"), userId), params, uiCallback).execute();
	}

	/**
	 * Fixed page size of 10 with the standard first-page cache rules; the three follower fetches
	 * below follow the same pattern.
	 */
	public static void fetchItemLikedUsers(String itemId, int pageNumber, ApiCallback callback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, 10);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);

		new ApiRequest(String.format(getApiUrl("getItemLikedUsersURL"), itemId), pagedParams, callback, loadFromCache, saveToCache).execute();
	}

	public static void fetchStreamFollowers(String streamId, int pageNumber, ApiCallback callback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, 10);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		new ApiRequest(String.format(getApiUrl("getStreamFollowersURL"), streamId), pagedParams, callback, loadFromCache, saveToCache).execute();
	}
	
	public static void fetchUserFollowers(String userId, int pageNumber, ApiCallback callback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, 10);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		new ApiRequest(String.format(getApiUrl("getUserFollowersURL"), userId), pagedParams, callback, loadFromCache, saveToCache).execute();
	}
	
	public static void fetchUserFollowing(String userId, int pageNumber, ApiCallback callback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, 10);
		boolean saveToCache = (pageNumber == 1); // save only if this is the first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		new ApiRequest(String.format(getApiUrl("getUserFollowingURL"), userId), pagedParams, callback, loadFromCache, saveToCache).execute();
	}

	/**
	 * Asks for one page of up to 1024 entries and always reads and saves the cache.
	 */
	public static void fetchUserFollowingNames(String userId, ApiCallback callback)
	{
		final Map<String, Object> pagedParams = createPagedParams(1, 1024);
		
		new ApiRequest(String.format(getApiUrl("getUserFollowingNamesURL"), userId), pagedParams, callback, true, true).execute();
	}

	/**
	 * useCache controls only reading; the response is always saved.
	 */
	public static void fetchLeaderboard(String type, ApiCallback uiCallback, boolean useCache)
	{
		final Map<String, Object> params = createBaseParams();
		new ApiRequest(getLeaderboardUrl(type), params, uiCallback, useCache, true).execute();
	}

	public static void fetchUserFeeds(int pageNumber, String time, ApiCallback callback, boolean cacheFirstPageOnly)
	{
		// Page size is 5. A non-blank time asks for entries from that time with dir=f. For
		// example, page 1 with a time saves nothing, while page 1 without a time is saved.
		final int pageSize = 5;
		Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		boolean saveToCache = (pageNumber == 1 && StringUtil.isBlank(time)); // save only if this is the whole first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		if (StringUtil.isNotBlank(time))
		{
			pagedParams.put("from", time);
			pagedParams.put("dir", "f");
			Logger.debug("geting more feeds from " + time);
		}

		new ApiRequest(getApiUrl("getUserFeedsURL"), pagedParams, callback, loadFromCache, saveToCache).execute();
	}

	public static void fetchUserActivity(String id, int pageNumber, String time, ApiCallback callback, boolean cacheFirstPageOnly)
	{
		// A blank id becomes messages, which fills the URL placeholder.
		if (StringUtil.isBlank(id)) id = "messages";
		
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, 10);
		boolean saveToCache = (pageNumber == 1 && StringUtil.isBlank(time)); // save only if this is the whole first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		if (StringUtil.isNotBlank(time))
		{
			pagedParams.put("from", time);
			pagedParams.put("dir", "f");
		}

		new ApiRequest(String.format(getApiUrl("getUserActivityURL"), id), pagedParams, callback, loadFromCache, saveToCache).execute();
	}

	public static void fetchUserMessages(String id, int pageNumber, String time, ApiCallback callback, boolean cacheFirstPageOnly)
	{
		// Same from/dir handling and cache rules as fetchUserActivity, with no default for id.
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, 10);
		boolean saveToCache = (pageNumber == 1 && StringUtil.isBlank(time)); // save only if this is the whole first page
		boolean loadFromCache = (cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly);
		
		if (StringUtil.isNotBlank(time))
		{
			pagedParams.put("from", time);
			pagedParams.put("dir", "f");
		}
		new ApiRequest(String.format(getApiUrl("getUserMessagesURL"), id), pagedParams, callback, loadFromCache, saveToCache).execute();
	}

	public static void fetchUserItems(String id, int pageNumber, int pageSize, ApiCallback uiCallback, boolean cacheFirstPageOnly)
	{
		final Map<String, Object> pagedParams = createPagedParams(pageNumber, pageSize);
		// The URL string that deleteItem and ItemUploadRefreshCallback clear from the cache.
		String url = getUserItemsUrl(id);

		boolean saveToCache = cacheFirstPageOnly ? (pageNumber == 1) : cacheFirstPageOnly;
		boolean loadFromCache = (pageNumber == 1);
		
		new ApiRequest(url, pagedParams, uiCallback, saveToCache, loadFromCache).execute();
	}

	/**
	 * Delegates with a null group key, so no groupKey param is sent.
	 */
	public static void uploadItem(String description, String visibility, String filePath, String mimeType, String itemType, 
			Double lat, Double lng, String to, String filter, String border, String tiltShift, String contrast, ApiCallback callback)
	{
		uploadItem(description, visibility, filePath, mimeType, itemType, lat, lng, to, filter, border, tiltShift, contrast, null, callback);
	}

	/** The same upload into a group's feed (groupKey null: no group). */
	public static void uploadItem(String description, String visibility, String filePath, String mimeType, String itemType, 
			Double lat, Double lng, String to, String filter, String border, String tiltShift, String contrast, String groupKey, ApiCallback callback)
	{
		try
		{
			// Only the verify step runs here. The params go to the verify URL, and
			// ItemUploadCallback, wrapped in UiThreadCallback, uploads the file with the same map
			// once verify returns a result.
			final Map<String, Object> params = createBaseParams();
			params.put("description", description);
			if (StringUtil.isNotBlank(groupKey))
			{
				params.put("groupKey", groupKey);
			}
			params.put("visibility", visibility);
			// A coordinate of 0 counts as missing, the same rule the stream fetches use.
			if (lat != null && lat != 0 && lng != null && lng != 0)
			{
				params.put("latitude", lat.toString());
				params.put("longitude", lng.toString());
			}
			params.put("itemType", itemType);
			// Unlike createBaseParams, this puts the token even when it is blank or null.
			params.put("accessToken", AppState.getAccessToken());
			if (StringUtil.isNotBlank(to))
			{
				params.put("shareWith", to);
			}
			if (StringUtil.isNotBlank(filter))
			{
				params.put("filter", filter);
			}
			if (StringUtil.isNotBlank(border))
			{
				params.put("border", border);
			}
			if (StringUtil.isNotBlank(tiltShift))
			{
				params.put("tiltShift", tiltShift);
			}
			if (StringUtil.isNotBlank(contrast))
			{
				params.put("hsbc", contrast);
			}
			// The callback gets the raw arguments, not the blank-filtered map values, and copies
			// every non-null one onto the history item.
			JsonCallback uiCallback = new ItemUploadCallback(filePath, mimeType, description, visibility, itemType, 
					lat, lng, to, filter, border, tiltShift, contrast, params, callback);

			UiThreadCallback callbackWrapper = new UiThreadCallback(uiCallback);

			ApiRequest request = new ApiRequest(getApiUrl("addItemVerifyURL"), params, callbackWrapper);
			request.execute();
		}
		catch (Exception e)
		{
			// Exceptions are only logged, and the caller's callback is not called.
			Logger.logError(Log.getStackTraceString(e));
		}
	}

	/**
	 * Sends the photo as the field itemFile to the secure API in one request. On success the
	 * current user's cached profile is removed; exceptions are only logged.
	 */
	public static void uploadUserPhoto(String photoPath, String mimeType, ApiCallback callback)
	{
		try
		{
			final Map<String, Object> params = createBaseParams();
			String[] imageFields = new String[] { "itemFile" };
			File[] imageFiles = new File[] { new File(photoPath) };
			String[] imageTypes = new String[] { mimeType };
			String apiUrl = getSecureApiUrl("addUserPhotoURL");

			VoidCallback refreshCallback = new VoidCallback(){
				@Override
				public void onSuccess()
				{
					PreferencesCache.removeUserPreference(getUserUrl(AppState.getUserId()));
				}};
			ApiRequest request = new ApiRequest(apiUrl, params, callback, imageFields, imageFiles, imageTypes, refreshCallback);
			request.execute();
		}
		catch (Exception e)
		{
			Logger.logError(Log.getStackTraceString(e));
		}
	}

	/**
	 * Builds log message in format:
	 * {
	 *     "messageType": <messageType>,
	 *     "appName": <appName>,
	 *     "deviceOS": "android",
	 *     "deviceVendor": <vendorName>,
	 *     "deviceModel": <modelName>,
	 *     "deviceOSVersion": <deviceOSVersion>,
	 *     "appVersion": <appVersion>
	 *     <keyN>: <valueN>
	 * }
	 * 
	 * @param logMessageType - the value of the "messageType" key in the resulting log string 
	 * @param keys - an array of keys for additional parameters, added as [keyN, valueN] pairs.
	 * @param values -an array of values for additional parameters, in the same order as keys.
	 * @return the Json-encoded log
	 */
	private static String buildLogMessage(String logMessageType, String[] keys, String[] values)
	{
		JSONObject log = new JSONObject();

		try
		{
			log.put("messageType", logMessageType);
			// Pairs are added up to the shorter array's length, so 3 keys with 2 values adds 2,
			// and a null array adds none. They go in before the fixed fields, so a pair using a
			// fixed key name is overwritten.
			for(int i = 0; (keys != null && values != null && i < keys.length && i < values.length); i++)
			{
				log.put(keys[i], values[i]);
			}
			log.put("appName", AppState.getContext().getString(R.string.app_name));
			log.put("deviceOS", "android");
			log.put("deviceVendor", DeviceInfo.getManufacturer());
			log.put("deviceModel", DeviceInfo.getModel());
			log.put("deviceOSVersion", DeviceInfo.getOsVersion());
			log.put("appVersion", AppState.appVersion);
		}
		catch (JSONException e)
		{
		}
		// A JSONException stops the filling, and whatever was put so far is still returned.
		return log.toString();
	}
	
	public static void fetchCurrentUser(ApiCallback uiCallback, boolean useCache)
	{
		final Map<String, Object> params = createBaseParams();
		new ApiRequest(getUserUrl(AppState.getUserId()), params, uiCallback, useCache, true).execute();
	}

	/**
	 * A blank site means automatic login with the stored site and logType auto; if no site is
	 * stored either, it returns false without a request. It returns true only when the response's
	 * statusCode is 100. Exceptions after that point are swallowed and true is still returned.
	 */
	public static boolean loginUser(String site)
	{
		String mode = "manual";
		if (StringUtil.isBlank(site))
		{
			site = AppState.getExtSite();
			mode = "auto";
		}
		if (StringUtil.isBlank(site))
		{
			return false;
		}

		// Starts from a new map instead of createBaseParams because the token sent is the one
		// stored for the external site.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessToken", AppState.getSiteAccessToken(site));
		params.put("extSite", site);
		params.put("logMessage", buildLogMessage("UserLogin", null, null));
		params.put("deviceUID", DeviceInfo.getDeviceUuid(AppState.getContext()));
		params.put("phoneType", "android");
		params.put("osVersion", DeviceInfo.getOsVersion());
		params.put("countryCode", AppState.getCountry());
		params.put("locale", AppState.getLocale());
		params.put("appVersion", AppState.appVersion);
		params.put("logType", mode);
		
		if (AppState.isPushEnabled())
		{
			params.put("pushNetwork", "C2DM");
			params.put("pushDeviceToken", AppState.getPushDeviceToken());
		}
		
		String apiUrl = getSecureApiUrl("loginURL");
		ApiRequest request = new ApiRequest(apiUrl, params);
		JSONObject response = request.executeSync();

		// optInt gives 0 for a missing code, so a response without statusCode counts as failure.
		if (response == null || response.optInt("statusCode") != 100)
		{
			return false;
		}
		try
		{
			if (response != null)
			{
				AppState.setExtSite(site);
				AppState.setAccessToken(response.getString("accessToken"));
				AppState.setCurrentUser(UserDesc.fromJson(response));

				// Server overrides are applied after the user and token are stored.
				applyPropertyOverrides(response);
				
				if (response != null)
				{
					JSONObject preferences = response.optJSONObject("preferences");
					// Push stays enabled for any value other than N, including the empty value
					// that resetPushPreference sets.
					if ("N".equals(preferences.optString("C2DMPush")))
					{
						AppState.setPushEnabled(false);
					}
					else
					{
						AppState.setPushEnabled(true);
					}
				}

				if (AppState.needsDeviceRegistration() && !AppState.isDeviceRegistered())
				{
					AppState.registerDevice(AppState.getContext());
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return true;
	}

	/**
	 * The credentials and site go to the secure API with the base params.
	 */
	public static void authenticateUser(String username, String password, String extSite, ApiCallback callback)
	{
		final Map<String, Object> params = createBaseParams();
		params.put("username", username);
		params.put("password", password);
		params.put("extSite", extSite);
		
		new ApiRequest(getSecureApiUrl("authenticateUserURL"), params, callback).execute();
	}

	public static void updateUser(String username, String email, ApiCallback callback)
	{
		final Map<String, Object> params = createBaseParams();
		params.put("username", username);
		params.put("email", email);
		
		new ApiRequest(getSecureApiUrl("updateUserURL"), params, callback).execute();
	}

	public static void forgotPassword(String email, ApiCallback callback)
	{
		final Map<String, Object> params = createBaseParams();
		// The email is sent under the username key.
		params.put("username", email);
		
		new ApiRequest(getSecureApiUrl("forgotPasswordURL"), params, callback).execute();
	}

	public static void saveUser(boolean existingUser, 
			String username, String password, String fullName, 
			String email, String aboutText, ApiCallback uiCallback)
	{
		String apiUrl = null;
		Map<String, Object> params = createBaseParams();
		// existingUser picks update or create. Update sends the fields as flat params with the
		// stored external site. Create packs them into one JSON string in userData with extSite
		// SZ.
		if (existingUser)
		{
			apiUrl = getSecureApiUrl("updateUserURL");
			params.put("logMessage", buildLogMessage("UserUpdate", null, null));			
			params.put("extSite", AppState.getExtSite());
			params.put("username", username);
			params.put("email", email);
			params.put("password", password);
			if (StringUtil.isNotBlank(fullName))
			{
				params.put("fullname", fullName);
			}
			if (StringUtil.isNotBlank(aboutText))
			{
				params.put("aboutMe", aboutText);
			}
		}
		else
		{
			apiUrl = getSecureApiUrl("createUserURL");
			params.put("logMessage", buildLogMessage("UserCreate", null, null));
			params.put("extSite", "SZ");
			try
			{
				JSONObject userData = new JSONObject();
				userData.put("username", username);
				userData.put("email", email);
				userData.put("password", password);
				if (StringUtil.isNotBlank(fullName))
				{
					userData.put("fullname", fullName);
				}
				if (StringUtil.isNotBlank(aboutText))
				{
					userData.put("aboutMe", aboutText);
				}
				params.put("userData", userData.toString());
			}
			catch (Exception e)
			{
			}
		}
		// Device fields are added for both branches, and sk carries the device UUID a second time.
		params.put("deviceUID", DeviceInfo.getDeviceUuid(AppState.getContext()));
		params.put("phoneType", "android");
		params.put("osVersion", DeviceInfo.getOsVersion());
		params.put("countryCode", AppState.getCountry());
		params.put("appVersion", AppState.appVersion);
		params.put("locale", AppState.getLocale());
		params.put("sk", DeviceInfo.getDeviceUuid(AppState.getContext()));
		
		String[] imageFields = null;
		File[] imageFiles = null;
		String[] imageTypes = null;
		if (StringUtil.isNotBlank(null))
		{
			imageFields = new String[] { "userPhoto" };
			imageFiles = new File[] { new File((String) null) };
			imageTypes = new String[] { null };
		}
		
		ApiRequest request = new ApiRequest(apiUrl, params, uiCallback, imageFields, imageFiles, imageTypes, null);
		request.execute();
	}

	public static boolean logout()
	{
		// clear local cache
		AppState.setCurrentUser(null);
		// Local user and site are cleared before the request is built, and true comes back without
		// waiting for the server.
		AppState.setExtSite(null);

		Map<String, Object> params = createBaseParams();
		params.put("deviceUID", DeviceInfo.getDeviceUuid(AppState.getContext()));
		params.put("appVersion", AppState.appVersion);
		if (AppState.isPushEnabled())
		{
			params.put("pushNetwork", "C2DM");
			params.put("pushDeviceToken", AppState.getPushDeviceToken());
		}
		new ApiRequest(getSecureApiUrl("logoutURL"), params, null).execute();
		return true;
	}

	/**
	 * Returns true as soon as the request is queued, whatever the server answers.
	 */
	public static boolean registerForPush(String pushDeviceToken)
	{
		Map<String, Object> params = createBaseParams();
		params.put("deviceUID", DeviceInfo.getDeviceUuid(AppState.getContext()));
		params.put("appVersion", AppState.appVersion);
		params.put("pushNetwork", "C2DM");
		params.put("pushDeviceToken", pushDeviceToken);
		new ApiRequest(getSecureApiUrl("registerForPushURL"), params, null).execute();
		return true;
	}

	/**
	 * Sends no token, only the device UUID and push network, and returns true at once.
	 */
	public static boolean unregisterFromPush()
	{
		Map<String, Object> params = createBaseParams();
		params.put("deviceUID", DeviceInfo.getDeviceUuid(AppState.getContext()));
		params.put("pushNetwork", "C2DM");
		new ApiRequest(getSecureApiUrl("unRegisterFromPushURL"), params, null).execute();
		return true;
	}
	
	public static void logAppLaunch()
	{
		Map<String, Object> params = createBaseParams();
		params.put("logMessage", buildLogMessage("AppLaunch", null, null));
		params.put("deviceUID", DeviceInfo.getDeviceUuid(AppState.getContext()));
		params.put("phoneType", "android");
		params.put("osVersion", DeviceInfo.getOsVersion());
		params.put("locale", AppState.getLocale());
		params.put("appVersion", AppState.appVersion);
		if (AppState.isPushEnabled())
		{
			params.put("pushNetwork", "C2DM");
			params.put("pushDeviceToken", AppState.getPushDeviceToken());
		}

		// The only use of the launch response is to apply its property overrides to AppConfig.
		JsonCallback callback = new JsonCallback()
		{
			@Override
			public void onResponse(JSONObject apiResult, boolean fromCache, boolean cacheIsStale)
			{
				applyPropertyOverrides(apiResult);
			}
		};
		
		new ApiRequest(getSecureApiUrl("appLaunchURL"), params, callback).execute();
	}

	/**
	 * Returns ok on status 100 and the server's message otherwise. It returns an empty string for
	 * a blank token or a null response.
	 */
	public static String linkFacebook(String fbAccessToken)
	{
		String result = "";
		if (StringUtil.isNotBlank(fbAccessToken))
		{
			Map<String, Object> params = createBaseParams();
			params.put("fbAccessToken", fbAccessToken);

			ApiRequest request = new ApiRequest(getApiUrl("linkFacebookURL"), params, null);
			JSONObject response = request.executeSync();

			if (response != null)
			{
				int statusCode = response.optInt("statusCode");
				if (statusCode == 100)
				{
					result = "ok";
				}
				else
				{
					result = response.optString("message");
				}
			}
		}
		return result;
	}

	/**
	 * Returns the server's message whatever the status, or an empty string when no response comes
	 * back.
	 */
	public static String unlinkFacebook()
	{
		String result = "";
		Map<String, Object> params = createBaseParams();

		ApiRequest request = new ApiRequest(getApiUrl("unlinkFacebookURL"), params, null);
		JSONObject response = request.executeSync();

		if (response != null)
		{
			response.optInt("statusCode");
			result = response.optString("message");
		}
		return result;
	}

	/**
	 * Sends no callback, so the result is not reported; unlinkTumblr below works the same way.
	 */
	public static void unlinkTwitter()
	{
		Map<String, Object> params = createBaseParams();
		new ApiRequest(getApiUrl("unlinkTwitterURL"), params, null).execute();
	}

	public static void unlinkTumblr()
	{
		Map<String, Object> params = createBaseParams();
		new ApiRequest(getApiUrl("unlinkTumblrURL"), params, null).execute();
	}
	
	/** Applies the property overrides contained in a server response */
	private static void applyPropertyOverrides(JSONObject response)
	{
		if (response != null)
		{
			// optJSONObject gives null when the key is absent, and that null is passed to
			// setRemoteConfig.
			AppConfig.setRemoteConfig(response.optJSONObject("propertyOverrides"));
		}
	}
	
	/**
	 * Only description is changed on the item; itemId fills the URL.
	 */
	public static void updateItem(String itemId, String message, ApiCallback callback)
	{
		Map<String, Object> params = createBaseParams();
		params.put("description", message);
		new ApiRequest(String.format(Locale.US, getApiUrl("updateItemURL"), itemId), params, callback).execute();
	}

	/**
	 * No callback is given, so the outcome is not reported.
	 */
	public static void flagItem(String itemId, String reason, String text)
	{
		Map<String, Object> params = createBaseParams();
		params.put("reason", reason);
		params.put("description", text);
		new ApiRequest(String.format(Locale.US, getApiUrl("flagItemURL"), itemId), params).execute();
	}

	public static void logFeedback(String feedback, String email)
	{
		Map<String, Object> params = createBaseParams();
		// feedback and email travel inside the JSON logMessage, not as separate params.
		params.put("logMessage", buildLogMessage("UserFeedback", new String[] { "feedback", "email" }, new String[] { feedback, email }));
		params.put("deviceUID", DeviceInfo.getDeviceUuid(AppState.getContext()));

		new ApiRequest(getSecureApiUrl("logURL"), params).executeSync();
	}

	/**
	 * Synchronous, like logFeedback: sends a crash report's fields inside the JSON log message.
	 */
	public static void logCrashReport(String[] fields, String[] values)
	{
		Map<String, Object> params = createBaseParams();
		// Pairs follow buildLogMessage's rules, so a field named like a fixed key is replaced by
		// that key's value.
		params.put("logMessage", buildLogMessage("CrashReport", fields, values));
		params.put("deviceUID", DeviceInfo.getDeviceUuid(AppState.getContext()));

		new ApiRequest(getSecureApiUrl("logURL"), params).executeSync();
	}
}
