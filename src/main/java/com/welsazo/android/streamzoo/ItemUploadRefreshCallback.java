/*
 * Runs after a successful upload and removes the current user's cached stream and item lists.
 */
package com.welsazo.android.streamzoo;

final class ItemUploadRefreshCallback extends VoidCallback
{
	private ItemUploadCallback owner;
	
	ItemUploadRefreshCallback(ItemUploadCallback owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onSuccess()
	{
		PreferencesCache.removeUserPreference(ServerApi.getUserStreamsUrl(AppState.getUserId()));
		PreferencesCache.removeUserPreference(ServerApi.getUserItemsUrl(AppState.getUserId()));
	}
}
