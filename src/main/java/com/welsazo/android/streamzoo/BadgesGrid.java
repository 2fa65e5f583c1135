/*
 * Shows badges in a paged grid titled from a string resource; whenever auto-loading is set while
 * the helper is ready, the helper is stopped and the current page is fetched through a callback
 * run on the UI thread.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.widget.AdapterView;

public class BadgesGrid extends BadgesGridView implements AdapterView.OnItemClickListener {
	private ApiCallback badgesCallback = new UiThreadCallback(new BadgesCallback(this));

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.badges);
		super.onCreate(savedInstanceState);

		getHelper().setHeaderTitleResource(R.string.badges);
	}

	@Override
	public void onResume() {
		super.onResume();
		HeaderButtons.bindHeaderButtons(this);
	}

	@Override
	public void setAutoLoad(boolean autoLoad) {
		if (isHelperReady()) {
			stopHelper();
			ServerApi.fetchBadges(getCurrentPage(), pageSize, badgesCallback,
					autoLoad);
		}
		super.setAutoLoad(autoLoad);
	}
}
