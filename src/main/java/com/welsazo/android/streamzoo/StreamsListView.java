/*
 * Shows a list of streams, each row with its tag, media counts, a follow button and a strip of
 * item thumbnails. advancePage installs an ItemAdapter with the row and empty layouts, parseItem
 * turns each server JSON object into a StreamDesc, and decorateItemView fills a row only when the
 * recycled view was last bound to a different stream id. Tapping a tag or the trailing cell opens
 * StreamDetailGrid; tapping a thumbnail copies the row's items into
 * StreamDetailGallery.pendingItems and opens the gallery. Follow broadcasts update the matching
 * row in place, and every other handled broadcast refreshes the list.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamsListView extends VLSBaseListActivity {
    protected UserDesc user;
    /**
     * With "mine", rows show the user's counts and launches pass the user with source
     * fromUserStream.
     */
    protected String filter = "all";
    /**
     * When false, every row's follow button is hidden.
     */
    protected boolean allowFollow = true;
    private Activity activity = this;

    /**
     * Stream and button of the last follow tap; the click handler stores them and then reads them
     * back.
     */
    private StreamDesc selectedStream;
    private FollowButton selectedFollowButton;
    protected ApiCallback streamsCallback = new UiThreadCallback(new StreamsListCallback(this));
    /**
     * Follow responses go to a callback separate from list loads.
     */
    private ApiCallback followCallback = new UiThreadCallback(new EmptyStreamsListCallback(this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Each call installs a fresh adapter, so earlier rows are dropped; a cache colour hint of 0
     * keeps the list background transparent while scrolling.
     */
    public void advancePage() {
        this.adapter = new ItemAdapter<Object>(this, R.layout.streamslistitem, R.layout.emptylist);
        setListAdapter(this.adapter);
        getListView().setCacheColorHint(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads with the stored autoLoad flag, after the superclass resume.
        setAutoLoad(this.autoLoad);
    }

    @Override
    protected final Object parseItem(JSONObject obj) {
        return StreamDesc.fromJson(obj);
    }

    @Override
    public final View decorateItemView(View target, Object item, int position) {
        if (item != null && item instanceof StreamDesc) {
            final StreamDesc desc = (StreamDesc) item;
            // The view's tag caches the bound stream id; a view already showing this stream is
            // returned untouched, so its listeners and thumbnails stay as they are.
            if (!desc.getId().equals(target.getTag())) {
                target.setTag(desc.getId());
                TextView tv = (TextView) target.findViewById(R.id.topText);
                TextView tvn = (TextView) target.findViewById(R.id.bottomText);
                ImageView img = (ImageView) target.findViewById(R.id.icon);
                FollowButton fbtn = (FollowButton) target.findViewById(R.id.followBtn);

                if (fbtn != null){
                    // Buttons show only when following is allowed and the viewer is logged in at
                    // bind time.
                    if (allowFollow && AppState.isLoggedIn()) {
                        fbtn.setFollowing(desc.isFollowed());
                        fbtn.setEnabled(true);
                        fbtn.setVisibility(View.VISIBLE);
                        final StreamsListView adapt = this;
                        fbtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                    adapt.selectedStream = desc;
                                    selectedFollowButton = (FollowButton)v;

                                    // A logout after binding sends the viewer to login, with the
                                    // button's id as request code.
                                    if (!AppState.isLoggedIn()) {
                                        getHelper().startLoginForResult(v.getId());
                                    } else {
                                        if (selectedStream != null) {
                                            // The request sends the inverse of the current flag,
                                            // then the button and stream flip together before any
                                            // server reply.
                                            ServerApi.followStream(selectedStream.getTagId(), !selectedStream.isFollowed(), followCallback);
                                            if (selectedStream != null && selectedFollowButton != null) {
                                                selectedFollowButton.setFollowing(!selectedStream.isFollowed());
                                                selectedStream.setFollowed(!selectedStream.isFollowed());
                                            }
                                        }
                                    }
                            }
                        });
                    }
                    else {
                        fbtn.setVisibility(View.GONE);
                    }
                }

                // Tag taps open StreamDetailGrid on this stream with the list's filter; only
                // "mine" adds the user, which the grid needs for its own-stream query.
                if (tv != null) {
                    tv.setText("#" + desc.getTagName());
                    final StreamsListView adapt = this;
                    tv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if ("mine".equals(filter)) {
                                Intent myIntent = new Intent(activity, StreamDetailGrid.class);
                                myIntent.putExtra("currStream", desc);
                                myIntent.putExtra(adapt.getPackageName() + "filter", filter);
                                myIntent.putExtra(adapt.getPackageName() + "user", user);
                                myIntent.putExtra(adapt.getPackageName() + "source", "fromUserStream");
                                startActivity(myIntent);
                            }
                            else {
                                Intent myIntent = new Intent(activity, StreamDetailGrid.class);
                                myIntent.putExtra("currStream", desc);
                                myIntent.putExtra(adapt.getPackageName() + "filter", filter);
                                myIntent.putExtra(adapt.getPackageName() + "source", "fromPublicStream");
                                startActivity(myIntent);
                            }
                        }
                    });
                }
                if (tvn != null) {
                    // Public counts are set first and overwritten with the user's counts for
                    // "mine".
                    tvn.setText(AppState.formatString(this, R.string.streams_num_media, desc.getNumPublicPhotos(), desc.getNumPublicVideos()));
                    if ("mine".equals(filter)) {
                        tvn.setText(AppState.formatString(this, R.string.streams_num_media, desc.getNumUserPhotos(), desc.getNumUserVideos()));
                    }
                }

                // Thumbnails are rebuilt only when the row has a scroll strip; clearing it first
                // means a recycled row keeps none of the previous stream's cells.
                LinearLayout ll = (LinearLayout) target.findViewById(R.id.scrollItemsView);
                JSONArray items = null;
                if (ll != null)
                    items = desc.getItems();

                if (ll != null)
                    ll.removeAllViews();

                if (items != null && items.length() > 0) {
                    boolean loadMore = desc.hasMore();
                    // At most six thumbnails per row
                    int num = items.length();
                    if (num > 6) {
                        loadMore = true;
                        num = 6;
                    }
                    for (int i=0; i<num; i++) {
                        // Entries that do not parse as ItemDesc get no cell; index keeps the
                        // thumbnail's JSON position.
                        ItemDesc item1 = ItemDesc.fromJson(items.optJSONObject(i));
                        if (item1 != null){
                            final int index = i;
                            final JSONArray itemResults = items;
                            View strview = activity.getLayoutInflater().inflate(R.layout.streamscell, null);
                            LinearLayout.LayoutParams lps1  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            // A right margin of 10 pixels spaces the cells.
                            lps1.setMargins(0, 0, 10, 0);
                            strview.setLayoutParams(lps1);
                            ImageLoader.getInstance(this).load(item1.getMediumThumbUrl(), this, (ImageView)strview.findViewById(R.id.icon), R.drawable.default_thumb_content);
                            strview.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    openGallery(desc, index, itemResults);
                                }
                            });
                            ll.addView(strview);
                        }
                    }

                    // Trailing cell that opens the whole stream
                    View strview = activity.getLayoutInflater().inflate(R.layout.streamscell, null);
                    LinearLayout.LayoutParams lps1  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    lps1.setMargins(0, 0, 10, 0);
                    strview.setLayoutParams(lps1);
                    // img is reused here for the trailing cell's end-of-stream image.
                    img = (ImageView)strview.findViewById(R.id.icon);
                    if (img != null)
                        img.setImageResource(R.drawable.end_of_stream);
                    final StreamsListView adapt = this;
                    strview.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if ("mine".equals(filter)) {
                                Intent myIntent = new Intent(activity, StreamDetailGrid.class);
                                myIntent.putExtra("currStream", desc);
                                myIntent.putExtra(adapt.getPackageName() + "filter", filter);
                                myIntent.putExtra(adapt.getPackageName() + "user", user);
                                myIntent.putExtra(adapt.getPackageName() + "source", "fromUserStream");
                                startActivity(myIntent);
                            }
                            else {
                                Intent myIntent = new Intent(activity, StreamDetailGrid.class);
                                myIntent.putExtra("currStream", desc);
                                myIntent.putExtra(adapt.getPackageName() + "filter", filter);
                                myIntent.putExtra(adapt.getPackageName() + "source", "fromPublicStream");
                                startActivity(myIntent);
                            }
                        }
                    });
                    ll.addView(strview);
                }
            }
        }
        return target;
    }

    /**
     * Loads every parsable item of the row into the shared pendingItems list, then opens the
     * gallery at index with the row's tag, filter and hasMore; no sort or coordinates are passed.
     */
    public final void openGallery(StreamDesc desc, int index, JSONArray result) {
        StreamDetailGallery.pendingItems.clear();
        for (int i = 0; i < result.length(); i++) {
            JSONObject obj = result.optJSONObject(i);
            ItemDesc item = ItemDesc.fromJson(obj);
            if (item != null) {
                StreamDetailGallery.pendingItems.add(item);
            }
        }

        Intent myIntent = new Intent(this, StreamDetailGallery.class);
        String act = this.getPackageName();
        myIntent.putExtra(act + "tagId", desc.getTagId());
        myIntent.putExtra(act + "currentIndex", index);
        // The row shows the stream's first items: page 1 of size 6, whatever page this list is on.
        myIntent.putExtra(act + "page", 1);
        myIntent.putExtra(act + "pageSize", 6);
        myIntent.putExtra(act + "filter", filter);
        myIntent.putExtra(act + "hasMore", desc.hasMore());

        // "mine" marks the source as the user's stream and adds the user id when a user is set.
        if ("mine".equals(filter)) {
            myIntent.putExtra(act + "source", "fromUserStream");
            if (user != null) {
                myIntent.putExtra(act + "userId", user.getUserId());
            }
        }
        else {
            myIntent.putExtra(act + "source", "fromPublicStream");
        }

        this.startActivity(myIntent);
    }

    @Override
    public final String[] getIntentActions() {
        // Follow broadcasts update one row in place; item-add broadcasts refresh the list.
        return new String[]{"com.welsazo.android.streamzoo.stream.follow", "com.welsazo.android.streamzoo.item.add"};
    }

    @Override
    public final void onIncomingIntent(Intent intent) {
        // Finds the first stream with the broadcast tagId and sets its flag, which defaults to
        // false when the extra is absent. Its button is updated only if the row is on screen;
        // otherwise getChildAt yields null and only the model changes.
        if (intent.getAction().equals("com.welsazo.android.streamzoo.stream.follow")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String tagId = extras.getString(this.getPackageName() + "tagId");
                boolean isFollowed = extras.getBoolean(this.getPackageName() + "isFollowed");
                if (StringUtil.isNotBlank(tagId)) {
                    for (int i=0; i <this.adapter.getCount(); i++) {
                        Object currItem = this.adapter.getItem(i);
                        if (currItem instanceof StreamDesc) {
                            StreamDesc currStream = (StreamDesc)currItem;
                            if (tagId.equals(currStream.getTagId())) {
                                currStream.setFollowed(isFollowed);
                                // List children are indexed from the first visible row
                                View v = getListView().getChildAt(i - getListView().getFirstVisiblePosition());
                                if (v != null) {
                                    FollowButton fb = (FollowButton) v.findViewById(R.id.followBtn);
                                    if (fb != null) {
                                        fb.setFollowing(isFollowed);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

            }
        }
        else {
            // Every other action, item add included, refreshes the list.
            refreshHelper();
        }
    }
}
