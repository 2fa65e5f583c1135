/*
 * Shows one tag's media as a grid and reloads it whenever a sort tab is tapped. onCreate reads the
 * tag, stream, filter and user from the launch extras, and updateGridLayout wires the sort tabs,
 * follow button, follower count, see-all link and header text. setAutoLoad picks the server query
 * from filter and user: the user's own items when filter is "mine" and a user was passed,
 * otherwise the public items for the tag with filter, sort and session coordinates. Item results
 * go to itemsCallback and follow requests to followCallback, both wrapped in UiThreadCallback.
 * Tapping an item copies the loaded items into StreamDetailGallery.pendingItems and opens the
 * gallery at that position.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

public class StreamDetailGrid extends ItemGridView implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Server filter: "all" shows the public stream with follow controls, while "mine" together
     * with a non-null user switches every query and count to the user's own items.
     */
    private String filter = "all";
    /**
     * Sort key sent with public queries; the tabs set it to "latest", "rating" or "nearby".
     */
    private String sort = "latest";
    String tagId;
    public String tagName;
    private UserDesc user;
    StreamDesc stream;
    /**
     * Coordinates sent with public queries; they are re-read from NavigationHelper's session
     * values on each load and forwarded to the gallery.
     */
    private Double latitude = Double.valueOf(0);
    private Double longitude = Double.valueOf(0);
    private TextView streamNameView;
    private TextView streamStatsView;
    private TextView followersView;
    private FollowButton followButton;
    private TextView seeAllView;
    /**
     * Tab view currently marked selected; onClick moves the mark and setAutoLoad re-applies it.
     */
    private View selectedTab;
    private ApiCallback followCallback = new UiThreadCallback(new FollowCallback(this));
    private ApiCallback itemsCallback = new UiThreadCallback(new StreamDetailCallback(this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.streamdetailgrid);
        super.onCreate(savedInstanceState);

        // Keys other than currStream carry the package-name prefix, matching the extras written by
        // StreamsListView and by the see-all link below.
        Bundle extras = restoreExtras(savedInstanceState);
        if (extras != null) {
            tagId = extras.getString(this.getPackageName() + "tagId");
            tagName = extras.getString(this.getPackageName() + "tagName");
            stream = extras.getParcelable("currStream");
            // A missing filter extra leaves filter null here; the blank check below turns it back
            // into "all".
            filter = extras.getString(this.getPackageName() + "filter");
            user = extras.getParcelable(this.getPackageName() + "user");
        }

        if (StringUtil.isBlank(filter)) {
            filter = "all";
        }

        // A passed stream overrides any tagId and tagName extras, so the header and the queries
        // use the stream's own tag.
        if (stream != null) {
            tagName = stream.getTagName();
            tagId = stream.getTagId();
        }

        updateGridLayout();
    }

    @Override
    public final void updateGridLayout() {
        // The latest tab starts as the selected one, matching the default sort.
        View tab1 = findViewById(R.id.latest);
        if (tab1 != null) {
            tab1.setOnClickListener(this);
            this.selectedTab = tab1;
        }
        View tab2 = findViewById(R.id.popular);
        if (tab2 != null) {
            tab2.setOnClickListener(this);
        }
        View tab3 = findViewById(R.id.nearby);
        if (tab3 != null) {
            tab3.setOnClickListener(this);
        }
        View tabs = findViewById(R.id.sortTabsView);
        if (tabs != null) {
            // Sort tabs are hidden for a user's own stream because fetchUserStreamItems takes no
            // sort or location.
            if ("mine".equals(filter) && user != null)
                tabs.setVisibility(View.GONE);
        }

        this.streamNameView = (TextView) findViewById(R.id.streamName);
        this.streamStatsView = (TextView) findViewById(R.id.streamStats);
        this.seeAllView = (TextView) findViewById(R.id.seeAllItems);
        ImageView userIconView = (ImageView) findViewById(R.id.userIcon);
        this.followersView = (TextView) findViewById(R.id.followersCount);
        this.followButton = (FollowButton) findViewById(R.id.followStream);

        // Follow controls appear only with filter "all"; a logged-out viewer still sees the
        // follower count but not the button. The button's listener calls toggleFollow for any view
        // id.
        if ("all".equals(filter)) {
            if (this.followButton != null) {
                this.followButton.setVisibility(View.VISIBLE);
                if (AppState.isLoggedIn()) {
                    final StreamDetailGrid detailGrid = this;
                    this.followButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            switch (v.getId()) {
                                default:
                                    detailGrid.toggleFollow();
                                    break;
                            }
                        }
                    });
                }
                else {
                    this.followButton.setVisibility(View.GONE);
                }
            }
            if (this.followersView != null) {
                this.followersView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (this.followButton != null) {
                this.followButton.setVisibility(View.GONE);
            }
            if (this.followersView != null) {
                this.followersView.setVisibility(View.GONE);
            }
        }

        // Both views must exist for either to change. Outside "all" the link reopens this activity
        // on the same stream with filter "all", which is the public view.
        if (this.seeAllView != null && userIconView != null) {
            if ("all".equals(filter)) {
                this.seeAllView.setVisibility(View.GONE);
                userIconView.setVisibility(View.GONE);
            }
            else {
                this.seeAllView.setVisibility(View.VISIBLE);
                userIconView.setVisibility(View.VISIBLE);
                if (user != null) {
                    ImageLoader.getInstance(this).load(user.getAvatarUrl(), this, userIconView, R.drawable.default_thumb_avatar);
                }
                final StreamDetailGrid detailGrid = this;
                this.seeAllView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        Intent myIntent = new Intent();
                        myIntent.setClass(detailGrid, StreamDetailGrid.class);
                        myIntent.putExtra("currStream", stream);
                        myIntent.putExtra(detailGrid.getPackageName() + "filter", "all");
                        detailGrid.startActivity(myIntent);
                    }
                });
            }
        }

        if (tagName != null && this.streamNameView != null) {
            this.streamNameView.setText("#" + tagName);
        }
        // Counts come from the user's fields for "mine" with a user, else from the public fields;
        // e.g. 12 public photos and 3 videos are both passed into the streams_num_media format.
        if (stream != null && this.streamStatsView != null) {
            if ("mine".equals(filter) && user != null)
                this.streamStatsView.setText(AppState.formatString(this, R.string.streams_num_media, stream.getNumUserPhotos(), stream.getNumUserVideos()));
            else
                this.streamStatsView.setText(AppState.formatString(this, R.string.streams_num_media, stream.getNumPublicPhotos(), stream.getNumPublicVideos()));
        }

        super.updateGridLayout();
    }

    /**
     * Sends the opposite of the stream's current follow flag and flips that flag at once, without
     * waiting for followCallback. A logged-out viewer is sent to login with request code 0
     * instead.
     */
    public final void toggleFollow() {
        if (!AppState.isLoggedIn()) {
            getHelper().startLoginForResult(0);
        }
        else {
            if (stream.isFollowed()) {
                ServerApi.followStream(tagId, false, followCallback);
                stream.setFollowed(false);
            }
            else {
                ServerApi.followStream(tagId, true, followCallback);
                stream.setFollowed(true);
            }
        }
    }

    /**
     * Syncs the button and follower count from stream, and does nothing unless stream and both
     * views exist. A positive count enables the text and makes a tap open StreamFollowers with
     * purpose purposeShowStreamFollowers and the stream under the prefixed "tag" key; a count of 0
     * only disables it.
     */
    public final void updateFollowers() {
        if (stream != null && this.followButton != null && this.followersView != null) {
            this.followButton.setFollowing(stream.isFollowed());
            this.followersView.setEnabled(true);
            this.followersView.setText("" + stream.getNumFollowers());
            if (stream.getNumFollowers() > 0) {
                final StreamDetailGrid detailGrid = this;
                this.followersView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        Intent myIntent = new Intent(detailGrid, StreamFollowers.class);
                        myIntent.putExtra(detailGrid.getPackageName() + "purpose", "purposeShowStreamFollowers");
                        myIntent.putExtra(detailGrid.getPackageName() + "tag", stream);
                        detailGrid.startActivity(myIntent);
                    }
                });
            }
            else {
                this.followersView.setEnabled(false);

            }
        }
    }


    @Override
    public void onResume() {
        reloadHelper();
        super.onResume();
    }

    /**
     * Re-marks the current tab, and when the helper is ready stops it and issues one fetch for the
     * current page before the superclass handles autoLoad.
     */
    @Override
    public final void setAutoLoad(boolean autoLoad) {
        if (this.selectedTab != null) {
            this.selectedTab.setSelected(true);
        }

        if (isHelperReady()) {
            stopHelper();
            // Coordinates are refreshed on every load so a nearby sort uses the latest session
            // location.
            latitude = NavigationHelper.getSessionFirstValue();
            longitude = NavigationHelper.getSessionSecondValue();

            if (StringUtil.isBlank(this.sort)) {
                this.sort = "latest";
            }
            if (StringUtil.isBlank(this.filter)) {
                this.filter = "all";
            }
            // Same rule as the layout: "mine" needs a user, otherwise the public query runs even
            // with filter "mine".
            if ("mine".equals(filter) && user != null) {
                ServerApi.fetchUserStreamItems(user.getUserId(), tagId, getCurrentPage(), itemsPerPage, itemsCallback, autoLoad);
            }
            else {
                ServerApi.fetchStreamItems(tagId, filter, sort, latitude, longitude, getCurrentPage(), itemsPerPage, itemsCallback, autoLoad);
            }

            // Only the public counts are refreshed here; see updateMediaCount.
            updateMediaCount();
        }
        super.setAutoLoad(autoLoad);

    }

    /**
     * Rewrites the header counts with public values, except in the own-stream case, where the user
     * counts set by updateGridLayout stay.
     */
    public final void updateMediaCount() {
        if (stream != null && this.streamStatsView != null) {
            if (!"mine".equals(filter) || user == null)
                this.streamStatsView.setText(AppState.formatString(this, R.string.streams_num_media, stream.getNumPublicPhotos(), stream.getNumPublicVideos()));
        }

    }


    /**
     * Always sets the uploads blank-state image. The texts are replaced only for the nearby sort,
     * choosing own or public messages by the same rule as the queries, and tapping the lower text
     * calls the helper's camera button; other sorts keep the layout's texts. A null view is
     * returned unchanged.
     */
    @Override
    public final View bindEmptyView(View empty) {
        if (empty != null) {
            ImageView img = (ImageView) empty.findViewById(R.id.emptyListImage);
            if (img != null) {
                img.setImageResource(R.drawable.blank_state_icon_uploads);
            }

            if ("nearby".equals(sort)) {
                if ("mine".equals(filter) && user != null) {
                    TextView txt = (TextView) empty.findViewById(R.id.topText);
                    if (txt != null) {
                        txt.setText(R.string.stream_my_empty_message_nearby_title);
                    }
                    txt = (TextView) empty.findViewById(R.id.bottomText);
                    if (txt != null) {
                        txt.setText(R.string.stream_my_empty_message_nearby_desc);
                        final StreamDetailGrid detailGrid = this;
                        txt.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                detailGrid.getHelper().clickCameraButton();
                            }
                        });
                    }
                }
                else {
                    TextView txt = (TextView) empty.findViewById(R.id.topText);
                    if (txt != null) {
                        txt.setText(R.string.stream_public_empty_message_nearby_title);
                    }
                    txt = (TextView) empty.findViewById(R.id.bottomText);
                    if (txt != null) {
                        txt.setText(R.string.stream_public_empty_message_nearby_desc);
                        final StreamDetailGrid detailGrid = this;
                        txt.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                detailGrid.getHelper().clickCameraButton();
                            }
                        });
                    }
                }
            }
        }
        return empty;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The gallery receives its items through the shared static pendingItems list rather than
        // the intent; entries that are not ItemDesc are left out.
        StreamDetailGallery.pendingItems.clear();
        for (int i = 0; i < this.adapter.getCount(); i++) {
            Object currItem = this.adapter.getItem(i);
            if (currItem instanceof ItemDesc)
                StreamDetailGallery.pendingItems.add((ItemDesc)currItem);
        }

        Intent myIntent = new Intent(this, StreamDetailGallery.class);
        String act = this.getPackageName();
        // Page, page size, filter, sort, coordinates and hasMore describe this grid's query so the
        // gallery gets the same paging state; source mirrors the query choice made in setAutoLoad.
        myIntent.putExtra(this.getPackageName() + "tagId", tagId);
        myIntent.putExtra(act + "currentIndex", position);
        myIntent.putExtra(act + "page", getCurrentPage());
        myIntent.putExtra(act + "pageSize", this.itemsPerPage);
        myIntent.putExtra(act + "filter", filter);
        myIntent.putExtra(act + "sort", sort);
        myIntent.putExtra(act + "source", "mine".equals(filter) && user != null ? "fromUserStream" : "fromPublicStream");
        if (user != null)
            myIntent.putExtra(act + "userId", user.getUserId());
        myIntent.putExtra(act + "hasMore", hasMore());
        myIntent.putExtra(this.getPackageName() + "latitude", latitude);
        myIntent.putExtra(this.getPackageName() + "longitude", longitude);

        this.startActivity(myIntent);

    }

    @Override
    public final String[] getIntentActions() {
        // The two item broadcasts that onIncomingIntent handles.
        return new String[]{"com.welsazo.android.streamzoo.item.add", "com.welsazo.android.streamzoo.item.delete"};
    }

    @Override
    public final void onIncomingIntent(Intent intent) {
        // Either broadcast reloads the grid from the server, past its cached first page. Assumes
        // the intent carries an action.
        if (intent.getAction().equals("com.welsazo.android.streamzoo.item.add") || intent.getAction().equals("com.welsazo.android.streamzoo.item.delete")) {
            autoLoad = false;
            refreshHelper();
        }
    }

    /**
     * Maps a tab to a sort key, moves the selection to the tapped view and reloads from the first
     * page with the current autoLoad. Any other view id still moves the selection and reloads with
     * the sort unchanged.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.popular:
                    sort = "rating";
                    break;
                case R.id.latest:
                    sort = "latest";
                    break;
                case R.id.nearby:
                    if (!NavigationHelper.isSessionValid()) {
                        // Location is unavailable: ask for it and keep the current tab
                        Dialogs.createDialogFromResource(AppState.getCurrentActivity(), 0, R.string.enable_location, null).show();
                        return;
                    }
                    else {
                        this.sort = "nearby";
                    }
                    break;
                default:
                    break;
            }
            if (this.selectedTab != null) {
                this.selectedTab.setSelected(false);
            }
            this.selectedTab = view;
            // Paging is reset before the load so the new sort starts from its first page.
            resetPaging();
            setAutoLoad(autoLoad);

        }
    }
}
