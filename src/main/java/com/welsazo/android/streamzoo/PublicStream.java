/*
 * Shows the public stream list with three tabs (trending, popular, latest), each mapped to a feed
 * filter string. A tab click in onClick sets the filter, marks that view as the selected tab,
 * resets paging and calls setAutoLoad. setAutoLoad picks which server fetch to run for the current
 * page. advancePage marks the trending tab as selected and sets the filter to "now" before the
 * superclass advances.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.common.util.StringUtil;

public class PublicStream extends StreamsListView implements View.OnClickListener {
    private View selectedTab;
    /**
     * Filter sent to the server: "now" for trending, "all" for popular, "latest" for latest; a
     * blank value is replaced from config in setAutoLoad.
     */
    private String feedFilter = AppConfig.getStringOr("defaultTrendingFilter", "now");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.publicstreams);
        super.onCreate(savedInstanceState);
        getHelper().setHeaderTitleResource(R.string.streams);
        getHelper().hideCameraButton();
        getHelper().showSearchButton();
        advancePage();
    }

    @Override
    public final void advancePage() {
        final View trendingButton = findViewById(R.id.trending);
        if (trendingButton != null) {
            trendingButton.setOnClickListener(this);
            // Trending is the tab marked selected by default; setAutoLoad highlights whatever view
            // this field holds.
            selectedTab = trendingButton;
        }
        final View popularButton = findViewById(R.id.popular);
        if (popularButton != null) {
            popularButton.setOnClickListener(this);
        }
        final View latestButton = findViewById(R.id.latest);
        if (latestButton != null) {
            latestButton.setOnClickListener(this);
        }
        // Each advance returns the filter to trending, matching the tab selected above.
        feedFilter = "now";
        super.advancePage();
    }

    @Override
    public final void setAutoLoad(boolean autoLoadNow) {
        if (selectedTab != null) {
            selectedTab.setSelected(true);
        }
        // Nothing is fetched until the list reports its data ready, but the superclass call below
        // runs either way.
        if (isDataReady()) {
            stopHelper();
            if (StringUtil.isBlank(feedFilter)) {
                feedFilter = AppConfig.getStringOr("defaultTrendingFilter", "now");
            }
            // Only "latest" goes to the public-streams call, with an empty query; "now" and "all"
            // both go to the trending call, e.g. tapping popular fetches trending streams with
            // "all".
            if ("latest".equals(feedFilter)) {
                ServerApi.fetchPublicStreams(feedFilter, "", getCurrentPage(), streamsCallback, autoLoadNow);
            } else {
                ServerApi.fetchTrendingStreams(feedFilter, getCurrentPage(), streamsCallback, autoLoadNow);
            }

        }
        super.setAutoLoad(autoLoadNow);
    }

    @Override
    public void onClick(final View selectedView) {
        if (selectedView != null) {
            if (selectedTab != null) {
                selectedTab.setSelected(false);
            }
            selectedTab = selectedView;
            // A view id other than the three tabs keeps the previous filter but still resets
            // paging and reloads.
            switch (selectedView.getId()) {
                case R.id.trending:
                    feedFilter = "now";
                    break;
                case R.id.popular:
                    feedFilter = "all";
                    break;
                case R.id.latest:
                    feedFilter = "latest";
                    break;
            }
            // Paging is reset before the reload so the fetch in setAutoLoad starts from the reset
            // page for the new filter.
            resetPaging();
            setAutoLoad(autoLoad);
        }
    }
}
