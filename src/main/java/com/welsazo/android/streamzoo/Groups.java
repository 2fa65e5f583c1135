/*
 * Shows the current user's groups, or a slide overview when the user has no groups and no search
 * is running, and offers a search box that queries the server for groups. setFragmentAnimation
 * drives everything: it first picks the overview or the list through updateContentView. Then, when
 * isBusy() allows, it loads a server search page into searchHandler, a cached list of earlier
 * selected groups, or the default group pages into loadMoreHandler. The searching flag and
 * searchQuery, set by performSearch and cleared by the clear button, decide which of those three
 * loads runs. onGroupSelected fills the cache that a blank search reads back, and a broadcast
 * keeps each listed group's relation status current.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;

import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.GroupParser;
import com.welsazo.android.streamzoo.model.UserDesc;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.welsazo.android.core.AppSettings;

/*
 * Lets the current user search groups. While the user has no groups
 * and no search is running, an overview is shown instead of the list.
 */
public class Groups extends VLSBaseFragmentActivity implements
        View.OnClickListener, GroupListFragment.GroupSelectListener {

    /**
     * Trimmed text of the last submitted search. When it is blank, a search shows cached
     * selections instead of querying the server.
     */
    private String searchQuery = "";

    private GroupListFragment listFragment;
    private UserDesc currentUser = null;

    ViewGroup listContainer;
    ViewGroup overviewContainer;
    /**
     * setFragmentAnimation reads both flags: overviewShown blocks any list load, and searching
     * chooses a search over the default group list.
     */
    private boolean overviewShown = true;
    private boolean searching = false;
    private android.view.View searchBar;

    protected AutoCompleteTextView searchBox;
    protected ImageView searchClear;
    private ViewPager pager;
    private CirclePageIndicator indicator;

    /**
     * Runs for every server search page. A query is stored as a suggestion only when its response
     * added at least one group, so searches with no results never reach the dropdown. Progress
     * stays on screen only for a stale cached copy; every other response hides it.
     */
    private ActionTarget searchHandler = new ApiRequest(new ResponseCallback() {
        @Override
        public void onResponse(JSONObject response, boolean fromCache,
                boolean cacheIsStale) {
            getDelegate().showSearchResults();
            if (listFragment.applyResponse(response, fromCache, "groups") > 0) {
                AppSetup.addToStringList("group_search_suggestions", searchQuery, false, false,
                        AppSettings.getSuggestionLimit());
            }
            // The dropdown is reloaded after the possible addition above, so a query that just
            // found groups is offered as a suggestion at once.
            loadSearchSuggestions();
            if (!fromCache || !cacheIsStale) {
                getDelegate().hideProgress();
            }
        }
    });

    /**
     * Receives pages of the default group list. It adds them to the list but, unlike
     * searchHandler, never records a suggestion. Progress is hidden unless the response is a stale
     * cached copy.
     */
    private ActionTarget loadMoreHandler = new ApiRequest(new ResponseCallback() {
        @Override
        public void onResponse(JSONObject response, boolean fromCache,
                boolean cacheIsStale) {
            listFragment
                    .applyResponse(response, fromCache, "groups");
            if (!fromCache || !cacheIsStale) {
                getDelegate().hideProgress();
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups);
        getDelegate().setHeaderTitleResource(R.string.groups);
        restoreDelegateState(savedInstanceState);
        getDelegate().setupActionBar();
        getDelegate().setOverviewContainer(R.id.group_overview_container);

        currentUser = AppState.getCurrentUser();

        // Without a current user there is nothing to show, so the activity closes before any
        // fragment or view is set up.
        if (currentUser == null) {
            finish();
            return;
        }

        // The list fragment is attached here, but no content is loaded yet. The first load comes
        // from the delayed call in onResume.
        listFragment = new GroupListFragment(this, false);
        listFragment.setHideEmptyView(true);
        showListFragment(listFragment, false);

        View menu = getDelegate().showNextButton(R.string.create_group);
        if (menu != null) {
            menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getDelegate().startCreateGroup();
                }
            });
        }

        listContainer = (ViewGroup) findViewById(R.id.listFragmentContainer);
        overviewContainer = (ViewGroup) findViewById(R.id.group_overview_container);
        // showOverview and showGroupList dereference both containers, so the activity closes if
        // either one is missing.
        if (listContainer == null || overviewContainer == null) {
            finish();
            return;
        }
        setupSearchBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load is deferred by 50 ms on the root view and wrapped by the delegate.
        // setFragmentAnimation then chooses the overview or the list and starts the matching
        // request, using the inherited animateFragments flag.
        findViewById(R.id.activityRoot).postDelayed(
                getDelegate().wrapRunnable(new Runnable() {
                    @Override
                    public void run() {
                        setFragmentAnimation(animateFragments);
                    }
                }), 50);
    }

    private void setupSearchBar() {
        searchBar = findViewById(R.id.searchBar);
        if (searchBar != null) {
            searchBox = (AutoCompleteTextView) findViewById(R.id.searchbox);
            searchClear = (ImageView) findViewById(R.id.searchClear);
            if (searchBox != null) {
                searchBox.setHint(R.string.search_groups_hint);
                // The keyboard is requested at once, so the user can start typing a search
                // straight away.
                getDelegate().getKeyboardHelper().showKeyboard(activity,
                        searchBox, 0);

                searchBox.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode,
                            KeyEvent event) {
                        // Only the key-down half of Enter triggers a search, so one press searches
                        // once. Returning false leaves the event unconsumed.
                        if ((keyCode == KeyEvent.KEYCODE_ENTER)
                                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                            performSearch();
                        }
                        return false;
                    }
                });
                if (searchClear != null) {
                    searchClear.setVisibility(View.GONE);
                    searchClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing resets the query, the list and the searching flag before
                            // setFragmentAnimation(false). That call then shows the overview if
                            // the user has no groups, or reloads the default group list otherwise.
                            searchQuery = "";
                            searchBox.setText("");
                            getListFragment().reset();
                            searching = false;
                            getDelegate().clearSearchResults();
                            searchBox.requestFocus(); // bring back the
                                                      // soft keyboard;
                            isBusy();
                            setFragmentAnimation(false);
                        }
                    });
                }
            }
            if (searchBox != null) {
                searchBox.requestFocus(); // bring soft keyboard
            }
        }
    }

    /**
     * This runs on every showOverview call, so the pager gets a fresh slide adapter each time the
     * overview appears.
     */
    private void setupOverview() {
        Button createBtn = (Button) findViewById(R.id.createGroup);
        if (createBtn != null) {
            createBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    getDelegate().startCreateGroup();
                }
            });
        }

        pager = (ViewPager) findViewById(R.id.overviewViewPager);
        if (pager != null) {
            pager.setAdapter(new Overview.SlidePagerAdapter(createOverviewSlides(),
                    activity, null));
            indicator = (CirclePageIndicator) findViewById(R.id.overviewCircleIndicator);
            if (indicator != null) {
                indicator.setViewPager(pager);
                indicator.setRadius(getResources().getDimensionPixelSize(
                        R.dimen.circle_page_indicator_size));
                // These are fixed opaque ARGB colours for the unselected dots, the selected dot
                // and the outline, with a stroke width of 0.
                indicator.setPageColor(0xFF4F5153);
                indicator.setFillColor(0xFF006699);
                indicator.setStrokeColor(0xFF003366);
                indicator.setStrokeWidth(0);
            }
        }
    }

    /**
     * Slides appear in list order, so the pager starts with overview_slide_3 and ends with
     * overview_slide_6.
     */
    private List<Overview.Slide> createOverviewSlides() {
        List<Overview.Slide> slides = new ArrayList<Overview.Slide>();
        slides.add(new Overview.Slide(activity, "overview_slide_3",
                R.string.overview_title3, R.string.overview_desc3));
        slides.add(new Overview.Slide(activity, "overview_slide_2",
                R.string.overview_title2, R.string.overview_desc2));
        slides.add(new Overview.Slide(activity, "overview_slide_4",
                R.string.overview_title4, R.string.overview_desc4));
        slides.add(new Overview.Slide(activity, "overview_slide_5",
                R.string.overview_title5, R.string.overview_desc5));
        slides.add(new Overview.Slide(activity, "overview_slide_6",
                R.string.overview_title6, R.string.overview_desc6));
        return slides;
    }

    /**
     * When the stored list is missing or empty, the box is left untouched and any earlier adapter
     * stays in place. Otherwise the suggestions replace the dropdown adapter with a threshold of
     * 0.
     */
    private void loadSearchSuggestions() {
        if (searchBox != null) {
            String[] suggestions = AppSetup.getStringList("group_search_suggestions", false);
            if (searchBox != null && suggestions != null
                    && suggestions.length != 0) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        activity, R.layout.autocomplete_simple_dropdown,
                        suggestions);
                searchBox.setAdapter(adapter);
                searchBox.setThreshold(0);
            }
        }
    }

    /**
     * Requires the search box and clear button found by setupSearchBar. searching is set before
     * setFragmentAnimation, so updateContentView switches to the list even for a user with no
     * groups. For example, typing " cats " stores "cats" and requests a search page for it from
     * the reset list.
     */
    public void performSearch() {
        loadSearchSuggestions();
        searchBox.clearFocus();
        searchQuery = searchBox.getText().toString().trim();

        searching = true;
        getListFragment().reset();
        refreshContent();
        searchClear.setVisibility(View.VISIBLE);
        getDelegate().getKeyboardHelper().hideKeyboard(0);
        setFragmentAnimation(false);
    }

    public void showOverview() {
        overviewShown = true;
        setupOverview();
        overviewContainer.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
    }

    // replace overview with search listview
    public void showGroupList() {
        overviewShown = false;
        listContainer.setVisibility(View.VISIBLE);
        overviewContainer.setVisibility(View.GONE);
    }

    /**
     * Example: a user with 0 groups sees the overview until a search starts, and the list after
     * that. A user with any groups always gets the list.
     */
    public void updateContentView() {
        if (currentUser.getNumGroups() > 0 || searching) {
            showGroupList();
        } else {
            showOverview();
        }
    }

    @Override
    public void setFragmentAnimation(boolean animate) {
        updateContentView();

        // Nothing is requested when isBusy() is false or when the overview is showing. The
        // superclass call below still runs in every case.
        if (isBusy()) {
            if (!overviewShown) {
                replaceListFragment(getListFragment());
                if (searching) {
                    // A blank search, such as Enter on an empty box, shows groups the user
                    // selected earlier from the local cache instead of querying the server.
                    if (StringUtil.isNotBlank(searchQuery)) {
                        getDelegate().showTitleProgress();
                        GroupApi.searchGroups(searchQuery, listFragment.getPage(),
                                searchHandler);
                    } else {
                        loadCachedSearch("searchedGROUPSCache", searchHandler);
                    }
                } else {
                    // The default list fetches the page after getNextPageId(). It hides the clear
                    // button, since no search is active, and passes animate through to the
                    // request.
                    getDelegate().showTitleProgress();
                    getDelegate().prepareDefaultList();
                    searchClear.setVisibility(View.GONE);
                    GroupApi.getGroups(listFragment.getNextPageId(), 0,
                            loadMoreHandler, animate);
                }
            }
        }
        super.setFragmentAnimation(animate);
    }

    @Override
    public void onClick(View v) {
        // Any click with a non-null view starts a search with the box's current text.
        if (v != null) {
            performSearch();
        }
    }

    @Override
    public VlsListFragment getListFragment() {
        return listFragment;
    }

    /**
     * The cache is read on a new thread, and the target's callback runs on the UI thread, since it
     * updates the list. The call passes cached=false and isLast=false, so the handler hides
     * progress. A missing cache, or a null target, delivers nothing.
     */
    private void loadCachedSearch(final String cache, final ActionTarget target) {
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject response = AppSetup.loadCachedJson(cache, false);
                if (response != null && target != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            target.getCallback().onResponse(response, false, false);
                        }
                    });
                }
            }
        });
        loadThread.start();
    }

    @Override
    public void onGroupSelected(GroupDesc group) {
        if (group != null) {
            // Adds the chosen group to the cache that a blank search reads back, capped at the
            // configured search cache limit.
            GroupParser.addToSearchCache(group,
                    "searchedGROUPSCache",
                    "groups",
                    AppSettings.getSearchCacheLimit());
        }
    }

    /**
     * The group extra is keyed by the package name plus "group". The bundle must be non-null.
     */
    private GroupDesc getGroupFromBundle(final Bundle bundle) {
        return (GroupDesc) bundle
                .getParcelable(getPackageName() + "group");
    }

    @Override
    public String[] getReceiverActions() {
        // Subscribes only to the one action that onBroadcastReceived handles.
        return new String[] {
                "com.welsazo.android.streamzoo.user.group.info.changed"
        };
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        if (intent != null) {
            if ("com.welsazo.android.streamzoo.user.group.info.changed".equals(intent.getAction())) {
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    GroupDesc intentGroup = getGroupFromBundle(bundle);
                    if (intentGroup != null) {
                        intentGroup.getDescription();
                        // Every entry with the broadcast group's key is checked, and matches whose
                        // status is unchanged are left alone. On a status change the entry is
                        // replaced. If its row is on screen, that row is rebound and invalidated;
                        // an off-screen entry shows the new data when it is next bound.
                        for (int i = 0; i < listFragment
                                .getItemCount(); i++) {
                            Object item = listFragment.getItemAt(i);
                            if (item != null
                                    && item instanceof GroupDesc) {
                                GroupDesc group = (GroupDesc) item;
                                // getGroupKey and getGroupRelStatus of the broadcast group are used
                                // without null checks.
                                if (intentGroup.getGroupKey().equals(
                                        group.getGroupKey())) {
                                    if (!intentGroup.getGroupRelStatus().equals(
                                            group.getGroupRelStatus())) {
                                        listFragment.setItemAt(
                                                intentGroup, i);
                                        View v = listFragment
                                                .getVisibleChildAt(i);
                                        if (v != null) {
                                            listFragment.bindItem(v,
                                                    intentGroup,
                                                    i);
                                            v.invalidate();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
