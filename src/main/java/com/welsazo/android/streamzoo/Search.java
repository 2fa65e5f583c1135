/*
 * Search screen that hosts stream search and user search as tabs 0 and 1, switched by its own two
 * buttons instead of the tab indicators. The search box text is handed to the current tab's
 * activity through StringCallback.onResult, then that activity is reset, refreshed and told to
 * load. The starting tab comes from a purpose string read from saved state or the intent, and
 * onSaveInstanceState writes it back from the selected button. Every tab activity must implement
 * both StringCallback and AuthenticatedActivity, since the current one is cast to each.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.welsazo.android.common.util.StringUtil;

/**
 * search activity
 *
 */
public class Search extends VLSBaseTabActivity implements View.OnClickListener {

    InputMethodManager inputMethodManager;
    protected EditText searchBox;
    /**
     * Last submitted text; while it is blank, switching tabs shows that tab's hint.
     */
    String query = "";
    private View searchBar;
    private ImageView clearButton;
    private View selectedTab;
    /**
     * Either "userSearch" or "streamSearch", keyed by the package name plus "purpose".
     */
    private String purpose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.search);
        super.onCreate(savedInstanceState);
        // Saved state wins over the launching intent, so after recreation the tab saved in
        // onSaveInstanceState is restored.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null) {
            purpose = savedInstanceState.getString(getPackageName() + "purpose");
        }
        // A missing or blank purpose opens the stream tab.
        if (StringUtil.isBlank(purpose)) {
            purpose = "streamSearch";
        }
        getHelper().hideCameraButton();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //Add tabs, the order of which is determined by the calling of "addTab(..)" method.
        final TabHost tabHost = getTabHost();
        // Tab for Streams
        Intent streamIntent = new Intent().setClass(this, SearchStream.class);
        // Tabs are added in a fixed order, streams at index 0 and users at index 1, which
        // selectTab and the clear handler rely on.
        tabHost.addTab(tabHost.newTabSpec("SearchStreams").setIndicator("SearchStreams").setContent(streamIntent));

        // Tab for Users
        Intent usersIntent = new Intent().setClass(this, SearchUser.class);
        tabHost.addTab(tabHost.newTabSpec("SearchUsers").setIndicator("SearchUsers").setContent(usersIntent));
        final View search = getHelper().showNextButton(R.string.search);
        if (search != null) {
            search.setOnClickListener(new android.view.View.OnClickListener() {
                public final void onClick(final View v) {
                    performSearch();
                }
            });
        }

        searchBar = findViewById(R.id.searchBar);
        if (searchBar != null) {
            searchBar.setVisibility(View.VISIBLE);
            searchBox = (EditText) findViewById(R.id.searchbox);
            clearButton = (ImageView) findViewById(R.id.searchClear);
            if (searchBox != null) {
                searchBox.setHint(R.string.search_streams_hint);
                inputMethodManager.showSoftInput(searchBox, 0);
                searchBox.setOnKeyListener(new View.OnKeyListener() {
                    public final boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
                        // If the event is a key-down event on the "enter" button
                        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                            performSearch();
                            
                        }
                        return false;
                    }
                });
                if (clearButton != null) {
                    // The clear button stays hidden until performSearch first shows it.
                    clearButton.setVisibility(View.GONE);
                    clearButton.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View v) {
                            // Clearing empties the query and box, restores the current tab's hint,
                            // resets that tab's paging and brings the keyboard back.
                            query = "";
                            searchBox.setText("");
                            switch (getTabHost().getCurrentTab()) {
                                case 0:
                                    if (StringUtil.isBlank(query)) {
                                        searchBox.setHint(R.string.search_streams_hint);
                                    }
                                    break;
                                case 1:
                                    if (StringUtil.isBlank(query)) {
                                        searchBox.setHint(R.string.search_users_hint);
                                    }
                                    break;
                            }
                            ((AuthenticatedActivity) getCurrentActivity()).resetPaging();
                            inputMethodManager.showSoftInput(searchBox, 0);
                            searchBox.requestFocus();
                            
                        }
                    });
                }
            }
            if (searchBox != null) {
                searchBox.requestFocus();
            }
        }
        final View users = findViewById(R.id.searchUsers);
        if (users != null) {
            users.setOnClickListener(this);
            if ("userSearch".equals(purpose)) {
                selectedTab = users;
            }
        }
        final View streams = findViewById(R.id.searchStreams);
        if (streams != null) {
            streams.setOnClickListener(this);
            if ("streamSearch".equals(purpose)) {
                selectedTab = streams;
            }
        }
        // The button chosen by purpose above decides the starting tab, e.g. "userSearch" selects
        // the users button and tab 1.
        selectTab(selectedTab.getId());
        
    }

    /**
     * The trimmed text goes to the current tab first, which stores it and resets its paging; then
     * paging is reset and the helper refreshed, and setAutoLoad(false) starts the fetch, which the
     * tab skips for a blank query.
     */
    public final void performSearch() {
        searchBox.clearFocus();
        query = searchBox.getText().toString().trim();
        ((StringCallback) getCurrentActivity()).onResult(query);
        ((AuthenticatedActivity) getCurrentActivity()).resetPaging();
        ((AuthenticatedActivity) getCurrentActivity()).refreshHelper();
        ((AuthenticatedActivity) getCurrentActivity()).setAutoLoad(false);
        // Shown after any search, including an empty one, and the keyboard is hidden.
        clearButton.setVisibility(View.VISIBLE);
        inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    /**
     * After switching, the current query is passed to the newly shown tab and a load started, so
     * the same search runs again in the other list.
     */
    private void selectTab(final int id) {
        switch (id) {
            case R.id.searchStreams :
                getTabHost().setCurrentTab(0);
                if (StringUtil.isBlank(query)) {
                    searchBox.setHint(R.string.search_streams_hint);
                }
                break;
            case R.id.searchUsers :
                getTabHost().setCurrentTab(1);
                if (StringUtil.isBlank(query)) {
                    searchBox.setHint(R.string.search_users_hint);
                }
                break;
        }
        if (selectedTab != null) {
            selectedTab.setSelected(true);
        }
        ((StringCallback) getCurrentActivity()).onResult(query);
        ((AuthenticatedActivity) getCurrentActivity()).refreshHelper();
        ((AuthenticatedActivity) getCurrentActivity()).setAutoLoad(false);
        inputMethodManager.showSoftInput(searchBox, 0);
        searchBox.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Users is recorded only when that button is selected; anything else, including no
        // selection, saves stream search.
        outState.putString(getPackageName() + "purpose",
                (selectedTab != null && selectedTab.getId() == R.id.searchUsers) ? "userSearch" : "streamSearch");
    }

    @Override
    public void onClick(final View selectedView) {
        // The previous button is deselected first so only the new one shows as selected.
        if (selectedTab != null) {
            selectedTab.setSelected(false);
        }
        selectedTab = selectedView;
        selectTab(selectedView.getId());
    }
}
