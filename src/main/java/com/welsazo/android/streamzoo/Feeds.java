/*
 * Shows the logged-in user's activity feed as a paged list and turns a tap on an entry into a menu
 * of actions for its item. setAutoLoad asks the server for the current page, passing the id of the
 * last feed row shown, and decorateItemView binds each FeedDesc row with its user, image, time,
 * map, info, comment and like controls. Tapping the image records the entry in currentItem and
 * currentPosition, which advancePage uses to build two parallel lists, dialogLabels and
 * dialogActions. ItemMenuListener maps the tapped menu row back through dialogActions to an
 * action, so both lists must stay in step and are rebuilt before each menu; onPause clears them.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.listing.IconTextAdapter;
import com.welsazo.android.streamzoo.model.FeedDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Feeds extends VLSBaseListActivity {

    /**
     * dialogLabels.get(i) is the text of menu row i and dialogActions.get(i) its action: a string
     * resource id, or a 1-based tag position for hashtag rows.
     */
    private List<String> dialogLabels = new ArrayList<String>();
    private List<Integer> dialogActions = new ArrayList<Integer>();
    /**
     * advancePage and the menu listener read this without a null check, so it must be set first,
     * as the image click handler does.
     */
    private FeedDesc currentItem;
    private int currentPosition;
    /**
     * Each callback wraps its own FeedsCallback for this activity; setAutoLoad passes
     * refreshCallback to the feed request.
     */
    private ApiCallback refreshCallback = new UiThreadCallback(new FeedsCallback(this));
    private ApiCallback loadMoreCallback = new UiThreadCallback(new FeedsCallback(this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.feeds);
        super.onCreate(savedInstanceState);

        getHelper().setHeaderTitleResource(R.string.feeds);

        // Without a login the activity finishes at once and no adapter is created.
        if (!AppState.isLoggedIn()) {
            finish();
        } else {
            adapter = new ItemAdapter<Object>(this, R.layout.feeditem, R.layout.emptylist);
            setListAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored autoLoad flag is passed back into the override below, which rereads the
        // unseen count and fetches again on each resume when data is ready.
        setAutoLoad(autoLoad);
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the lists emptied, a menu click that arrives afterwards has an index past the end
        // and ItemMenuListener ignores it.
        this.dialogLabels.clear();
        this.dialogActions.clear();
    }

    @Override
    public void setAutoLoad(boolean autoLoad) {
        if (isDataReady()) {
            stopHelper();
            // Unseen feeds turn auto-loading off for this call: with 3 unseen feeds a true
            // argument becomes false, with 0 it stays true; the count is then cleared, so the next
            // call sees zero.
            autoLoad = autoLoad && AppState.getCurrentUser().getNumUnseenFeeds() == 0;
            AppState.getCurrentUser().clearUnseenFeeds();

            String lastSeenItemId = null;
            // If the last adapter row is null or not a FeedDesc, the row before it is tried: with
            // rows [feedA, feedB, other] the id of feedB is sent, and with no feed among the last
            // two rows the id stays null.
            if (adapter != null && adapter.getCount() > 0) {
                Object lastObject = adapter.getItem(adapter.getCount() - 1);
                if (lastObject == null || !(lastObject instanceof FeedDesc)) {
                    if (adapter.getCount() > 1) {
                        lastObject = adapter.getItem(adapter.getCount() - 2);
                    }
                }
                if (lastObject instanceof FeedDesc) {
                    lastSeenItemId = ((FeedDesc) lastObject).getFeedId();
                }
            }

            ServerApi.fetchUserFeeds(getCurrentPage(), lastSeenItemId, refreshCallback, autoLoad);
        }
        // When data is ready the base class receives the possibly lowered value, so a caller's
        // true can be stored as false.
        super.setAutoLoad(autoLoad);
    }

    @Override
    protected Object parseItem(JSONObject json) {
        return FeedDesc.fromJson(json);
    }

    @Override
    public View decorateItemView(View view, Object object, int position) {

        // Only FeedDesc rows are bound; any other object skips to the end and gets the view back
        // only made non-clickable.
        if (object != null && object instanceof FeedDesc) {
            final FeedDesc feed = (FeedDesc) object;
            // The view's tag holds the id of the feed it shows, so a view asked to show the same
            // feed again is returned as is, keeping its listeners and any open info overlay.
            if (feed.getId().equals(view.getTag())) {
                return view;
            }
            view.setTag(feed.getId());

            final ItemDesc item = feed.getItem();
            final UserDesc user = feed.getUser();

            // A feed lacking an item or a user gets only the new tag and none of the bindings
            // below.
            if (item != null && user != null) {
                TextView topText = (TextView) view.findViewById(R.id.topText);
                TextView timestamp = (TextView) view.findViewById(R.id.timestamp);
                ImageView userIcon = (ImageView) view.findViewById(R.id.userIcon);
                ImageView feedIcon = (ImageView) view.findViewById(R.id.feedIcon);
                TextView feedText = (TextView) view.findViewById(R.id.feedText);
                ImageView play = (ImageView) view.findViewById(R.id.play);
                View userSection = view.findViewById(R.id.userSection);

                final CommentButton commentButton = (CommentButton) view.findViewById(R.id.itemComment);
                LikeButton likeBtn = (LikeButton) view.findViewById(R.id.itemLike);
                View mapButton = view.findViewById(R.id.itemMap);

                if (userSection != null) {
                    userSection.setOnClickListener(new View.OnClickListener() {
                        private UserDesc clickedUser = user;
                        private Feeds feeds = Feeds.this;

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(feeds, UserProfile.class);
                            intent.putExtra(feeds.getPackageName() + "userId", clickedUser.getUserId());
                            feeds.startActivity(intent);
                        }
                    });
                }

                if (userIcon != null) {
                    ImageLoader.getInstance(this).load(user.getUserPhotoUrl(), this,
                            userIcon, R.drawable.default_thumb_avatar);
                }
                if (feedIcon != null) {
                    ImageLoader.getInstance(this).load(item.getLowResContentUrl(), this,
                            feedIcon, R.drawable.default_thumb_content);
                }
                // Text and the play marker appear only for feeds that created an item; for others
                // they are blanked so a reused view shows nothing left over from an earlier feed.
                if (feed.isItemCreated()) {
                    if (topText != null) {
                        topText.setText(user.getUsername());
                    }
                    if (feedText != null) {
                        feedText.setText(item.getDescription());
                    }
                    if (play != null) {
                        if (item.isMovie()) {
                            play.setVisibility(View.VISIBLE);
                        } else {
                            play.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (topText != null) {
                        topText.setText("");
                    }
                    if (feedText != null) {
                        feedText.setText("");
                    }
                    if (play != null) {
                        play.setVisibility(View.GONE);
                    }
                }
                if (timestamp != null) {
                    timestamp.setText(DateUtil.formatRelativeTime(feed.getItem().getCreateTime()));
                }

                if (mapButton != null) {
                    // The map is offered only when both coordinates are non-zero: latitude 0 with
                    // longitude 12.5 hides it.
                    if (item.getLatitude() != 0 && item.getLongitude() != 0) {
                        mapButton.setVisibility(View.VISIBLE);
                        mapButton.setOnClickListener(new View.OnClickListener() {

                            private ItemDesc clickedItem = item;
                            private Feeds feeds = Feeds.this;

                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent();
                                intent.setClass(feeds, ItemMapView.class);
                                intent.putExtra("currItem", clickedItem);
                                feeds.startActivity(intent);
                            }
                        });
                    } else {
                        mapButton.setVisibility(View.GONE);
                    }
                }

                // attach info button to overlay
                View infoButton = view.findViewById(R.id.itemInfo);
                final TextView infoOverlayView = (TextView) view.findViewById(R.id.itemInfoOverlay);
                // The overlay is reset on each bind and filled only when first opened.
                if (infoButton != null && infoOverlayView != null) {
                    infoOverlayView.setText("");
                    infoOverlayView.setVisibility(View.GONE);
                    UiThreadCallback getItemInfoCallback = new UiThreadCallback(new JsonCallback() {
                        @Override
                        public void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
                            // A response arriving after the view was rebound to another feed is
                            // dropped, since the tag no longer matches this feed's id.
                            if (!feed.getId().equals(view.getTag())) {
                                return;
                            }
                            // optString gives an empty string when uploadDescription is absent,
                            // and then the overlay keeps the loading text; otherwise the text is
                            // rendered as HTML.
                            String infoText = json.optString("uploadDescription");
                            if (StringUtil.isNotBlank(infoText)) {
                                infoOverlayView.setText(Html.fromHtml(infoText));
                                infoOverlayView.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    infoButton.setOnClickListener(new View.OnClickListener() {
                        private ItemDesc clickedItem = item;
                        private ApiCallback infoCallback = getItemInfoCallback;
                        private Feeds feeds = Feeds.this;
                        private TextView overlay = infoOverlayView;

                        @Override
                        public void onClick(View view) {
                            // Taps toggle the overlay. A fetch starts only while the overlay text
                            // is blank, and the loading text written first stops a later tap from
                            // sending another request; once loaded, reopening shows the kept text.
                            if (overlay.isShown()) {
                                overlay.setVisibility(View.GONE);
                            } else {
                                if (StringUtil.isBlank(overlay.getText().toString())) {
                                    overlay.setText(R.string.loading_with_dots);
                                    ServerApi.fetchItemInfo(clickedItem.getItemId(), infoCallback);
                                }
                                overlay.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                if (commentButton != null) {
                    commentButton.setItem(item);
                }

                if (likeBtn != null) {
                    likeBtn.bind(item);
                }

                View feedImageLayout = view.findViewById(R.id.feedImageLayout);
                if (feedImageLayout != null) {
                    feedImageLayout.setOnClickListener(new View.OnClickListener() {

                        private FeedDesc feedItem = feed;
                        private Feeds feeds = Feeds.this;
                        private TextView overlay = infoOverlayView;
                        private int itemPosition = position;

                        @Override
                        public void onClick(View v) {
                            // position is the index given when the view was bound; the loop
                            // replaces it with the current index of the row holding the same feed
                            // id, if one is found.
                            feeds.currentItem = feedItem;
                            feeds.currentPosition = itemPosition;
                            for (int i = 0; i < feeds.adapter.getCount(); i++) {
                                Object row = feeds.adapter.getItem(i);
                                if (row instanceof FeedDesc && ((FeedDesc) row).getId().equals(feedItem.getId())) {
                                    feeds.currentPosition = i;
                                    break;
                                }
                            }

                            // While the info overlay is open, a tap on the image only closes it;
                            // otherwise the action menu opens.
                            if (overlay != null && overlay.isShown()) {
                                overlay.setVisibility(View.GONE);
                            } else {
                                feeds.advancePage();
                            }
                        }
                    });
                }
            }
        }

        // The row itself takes no clicks; only the inner views with listeners respond.
        view.setClickable(false);
        return view;
    }

    /**
     * bind the "no content" case
     */
    @Override
    public View bindEmptyView(View view) {
        if (view != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.emptyListImage);
            if (icon != null) {
                icon.setImageResource(R.drawable.blank_state_icon_feed);
            }
            TextView top = (TextView) view.findViewById(R.id.topText);
            if (top != null) {
                top.setText(R.string.feeds_empty_message_title);
            }
            TextView bottom = (TextView) view.findViewById(R.id.bottomText);
            if (bottom != null) {
                bottom.setText(R.string.feeds_empty_message_desc);
            }

            final Feeds feeds = this;
            // Setting a listener makes the placeholder clickable, so taps on it are consumed with
            // no effect.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
        return view;
    }

    public void advancePage() {
        // Both lists are rebuilt from empty so their indexes match the rows of the menu created
        // below.
        this.dialogLabels.clear();
        this.dialogActions.clear();

        // itemName comes from lowerCaseByType given the photo and video strings, and fills the
        // first label.
        String itemName = currentItem.getItem().lowerCaseByType(
                getString(R.string.photo), getString(R.string.video));

        dialogLabels.add(getString(R.string.feeds_go_to_item, itemName));
        dialogActions.add(R.string.feeds_go_to_item);

        dialogLabels.add(getString(R.string.feeds_add_comment));
        dialogActions.add(R.string.feeds_add_comment);

        // The label adds the shoutout wording only for another user's item, but both variants map
        // to the same R.string.share action.
        if (currentItem.getUser().getUserId().equals(AppState.getUserId())) {
            dialogLabels.add(getString(R.string.share));
        } else {
            dialogLabels.add(getString(R.string.share) + " & " + getString(R.string.shoutout));
        }
        dialogActions.add(R.string.share);

        if (currentItem.getItem().getNumLikes() > 0) {
            dialogLabels.add(getString(R.string.see_who_liked_this));
            dialogActions.add(R.string.see_who_liked_this);
        }

        if (currentItem.getUser() != null) {
            dialogLabels.add(getString(R.string.feeds_go_to_user_profile, currentItem.getUser().getUsername()));
            dialogActions.add(R.string.feeds_go_to_user_profile);
        }

        // tag entries use their 1-based position as action
        ArrayList<StreamDesc> tags = currentItem.getItem().getTags();
        // For tags [cats, dogs] this adds "#cats" with action 1 and "#dogs" with action 2, which
        // ItemMenuListener turns back into indexes 0 and 1.
        if (tags != null) {
            StreamDesc tag;
            for (int i = 0; i < tags.size(); i++) {
                tag = tags.get(i);
                dialogLabels.add("#" + tag.getTagName());
                dialogActions.add(i + 1);
            }
        }

        // The adapter gets an array copy of the labels, while the listener reads the live
        // dialogActions list, so clearing that list before a click makes the click do nothing.
        IconTextAdapter labelsAdapter = new IconTextAdapter(this, dialogLabels.toArray(new String[0]));

        AlertDialog menu = new AlertDialog.Builder(this).
                setTitle(R.string.what_do_you_want_do).setAdapter(labelsAdapter,
                new ItemMenuListener()).create();
        menu.show();
    }

    @Override
    public void onBackPressed() {
        // Back opens home through the helper and then finishes this activity, without calling the
        // default back handling.
        this.getHelper().openHome();
        finish();
    }

    public final class ItemMenuListener implements DialogInterface.OnClickListener {
        private Feeds feeds = Feeds.this;

        @Override
        public void onClick(DialogInterface dialog, int resultCode) {
            // resultCode is the tapped row's index; an index outside the current actions list is
            // ignored.
            if (resultCode >= feeds.dialogActions.size()) {
                return;
            }
            int action = feeds.dialogActions.get(resultCode);
            Intent intent;
            // Any action not matched by a resource-id case, including the numbered ones, is
            // treated as a 1-based tag position: action 2 opens the stream of tags.get(1), and a
            // position past the end of the tag list does nothing.
            switch (action) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    ArrayList<StreamDesc> streams = feeds.currentItem.getItem().getTags();
                    if (streams != null) {
                        if (action - 1 < streams.size()) {
                            StreamDesc tag = streams.get(action - 1);
                            intent = new Intent(feeds, StreamDetailGrid.class);
                            intent.putExtra("currStream", tag);
                            feeds.startActivity(intent);
                        }
                    }
                    break;
                case R.string.share:
                    // open up share dialog
                    intent = new Intent(feeds, ShareItem.class);
                    intent.putExtra("currItem", feeds.currentItem.getItem());
                    feeds.startActivity(intent);
                    break;
                case R.string.block_user:
                case R.string.unblock_user:
                    feeds.getHelper().toggleBlockUser(feeds.currentItem.getUser());
                    break;
                case R.string.feeds_go_to_user_profile:
                    intent = new Intent(feeds, UserProfile.class);
                    intent.putExtra(feeds.getPackageName() + "userId", feeds.currentItem.getUser().getUserId());
                    feeds.startActivity(intent);
                    break;
                case R.string.feeds_go_to_item:
                    // pendingItems is a static list read by StreamDetailGallery; it is cleared and
                    // refilled with only the FeedDesc rows, in adapter order, before the gallery
                    // starts.
                    StreamDetailGallery.pendingItems.clear();
                    Object item;
                    for (int i = 0; i < feeds.adapter.getCount(); i++) {
                        item = feeds.adapter.getItem(i);
                        if (item instanceof FeedDesc) {
                            StreamDetailGallery.pendingItems.add(item);
                        }
                    }
                    intent = new Intent(feeds, StreamDetailGallery.class);
                    intent.putExtra(feeds.getPackageName() + "source", "fromFeeds");
                    // The gallery gets the adapter index of the tapped row plus the page and
                    // hasMore state, all under package-prefixed keys.
                    intent.putExtra(feeds.getPackageName() + "currentIndex", feeds.currentPosition);
                    intent.putExtra(feeds.getPackageName() + "page", feeds.getCurrentPage());
                    intent.putExtra(feeds.getPackageName() + "hasMore", feeds.hasMore());
                    feeds.startActivity(intent);
                    break;
                case R.string.feeds_add_comment:
                    // The comment screen gets the item and the purpose "purposePostCommentInItem"
                    // under package-prefixed keys, and is started for a result with request code
                    // 10.
                    intent = new Intent(feeds, SendMessage.class);
                    intent.putExtra(feeds.getPackageName() + "currItem", feeds.currentItem.getItem());
                    intent.putExtra(feeds.getPackageName() + "purpose", "purposePostCommentInItem");
                    feeds.startActivityForResult(intent, 10);
                    break;
                case R.string.see_who_liked_this:
                    intent = new Intent(feeds, ItemLikes.class);
                    intent.putExtra("currItem", feeds.currentItem.getItem());
                    feeds.startActivity(intent);
                    break;
            }
        }
    }
}
