/*
 * Lets a user search for people and add them to one group passed in the restored bundle. The
 * screen first loads users for that group, sorted by "alpha", through loadMoreHandler. A submitted
 * search switches setFragmentAnimation to a server user search scoped to the group key, whose
 * results go to searchHandler. The searching flag and searchQuery, set by performSearch and
 * cleared by the clear button, choose between the two requests. In invite-members mode, a Next
 * button and the back key both lead back to the group.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;

import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.GroupParser;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

import com.welsazo.android.core.AppSettings;

/**
 * This is used for adding users to a Group.
 */
public class InviteToGroup extends VLSBaseFragmentActivity implements
        UserListFragment.OnUserSelectedListener {

    /**
     * nextActivityKey is combined with the package name to read the extra. inviteMembersMode is
     * the value that extra is compared against.
     */
    public static String nextActivityKey = "nextActivity";
    public static String inviteMembersMode = "inviteMembers";

    private String searchQuery = "";
    private View searchBar;
    private boolean searching = false;
    private InviteToGroupUserListFragment userList;
    protected AutoCompleteTextView searchBox;
    protected ImageView searchClear;

    /**
     * Both are read in onCreate from the restored bundle, and the activity does not continue
     * without a group.
     */
    private GroupDesc group;
    private String nextActivity;
    /**
     * Same rules as the group search: a suggestion is saved only when users came back, and
     * progress stays only for a stale cached copy.
     */
    private ActionTarget searchHandler = new ApiRequest(new ResponseCallback() {
        @Override
        public void onResponse(JSONObject response, boolean fromCache,
                boolean cacheIsStale) {
            getDelegate().showSearchResults();
            if (userList.applyResponse(response, fromCache, "users") > 0) {
                AppSetup.addToStringList("user_search_suggestions", searchQuery, false, false,
                        AppSettings.getSuggestionLimit());
            }
            loadSearchSuggestions();
            if (!fromCache || !cacheIsStale) {
                getDelegate().hideProgress();
            }
        }
    });

    /**
     * Receives pages of the group's user list. It adds them without saving a suggestion and hides
     * progress unless the response is a stale cached copy.
     */
    ActionTarget loadMoreHandler = new ApiRequest(new ResponseCallback() {
        @Override
        public void onResponse(JSONObject response, boolean fromCache,
                boolean cacheIsStale) {
            getListFragment().applyResponse(response, fromCache,
                    "users");
            if (!fromCache || !cacheIsStale) {
                getDelegate().hideProgress();
            }

        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_to_group);
        getDelegate().setHeaderTitleResource(R.string.add_members);

        Bundle b = restoreDelegateState(savedInstanceState);
        if (b != null) {
            // Both extras are keyed by the package name followed by their key name.
            group = (GroupDesc) b.getParcelable(getPackageName()
                    + GroupMembers.groupExtraKey);
            nextActivity = b.getString(getPackageName() + nextActivityKey);
        }
        // A missing login or a missing group ends the activity before any view or request is set
        // up, after the delegate shows its login-required notice.
        if (!AppState.isLoggedIn() || group == null) {
            getDelegate().showLoginRequired();
            finish();
            return;
        }

        getDelegate().setupActionBar();

        // In invite-members mode, the usual action buttons are replaced by Next. Next opens the
        // group and finishes this activity from the runnable passed to showGroup.
        if (isInviteMembersMode()) {
            getDelegate().clearActionButtons();
            Button nextButton = (Button) getDelegate().showNextButton(R.string.next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDelegate().showGroup(group,
                            true, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                }
            });
        } else {
            getDelegate().setupActionBar();
        }

        searchBar = findViewById(R.id.searchBar);
        if (searchBar != null) {
            searchBox = (AutoCompleteTextView) findViewById(R.id.searchbox);
            searchClear = (ImageView) findViewById(R.id.searchClear);
            if (searchBox != null) {
                searchBox.setHint(R.string.search_users_hint);

                // A search starts only on Enter key-down, and the event is left unconsumed.
                searchBox.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode,
                            KeyEvent event) {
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
                            // Clearing empties the query and the list, hides the keyboard and
                            // resets searching. A later setFragmentAnimation therefore falls back
                            // to the group user list.
                            getDelegate().clearSearchResults();
                            searchQuery = "";
                            searchBox.setText("");
                            getListFragment().reset();
                            getDelegate().getKeyboardHelper().hideKeyboardFrom(
                                    searchBox, 0);
                            searching = false;
                            searchBox.requestFocus(); // bring back the
                                                      // soft keyboard;
                            isBusy();
                            applyAnimationFlag();
                        }
                    });
                }
            }
            if (searchBox != null) {
                searchBox.requestFocus(); // bring soft keyboard
            }
        }

        // The fragment is built after the search bar and given the group. It loads its first data
        // at once through setFragmentAnimation(false), rather than waiting for onResume.
        userList = new InviteToGroupUserListFragment(this);
        userList.setGroup(group);
        userList.setHideEmptyView(true);
        showListFragment(userList, false);
        setFragmentAnimation(false);
    }

    private void loadSearchSuggestions() {
        if (searchBox != null) {
            String[] suggestions = AppSetup.getStringList("user_search_suggestions", false);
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
     * Requires the search box and clear button. searching is set after refreshContent but before
     * setFragmentAnimation, and that order is what makes the call run the user search.
     */
    public void performSearch() {
        getDelegate().getKeyboardHelper().hideKeyboardFrom(searchBox, 0);
        loadSearchSuggestions();
        searchBox.clearFocus();
        searchQuery = searchBox.getText().toString().trim();
        getListFragment().reset();
        refreshContent();
        searching = true;
        setFragmentAnimation(false);
        searchClear.setVisibility(View.VISIBLE);
    }

    @Override
    public void setFragmentAnimation(boolean animate) {
        replaceListFragment(getListFragment());

        if (isBusy()) {
            getDelegate().showTitleProgress();
            // Either condition selects the search. So with searching set, a blank query still
            // sends a server search with an empty string instead of reloading the list.
            if (searching || StringUtil.isNotBlank(searchQuery)) {
                GroupApi.searchUsers(searchQuery, group.getGroupKey(),
                        userList.getPage(),
                        searchHandler);
            } else {
                searchClear.setVisibility(View.GONE);
                // The group user list is requested for the current user, with the "alpha" sort and
                // the fragment's current page.
                GroupApi.loadGroupUsers(AppState.getCurrentUser().getUserId(),
                        group.getGroupKey(), "alpha",
                        userList.getPage(), loadMoreHandler, animate);
            }
        }
        super.setFragmentAnimation(animate);
    }

    @Override
    public VlsListFragment getListFragment() {
        return userList;
    }

    @Override
    public void onUserSelected(UserDesc user) {
        // Stores the chosen user in "searchedUserCache", capped at the search cache limit.
        if (user != null) {
            GroupParser.addToSearchCache(user,
                    "searchedUserCache",
                    "users", AppSettings.getSearchCacheLimit());
        }
    }

    @Override
    public void onBackPressed() {
        // In invite-members mode, back returns to the group screen through the delegate; otherwise
        // normal back handling applies. handleBackPress takes the same path.
        if (isInviteMembersMode() && group != null) {
            getDelegate().backToGroup(
                    group);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void handleBackPress() {
        onBackPressed();
    }

    private boolean isInviteMembersMode() {
        // Comparing from the constant's side means a missing nextActivity simply gives false.
        return inviteMembersMode.equals(nextActivity);
    }

}
