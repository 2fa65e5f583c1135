/*
 * Ranks users by points for a day, week or month period, chosen with three tab views. A tab click
 * records the period and the selected tab, then setAutoLoad resets paging and fetches that
 * period's leaderboard, and decorateItemView draws each row. advancePage wires the tabs, creates
 * the adapter once and installs a callback that removes the cached preference entries of all three
 * leaderboard URLs.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.UserDesc;

public class Leaderboard extends UserListView implements View.OnClickListener {

    /**
     * Period sent to fetchLeaderboard; onClick sets it to day, week or month, and a blank value
     * falls back to day.
     */
    private String period = "day";
    private View selectedTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.leaderboard);
        super.onCreate(savedInstanceState);
        getHelper().setHeaderTitleResource(R.string.leaderboard);
        releaseHelper();
        advancePage();
    }

    @Override
    public final void advancePage() {
        View thisDay = findViewById(R.id.thisDay);
        if (thisDay != null) {
            thisDay.setOnClickListener(this);
            // The day tab is the default selection until another tab is chosen.
            if (selectedTab == null) {
                selectedTab = thisDay;
            }
        }
        View thisWeek = findViewById(R.id.thisWeek);
        if (thisWeek != null) {
            thisWeek.setOnClickListener(this);
        }
        View thisMonth = findViewById(R.id.thisMonth);
        if (thisMonth != null) {
            thisMonth.setOnClickListener(this);
        }
        if (adapter == null) {
            // Created once; later page advances reuse the same adapter.
            adapter = new ItemAdapter(this, R.layout.leaderboardlistitem);
            setListAdapter(adapter);
        }
        super.advancePage();

        // Replaced on each page advance. It removes the cached preference stored under every one
        // of the three leaderboard URLs, not only the current period's.
        callback = new VoidCallback() {
            @Override
            public final void execute() {
                PreferencesCache.removeUserPreference(ServerApi.getLeaderboardUrl("day"));
                PreferencesCache.removeUserPreference(ServerApi.getLeaderboardUrl("week"));
                PreferencesCache.removeUserPreference(ServerApi.getLeaderboardUrl("month"));
            }
        };
    }

    @Override
    public final void setAutoLoad(boolean purgeCache) {
        // Reapplies the selected state so the current tab shows as chosen, including the day tab
        // picked by default.
        if (selectedTab != null) {
            selectedTab.setSelected(true);
        }
        if (isDataReady()) {
            stopHelper();
            resetPaging();
            if (StringUtil.isBlank(period)) {
                period = "day";
            }
            ServerApi.fetchLeaderboard(period, leaderboardCallback, purgeCache);
        }
        super.setAutoLoad(purgeCache);
    }

    @Override
    public final View decorateItemView(View v, Object item, int position) {
        //set the rank, user name and points
        if (item != null && item instanceof UserDesc) {
            UserDesc desc = (UserDesc) item;
            // Background and padding are set on every call, before the id check below, so the
            // current user's row is highlighted and every other row gets the plain background.
            if (AppState.isCurrentUser(desc.getUserId())) {
                v.setBackgroundResource(R.drawable.list_selector_background_highlighted);
            } else {
                v.setBackgroundResource(R.drawable.list_selector_background);
            }
            v.setPadding(5, 5, 5, 5);

            // The tag holds the user id last bound; a match returns early and skips the text
            // updates.
            if (desc.getId().equals(v.getTag())) {
                return v;
            }
            v = super.decorateItemView(v, item, position);
            v.setTag(desc.getId());

            TextView topText = (TextView) v.findViewById(R.id.topText);
            TextView bottomText = (TextView) v.findViewById(R.id.bottomText);
            TextView counter = (TextView) v.findViewById(R.id.counter);
            if (counter != null) {
                // Rank comes from list position: position 0 shows 1, and position 9 shows 10.
                counter.setText("" + (position + 1));
            }
            if (topText != null) {
                topText.setText(desc.getUsername());
            }

            if (bottomText != null) {
                bottomText.setText(getString(R.string.number_of_points, desc.getPoints()));
            }
        }
        return v;
    }

    private ApiCallback leaderboardCallback = new UiThreadCallback(new LeaderboardCallback(this));

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (selectedTab != null) {
                selectedTab.setSelected(false);
            }
            selectedTab = v;
            // An id outside the three tabs still becomes selectedTab but leaves period unchanged.
            switch (v.getId()) {
                case R.id.thisDay:
                    period = "day";
                    break;
                case R.id.thisWeek:
                    period = "week";
                    break;
                case R.id.thisMonth:
                    period = "month";
                    break;
            }
            // Paging restarts from the first page before the reload for the new period.
            resetPaging();
            setAutoLoad(autoLoad);
        }
    }
}
