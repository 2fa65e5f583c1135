/*
 * Stream-search tab inside Search. onResult stores the query and resets paging; setAutoLoad then
 * fetches public streams ordered by "relevance" for the current page, but only when the list's
 * data is ready and the query is not blank. bindEmptyView fills the empty view with the stream
 * icon and the no-results message.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.common.util.StringUtil;

public class SearchStream extends StreamsListView implements StringCallback {

    private String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.searchinner);
        super.onCreate(savedInstanceState);
        // The superclass advancePage is called directly once the layout and base setup are done.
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
            // With a blank query nothing is fetched, e.g. on first open before any search, yet the
            // superclass setAutoLoad still runs.
            if (StringUtil.isNotBlank(query)) {
                stopHelper();
                ServerApi.fetchPublicStreams("relevance", query, getCurrentPage(), streamsCallback, quietLoad);
            }
        }
        super.setAutoLoad(quietLoad);
    }

    @Override
    public final View bindEmptyView(final View emptyView) {
        // A null empty view is returned unchanged, and any missing child view is skipped.
        if (emptyView != null) {
            final ImageView imageView = (ImageView) emptyView.findViewById(R.id.emptyListImage);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.blank_state_icon_streams);
            }
            final TextView textView = (TextView) emptyView.findViewById(R.id.topText);
            if(textView != null) {
                textView.setText(R.string.search_streams_empty_message);
            }
        }
        return emptyView;
    }

    @Override
    public final void onResult(final String result) {
        query = result;
        // Paging restarts for each new query, so the next fetch asks for the reset page.
        resetPaging();
    }

}
