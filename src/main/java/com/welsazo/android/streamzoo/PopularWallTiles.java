/*
 * Shows the popular items wall as a tile list. onCreate builds an ItemTileListFragment, registers
 * it as the list fragment and sets up the header. Each setFragmentAnimation call made while
 * isBusy() is true requests a page of popular items, and pageLoader feeds the response back into
 * that fragment.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;

import com.welsazo.android.core.AppSettings;

import org.json.JSONObject;

public class PopularWallTiles extends VLSBaseFragmentActivity {

	private ItemTileListFragment itemTilesFragment;
	private String pagePurpose;
	/**
	 * Read once when the activity object is built, so every popular-items request from this
	 * instance uses the same page size.
	 */
	int pageSize = AppSettings.getPageSize();

	protected ActionTarget pageLoader = new ApiRequest(new ApiCallback() {

		@Override
		public void onResponse(JSONObject obj, boolean fromCache, boolean cacheIsStale) {

			// The response's "items" array goes to whichever fragment getListFragment returns,
			// which is itemTilesFragment once onCreate has run.
			getListFragment().applyResponse(obj, fromCache, "items");
			// stopLoading runs unless the response is a stale cached copy, which leaves the
			// loading state untouched.
			if (!fromCache || !cacheIsStale) {
				getDelegate().stopLoading();
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.popularwalltile);

		getDelegate().setHeaderTitleResource(R.string.popular);

		Bundle states = restoreDelegateState(savedInstanceState);
		if (states != null) {
			this.pagePurpose = states.getString(this.getPackageName() + "purpose");
		}

		itemTilesFragment = new ItemTileListFragment(this);
		itemTilesFragment.showStatus = false;
		itemTilesFragment.setSource("fromPopularWall");
		setListFragment(itemTilesFragment);

		getDelegate().setupHeader();
	}


	@Override
	public void onResume() {
		super.onResume();
		setFragmentAnimation(animateFragments);
		getDelegate().setupActionBar();
	}


	@Override
	public void setFragmentAnimation(boolean turnOn) {

		// A fetch goes out only while busy, for the page the list fragment reports, with turnOn
		// passed through to GroupApi.
		if (isBusy()) {

			getDelegate().showTitleProgress();
			GroupApi.getPopularItems(getListFragment().getPage(), pageSize, pageLoader, turnOn);
		}

		super.setFragmentAnimation(turnOn);
	}

	@Override
	public VlsListFragment getListFragment() {
		return itemTilesFragment;
	}
}
