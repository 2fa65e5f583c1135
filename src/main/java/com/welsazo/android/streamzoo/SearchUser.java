/*
 * User-search tab inside Search. onResult resets paging, refreshes the adapter and stores the
 * query; setAutoLoad then searches users for the current page when data is ready and the query is
 * not blank. Results come back through one callback built in the constructor around a
 * FollowersCallback for this list. bindEmptyView shows the followers icon and a no-users message.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.common.util.StringUtil;

public class SearchUser extends UserListView implements StringCallback {
    private ApiCallback callback2;
    private String query = "";

    public SearchUser() {
        super();
        // Built once per instance and reused for every page of every search.
        callback2 = new UiThreadCallback(new FollowersCallback(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.searchinner);
        super.onCreate(savedInstanceState);
        super.advancePage();
    }

    @Override
    public final void advancePage() {
        super.advancePage();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void setAutoLoad(boolean quietLoad) {
        if (isDataReady()) {
            if (StringUtil.isNotBlank(query)) {
                stopHelper();
                // Unlike the stream tab, the quietLoad flag is not passed to the server call, only
                // to the superclass below.
                ServerApi.searchUsers(query, getCurrentPage(), callback2);
            }
        }
        // Runs even when no request was made, e.g. while the query is still blank.
        super.setAutoLoad(quietLoad);
    }

    @Override
    public final View bindEmptyView(final View emptyView) {
        if (emptyView != null) {
            final ImageView imageView = (ImageView) emptyView.findViewById(R.id.emptyListImage);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.blank_state_icon_followers);
            }
            final TextView textView = (TextView) emptyView.findViewById(R.id.topText);
            if(textView != null) {
                textView.setText(R.string.search_users_empty_message);
            }
        }
        return emptyView;
    }

    @Override
    public final void onResult(final String result) {
        resetPaging();
        // The adapter is notified right after paging is reset, before the new query is stored;
        // Search calls setAutoLoad only after onResult returns, so the fetch sees the new query.
        adapter.notifyDataSetChanged();
        query = result;
    }
}
