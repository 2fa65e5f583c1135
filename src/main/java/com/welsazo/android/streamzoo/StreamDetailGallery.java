/*
 * Displays items one at a time in an ImageSwitcher, paging through the list held in the adapter
 * and fetching more from the server as the user nears its end. onCreate reads the launch extras
 * (source type, page, filters, ids, mode) and builds the views, and onResume draws the current
 * item with showItem(0). Swipes call showItem with 1 or -1, which moves currentIndex, unwraps
 * FeedDesc entries to their ItemDesc, asks setAutoLoad for the next page near the end, and loads
 * the image into whichever of the two zoom views is hidden. setAutoLoad picks the server call by
 * sourceType, and parseItem turns each result into a FeedDesc or an ItemDesc to match. The header
 * opens an options dialog whose rows map through optionCodes to handleAction, which sends
 * logged-out users to log in before share, edit, flag or delete.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.api.SwipeGestureListener;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.listing.IconTextAdapter;
import com.welsazo.android.streamzoo.model.FeedDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.sonyericsson.zoom.ImageZoomView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StreamDetailGallery extends VLSBasePagingActivity {
    
    private TextView captionView;
    private TextView creatorView;
    private TextView pointsView;
    private TextView timestampView;
    
    private View userView;
    private View detailsView;
    private Button playButton;
    private ImageSwitcher imageSwitcher;
    private ImageZoomView zoomViewA;
    private ImageZoomView zoomViewB;
    private com.sonyericsson.zoom.h zoomState;
    
    private GestureDetector gestureDetector;

    private CommentButton commentButton;
    private LikeButton likeButton;

    /**
     * Action codes in the same order as the labels in the options dialog, rebuilt on each header
     * tap so OptionClickListener can turn the tapped row index back into an action.
     */
    private List<Integer> optionCodes;
    /**
     * Built on the first flag action and reused after that; the flag listeners read the reason
     * field from it and dismiss it.
     */
    Dialog flagDialog = null;
    
    private String mediaType;
    /**
     * Position of currentItem in the adapter; only used when not in single mode.
     */
    private int currentIndex = 0;
    /**
     * True when one passed-in item is shown with no paging, so swipes do nothing. It stays true
     * when there are no extras, but an extras bundle without the flag sets it false.
     */
    boolean isSingle = true;

    private int pageSize = 24;
    private String filter = "all";
    private String sort = "latest";
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    /**
     * Starts as the signed-in user, but onCreate replaces it with the extra, even with null,
     * whenever extras exist.
     */
    private String userId = AppState.getUserId();
    String sourceType;  // fromUserItems, fromPopularWall, fromFeeds, fromPublicStream, fromUserStream, fromGroupFeeds
    private String tagId;
    private String groupKey;
    /** The group feed's next page, handed on by the feed and then by each page that loads. */
    String nextPageId;

    /** DockOptions' slide show: the next item comes by itself at a steady interval while the screen shows. */
    private boolean slideShow;
    /**
     * Milliseconds between automatic advances: 3000 ms is 3 seconds.
     */
    private static final long SLIDE_SHOW_INTERVAL = 3000;
    private final Handler slideShowHandler = new Handler();
    /**
     * Advances one item and reposts itself, so it keeps running until onPause removes it; at the
     * last item showItem(1) returns false and the runnable still reposts.
     */
    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            showItem(1);
            slideShowHandler.postDelayed(this, SLIDE_SHOW_INTERVAL);
        }
    };
    
    /**
     * The item on screen; the actions, the play and profile clicks and the flag listeners all read
     * it.
     */
    ItemDesc currentItem;
    private TextView infoOverlay;
    
    private Animation fadeOutAnim = null;
    private Animation fadeInAnim = null;
    
    /**
     * Set when showItem asks for the next page and cleared by onItemsLoaded, so repeated swipes
     * near the end send one request at a time.
     */
    boolean loadingMore = false;
    
    /**
     * pageListener is shared by every fetch that setAutoLoad starts, whatever the source.
     */
    private ApiCallback pageListener = new UiThreadCallback(new ItemsLoadCallback(this));
    private ApiCallback deleteListener = new UiThreadCallback(new DeleteItemCallback(this));  // handles the result of deleting the current item
    
    /**
     * Static hand-off list: items placed here before the activity is created are copied into the
     * adapter in initViews and then cleared, so only the next gallery created receives them.
     */
    public static ArrayList<Object> pendingItems = new ArrayList<Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.streamgallery);
        super.onCreate(savedInstanceState);
        disableMenus();
        // Every key but "currItem" is prefixed with the package name.
        Bundle extras = restoreExtras(savedInstanceState);
        if (extras != null) {
            String packageName = getPackageName();
            
            isSingle = extras.getBoolean(packageName + "isSingle");
            currentIndex = extras.getInt(packageName + "currentIndex");
            int cp = extras.getInt(packageName + "page");   // get the current page
            // Page and page size override the defaults only when positive, since getInt gives 0
            // for a missing key; a missing pageSize keeps 24.
            if (cp > 0) {
                this.setCurrentPage(cp);
            }
            int ps = extras.getInt(packageName + "pageSize");   // get the preferred page size
            if (ps > 0) {
                this.pageSize = ps;
            }
            // A missing filter or sort falls back to "all" or "latest"; latitude and longitude
            // fall back to 0.0 through getDouble.
            this.filter = extras.getString(packageName + "filter");
            if (this.filter == null) {
                this.filter = "all";
            }
            this.sort = extras.getString(packageName + "sort");
            if (this.sort == null) {
                this.sort = "latest";
            }
            this.latitude = extras.getDouble(packageName + "latitude");
            this.longitude = extras.getDouble(packageName + "longitude");
            this.userId = extras.getString(packageName + "userId");
            this.sourceType = extras.getString(packageName + "source");
            tagId = extras.getString(packageName + "tagId");
            groupKey = extras.getString(packageName + "groupKey");
            nextPageId = extras.getString(packageName + "nextPageId");
            // The slide show runs only when the mode extra equals "SlideShowMode"; a missing mode
            // leaves it off.
            slideShow = "SlideShowMode".equals(extras.getString(packageName + "mode"));
            
            setHasMore(extras.getBoolean(packageName + "hasMore"));
            // Only single mode takes its item from the extras; in list mode showItem picks it from
            // the adapter.
            if (isSingle) {
                currentItem = extras.getParcelable("currItem");
            }

        }
        
        initViews();
    }
    
    private void initViews() {
        // The header acts as the options button; a layout without one never offers the options
        // dialog.
        View header = getHelper().getHeaderView();
        if (header != null) {
	        header.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // show actions menu
	                List<String> actions = new ArrayList<String>();
	                // Every label added to actions is paired with exactly one code, so the two
	                // lists share indices.
	                optionCodes = new ArrayList<Integer>();
	                
	                actions.add(getString(R.string.info));
	                optionCodes.add(R.string.info);
	                
	                actions.add(getString(R.string.see_who_liked_this));
	                optionCodes.add(R.string.see_who_liked_this);
	                
	                // show "see where this was taken" if coords are available
	                if (currentItem.getLatitude() != 0.0 && currentItem.getLongitude() != 0.0) {
		                actions.add(getString(R.string.see_location_in_map));
		                optionCodes.add(R.string.see_location_in_map);
	                }
	                
	                // share option
	                if (AppState.isLoggedIn()) {
		                // Your own item shows just the share label, anyone else's adds the
		                // shoutout label, but both rows map to the same R.string.share code.
		                if (currentItem.getCreatorId().equals(AppState.getUserId())) {
		                    actions.add(getString(R.string.share));
		                } else {
		                    actions.add(getString(R.string.share) + " & " + getString(R.string.shoutout));
		                }
		                optionCodes.add(R.string.share);
	                }
	                
	                // flag option
	                // show it only if the item is flaggable
	                if (currentItem.isFlaggable()) {
	                    actions.add(getString(R.string.flag));
	                    optionCodes.add(R.string.flag);
	                }
	                
	                // edit option
	                // show it only if the item is updatable
	                if (currentItem.isUpdatable()) {
	                    actions.add(getString(R.string.edit));
	                    optionCodes.add(R.string.edit);
	                }
	                
	                // delete option
	                // show it only if the item is deletable
	                if (currentItem.isDeletable()) {
	                    actions.add(getString(R.string.delete));
	                    optionCodes.add(R.string.delete);
	                }
	                
	                // The dialog rows follow the actions array order, which is what lets
	                // OptionClickListener index optionCodes by the tapped row.
	                IconTextAdapter adapter = new IconTextAdapter(StreamDetailGallery.this, actions.toArray(new String[] {}));
	                AlertDialog dialog = new AlertDialog.Builder(StreamDetailGallery.this)
	                    .setTitle(R.string.more_options)
	                    .setAdapter(adapter, new OptionClickListener()).create();
	                dialog.show();
	            }
	        });
        }
        
        // Reuses an adapter that is already set and creates an empty ItemAdapter only when none
        // is.
        if (adapter == null) {
            adapter = new ItemAdapter<>(this, 0, 0);
        }
        
        // Pending items are appended after any the adapter already holds; the static list is then
        // emptied so a later gallery won't add them again.
        for (int i = 0; i < pendingItems.size(); i++) {
            adapter.add(pendingItems.get(i));
        }
        pendingItems.clear();
        
        // gallery view
        imageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher);
        if (imageSwitcher != null) {
        	imageSwitcher.setOnClickListener(this);
            imageSwitcher.setSoundEffectsEnabled(false);
            // Create the two ImageViews for alternating
            zoomViewA = new ImageZoomView(this, null);
            zoomViewB = new ImageZoomView(this, null);
            // Two zoom views at child indices 0 and 1: showItem loads into whichever is not
            // showing and then flips to it.
            imageSwitcher.addView(zoomViewA, 0);
            imageSwitcher.addView(zoomViewB, 1);
    		zoomState = new com.sonyericsson.zoom.h();
    		zoomState.a(zoomViewA.a());
    		
    		// Final so the gesture and touch listeners below can use it.
    		final com.sonyericsson.zoom.b zoomController = new com.sonyericsson.zoom.b(getApplicationContext());
    		zoomController.a(zoomState);
        	
            // swipe to move between items, double tap to zoom
            gestureDetector = new GestureDetector(new SwipeGestureListener() {
            	@Override
            	public boolean onSwipeLeft() {
            		return showItem(1);
            	}
            	
            	@Override
            	public boolean onSwipeRight() {
            		return showItem(-1);
            	}
            	
                @Override
                public boolean onDoubleTap(final MotionEvent evt) {
                	zoomController.a(imageSwitcher.getCurrentView());
                    return true;
                }
            });
            
            imageSwitcher.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                	// Touches the gesture detector consumes, swipes and double taps, stop here;
                	// any other touch goes to zoomController.
                	if (gestureDetector.onTouchEvent(event)) {
                		return true;
                	} else {
                		return zoomController.onTouch(v, event);
                	}
                }
            });
        }
        playButton = (Button) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        // caption
        captionView = (TextView) findViewById(R.id.detailCaption);
        creatorView = (TextView) findViewById(R.id.detailCreator);
        timestampView = (TextView) findViewById(R.id.timestamp);
        pointsView = (TextView) findViewById(R.id.numPoints);
        // details overlay
        detailsView = findViewById(R.id.itemDetailsView);
        // Details start hidden, so the first toggleDetails in onResume fades them in.
        if (detailsView != null) {
            detailsView.setVisibility(View.INVISIBLE);
        }
        // user's info
        userView = findViewById(R.id.userView);
        if (userView != null) {
            userView.setOnClickListener(this);
        }
        // Tapping the caption opens the item's streams through openStreamList.
        if (captionView != null) {
            captionView.setOnClickListener(this);
        }
        
        commentButton = (CommentButton) findViewById(R.id.itemComment);
        likeButton = (LikeButton) findViewById(R.id.itemLike);
        infoOverlay = (TextView) findViewById(R.id.itemInfoOverlay);
    }

    @Override
    public void onResume() {
        super.onResume();

        // showItem(0) redraws the current item with a fade, and in single mode it is the only
        // delta that gets past the guard.
        showItem(0);
        // Each resume flips the details overlay: hidden details fade in, shown ones fade out.
        toggleDetails();
        if (slideShow) {
            // The first advance comes one interval after resume; nextSlide then reposts itself.
            slideShowHandler.postDelayed(nextSlide, SLIDE_SHOW_INTERVAL);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops the slide show so no advance runs while paused.
        slideShowHandler.removeCallbacks(nextSlide);

        // clear image view memories
        if (zoomViewA != null) {
    	    zoomViewA.a((Bitmap)null);
        }
        if (zoomViewB != null) {
    	    zoomViewB.a((Bitmap)null);
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	zoomState.a().deleteObservers();
    }
    
    @Override
    final public void setAutoLoad(boolean fromHelper) {
        if (isHelperReady()) {
            stopHelper();
            if ("fromUserItems".equals(sourceType) && StringUtil.isNotBlank(userId)) {
                ServerApi.fetchUserItems(userId, this.getCurrentPage(), pageSize, pageListener, fromHelper);
            } else if ("fromPopularWall".equals(sourceType)) {
                ServerApi.fetchPopularItems(this.getCurrentPage(), pageSize, pageListener, fromHelper);
            } else if ("fromFeeds".equals(sourceType)) {
                // Feeds page by page number plus the feed id of the last loaded FeedDesc. The id
                // is null when the list is empty or its last entry is not a FeedDesc. No pageSize
                // is sent.
                String fid = null;
                if (adapter != null && adapter.getCount() > 0) {
                    Object obj = adapter.getItem(adapter.getCount()-1);
                    if (obj instanceof FeedDesc) {
                        FeedDesc fd = (FeedDesc)obj;
                        fid = fd.getFeedId();
                    }
                }
                ServerApi.fetchUserFeeds(this.getCurrentPage(), fid, pageListener, fromHelper);
            } else if ("fromPublicStream".equals(sourceType)) {
                ServerApi.fetchStreamItems(tagId, filter, sort, latitude, longitude, this.getCurrentPage(), pageSize, pageListener, fromHelper);
            } else if ("fromUserStream".equals(sourceType) && StringUtil.isNotBlank(userId)) {
                ServerApi.fetchUserStreamItems(userId, tagId, this.getCurrentPage(), pageSize, pageListener, fromHelper);
            } else if ("fromGroupFeeds".equals(sourceType)) {
                // Group feeds page by nextPageId instead of the page number.
                GroupApi.getGroupFeed(groupKey, nextPageId, new ApiRequest(pageListener), fromHelper);
            }
        }
        super.setAutoLoad(fromHelper);
    }
    
    @Override
    final protected Object parseItem(JSONObject json) {
        // Feed sources parse to FeedDesc and the rest to ItemDesc, which is why showItem checks
        // each adapter entry's type.
        if (isFeedSource()) {
            return FeedDesc.fromJson(json);
        } else {
            return ItemDesc.fromJson(json);
        }
    }

    /** The user's feeds and a group's feed page FeedDesc entries, under "feedItems". */
    boolean isFeedSource() {
        return "fromFeeds".equals(sourceType) || "fromGroupFeeds".equals(sourceType);
    }

    /**
     * delta is 1, -1 or 0: 1 and -1 move and slide, while 0 redraws in place with a fade. It
     * returns false when single mode gets a move or the move would leave the list, and true
     * otherwise, which the swipe listener hands back as handled. Example: with 10 items at index
     * 9, delta 1 gives 10 >= 10 and returns false; with an empty list even delta 0 fails, since 0
     * >= 0.
     */
    final public boolean showItem(int delta) {
        if (isSingle && delta != 0) {
            return false;
        } else {
            if (!isSingle) {
                // check if within range
                if (currentIndex + delta >= adapter.getCount()) {
                    return false;
                }
                if (currentIndex + delta < 0) {
                    return false;
                }
                currentIndex += delta;
                
                // Feed sources (fromFeeds, and the fragment feeds' fromShoutouts and
                // fromGroupFeeds) hand over FeedDesc entries.
                if (adapter.getItem(currentIndex) instanceof FeedDesc) {
                    FeedDesc feedItem = (FeedDesc)adapter.getItem(currentIndex);
                    if (feedItem != null)
                        currentItem = feedItem.getItem();
                } else {
                    currentItem = (ItemDesc) adapter.getItem(currentIndex);
                }
            }
            
            if (!isSingle && hasMore()) {
                // Prefetch threshold: with 24 items loaded, reaching index 21 gives 21 + 3 >= 24
                // and asks for the next page, and loadingMore blocks a second request until
                // onItemsLoaded clears it.
                if (currentIndex + 3 >= adapter.getCount()) {
                    // load the next page when within the last 3 items
                    if (!loadingMore) {
                        loadingMore = true;
                        this.advancePage();
                        setAutoLoad(autoLoad);
                    }
                }
            }
            
            if (delta == 1) {
                imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
                imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
            } else if (delta == -1) {
                imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
                imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
            } else if (delta == 0) {
                imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            }
            
            // When currentItem is null, as in single mode without a "currItem" extra, only the
            // animations change and true is still returned.
            if (currentItem != null) {
	            // load the image into the hidden view, then switch to it
            	if (imageSwitcher.getCurrentView() == zoomViewA) {
            		zoomViewB.setImageBitmap(null);
		            ImageLoader.getInstance(this).loadImage(currentItem.getLowResContentUrl(), this, zoomViewB, 0);
            	    // resetZoom runs before the zoom state is handed to the incoming view.
            	    resetZoom();
		    		zoomViewB.a(zoomState.a());
		    		zoomState.a(zoomViewB.a());
            		imageSwitcher.showNext();
            	} else {
            		zoomViewA.setImageBitmap(null);
		            ImageLoader.getInstance(this).loadImage(currentItem.getLowResContentUrl(), this, zoomViewA, 0);
            	    resetZoom();
		    		zoomViewA.a(zoomState.a());
		    		zoomState.a(zoomViewA.a());
        		    imageSwitcher.showPrevious();
            	}
	            
	            
	            // set the media type used in the delete confirmation
	            if (currentItem.isMovie()) {
	                mediaType = getString(R.string.video).toLowerCase();
	            } else {
	                mediaType = getString(R.string.photo).toLowerCase();
	            }
	            // play button
	            if (currentItem.isMovie()) {
	                playButton.setVisibility(View.VISIBLE);
	            } else {
	                playButton.setVisibility(View.GONE);
	            }
	            
	            // info overlay
	            if (infoOverlay != null) {
	                // Clearing the overlay text makes the next info action fetch again for the new
	                // item, since handleAction fetches only when the text is blank.
	                infoOverlay.setText("");
	                infoOverlay.setVisibility(View.GONE);
	            }
	            
	            // caption
	            if (StringUtil.isBlank(currentItem.getDescription())) {
	                captionView.setVisibility(View.GONE);
	            } else {
	                captionView.setVisibility(View.VISIBLE);
	                captionView.setText(currentItem.getDescription());
	            }
	            ImageView iconView = (ImageView) findViewById(R.id.userIcon);
	            if (iconView != null) {
	                ImageLoader.getInstance(this).load(currentItem.getCreatorPhotoUrl(), this, iconView, R.drawable.default_thumb_avatar);
	            }
	            creatorView.setText(AppState.formatString(this, R.string.by_user_for_gallery_view, currentItem.getCreatorName()));
	            if (timestampView != null) {
	                timestampView.setText(DateUtil.formatRelativeTime(currentItem.getCreateTime()));
	            }
	
	            // set the number of streamzoing points for this item
	            if (pointsView != null) {
	                pointsView.setText(currentItem.getPoints() + "");
	            }
	            if (commentButton != null) {
		          commentButton.setVisibility(View.VISIBLE);
		          commentButton.setItem(currentItem);
	            }
	            if (likeButton != null) {
	                likeButton.setVisibility(View.VISIBLE);
	                likeButton.bind(currentItem);
	            }
            }
            return true;
        }
    }
    
    /**
     * Called by showItem each time a new image loads, before either zoom view is bound to the zoom
     * state.
     */
    private void resetZoom() {        	    
		zoomState.a().c(.5f);
		zoomState.a().d(.5f);
		zoomState.a().e(1.0f);		
		zoomState.a().notifyObservers();
    }
    
    /**
     * Fades detailsView out or in by its current visibility and hides the info overlay either way.
     * The visibility is set only in onAnimationEnd, so the check below reads the state from before
     * any running fade, and setFillAfter keeps the last frame showing until then.
     */
    private void toggleDetails() {
        if (detailsView != null) {
	        if (infoOverlay != null) {
	            infoOverlay.setVisibility(View.GONE); 
	        }
            if (detailsView.getVisibility() == View.VISIBLE) {
                // hide the overlapping details view
                // load the animation
                if (fadeOutAnim == null) {
                    // Each animation is loaded once and reused, while its listener is set again on
                    // every call.
                    fadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                }
                fadeOutAnim.setFillAfter(true);
                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        detailsView.setVisibility(View.INVISIBLE);
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                detailsView.startAnimation(fadeOutAnim);
            } else {
                // show the overlapping details view
                if (fadeInAnim == null) {
                    fadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                }
                fadeInAnim.setFillAfter(true);
                detailsView.startAnimation(fadeInAnim);
                fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        detailsView.setVisibility(View.VISIBLE);
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Touches outside the switcher go to the same gesture detector, so a swipe there also
        // changes items.
        return gestureDetector.onTouchEvent(event);
    }
    
    public final class OptionClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row; the bound check skips any index that optionCodes doesn't
            // hold.
            if (optionCodes != null && which < optionCodes.size()) {
                handleAction(optionCodes.get(which));
            }
        }
    }
    
    public final class StreamClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Row indices match the tag order openStreamList used to build the list, so which
            // selects that tag to open in StreamDetailGrid.
            ArrayList<StreamDesc> tags = currentItem.getTags();
            if (tags != null && which < tags.size()) {
                StreamDesc tag = tags.get(which);
                Intent intent = new Intent();
                intent.setClass(StreamDetailGallery.this, StreamDetailGrid.class);
                intent.putExtra("currStream", tag);
                StreamDetailGallery.this.startActivity(intent);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // Handles the clicks the gallery wires itself (play, image tap, caption and creator row);
        // any other id goes to the base class.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.play:
                intent = new Intent();
                intent.setClass(this, VideoPlayer.class);
                intent.putExtra("currItem", currentItem);
                startActivity(intent);
                break;
            case R.id.imageSwitcher:
                toggleDetails();
                break;
            case R.id.detailCaption:
                openStreamList();
                break;
            case R.id.userView:
                intent = new Intent();
                intent.setClass(StreamDetailGallery.this, UserProfile.class);
                intent.putExtra(getPackageName() + "userId", currentItem.getCreatorId());
                startActivity(intent);
                break;
            default:
                super.onClick(v);
                break;
        }
    }
    
    @Override
    final public void onStateChanged(int actionCode) {
        handleAction(actionCode);
    }
    
    /**
     * Shared by the options dialog, onStateChanged and login results. Likes, map and info work
     * logged out; any other code needs login, and a logged-out user is sent to log in with the
     * code passed along instead.
     */
    final public void handleAction(int actionCode) {
        if (actionCode == R.string.see_who_liked_this) {
            Intent intent = new Intent();
            intent.setClass(this, ItemLikes.class);
            intent.putExtra("currItem", currentItem);
            startActivity(intent);
        } else if (actionCode == R.string.see_location_in_map) {
            Intent intent = new Intent(this, ItemMapView.class);
            intent.putExtra("currItem", currentItem);
            startActivity(intent);
        } else if (actionCode == R.string.info) {
            if (infoOverlay != null) {
                UiThreadCallback callback = new UiThreadCallback(new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
                        String info = response.optString("uploadDescription");
                        if (StringUtil.isNotBlank(info)) {
                            infoOverlay.setText(Html.fromHtml(info));
                            infoOverlay.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // Fetches only when the overlay is blank, which is the first info tap for this
                // item; later taps just show the text already there. A blank uploadDescription
                // leaves the loading text in place.
                if (StringUtil.isBlank(infoOverlay.getText().toString())) {
                    infoOverlay.setText(R.string.loading_with_dots);
                    ServerApi.fetchItemInfo(currentItem.getItemId(), callback);
                }
                infoOverlay.setVisibility(View.VISIBLE);
            }
        } else {
            if (!AppState.isLoggedIn()) {
                getHelper().startLoginForResult(actionCode);
                return;
            }
            
            switch (actionCode) {
                case R.string.share:
                    Intent intent = new Intent(this, ShareItem.class);
                    intent.putExtra("currItem", currentItem);
                    startActivity(intent);
                    break;
                case R.string.edit:
                    intent = new Intent();
                    intent.setClass(this, EditItem.class);
                    intent.putExtra("currItem", currentItem);
                    startActivity(intent);
                    break;
                case R.string.flag:
                    if (flagDialog == null) {
                        flagDialog = new Dialog(this);
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.flag, null);

                        // Dialog width is the screen width capped at 480, minus 20: a 720-wide
                        // screen gives 460, a 320-wide one gives 300.
                        int width = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
                        if(width > 480)
                            width = 480;
                        android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width-20,ViewGroup.LayoutParams.WRAP_CONTENT);
                        flagDialog.setContentView(view,params);
                        flagDialog.setTitle(R.string.flag_content_title);
                        
                        Button flagExplicitBtn = (Button) flagDialog.findViewById(R.id.flagExplicit);
                        // Each button's class sends its own reason code; FlagCancelListener
                        // only closes the dialog.
                        flagExplicitBtn.setOnClickListener(new FlagExplicitListener(this));
                        
                        Button flagInappropriateBtn = (Button) flagDialog.findViewById(R.id.flagInappropriate);
                        flagInappropriateBtn.setOnClickListener(new FlagInappropriateListener(this));
                        
                        Button flagCopyrightedBtn = (Button) flagDialog.findViewById(R.id.flagCopyrighted);
                        flagCopyrightedBtn.setOnClickListener(new FlagCopyrightListener(this));

                        Button flagOtherBtn = (Button) flagDialog.findViewById(R.id.flagOther);
                        flagOtherBtn.setOnClickListener(new FlagOtherListener(this));
                        
                        Button cancelBtn = (Button) flagDialog.findViewById(R.id.cancel);
                        cancelBtn.setOnClickListener(new FlagCancelListener(this));
                        
                        View flagReasonView = findViewById(R.id.flagReason);
                        
                        
                    }
                    flagDialog.show();
                    break;
                case R.string.delete:
                    // The delete request is sent only from the dialog's OK button; deleteListener
                    // gets the result.
                    Runnable confirmAction = new Runnable() {
                        @Override
                        public void run() {
                            ServerApi.deleteItem(currentItem.getItemId(), deleteListener);
                        }
                    };
                    // mediaType fills the message, so it reads as a video or a photo to match the
                    // item.
                    Dialog dialog = Dialogs.createConfirmDialog(this, 0, getString(R.string.confirm_delete_item, mediaType),
                                        android.R.string.ok, android.R.string.cancel, confirmAction, null, null);
                    dialog.show();
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK, request code 6 reruns handleAction with the action code from the result
        // extras. Without extras the code is 0, which matches no action, or asks for login again
        // if the user is still logged out.
        if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                int actionCode = 0;
                if (extras != null) {
                    actionCode = extras.getInt(getPackageName() + "actionCode");
                }
                handleAction(actionCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * No tags does nothing, one tag opens straight in StreamDetailGrid, and several show a chooser
     * with "#" before each tag name, handled by StreamClickListener.
     */
    private void openStreamList() {
        ArrayList<StreamDesc> tags = currentItem.getTags();
        if (tags == null || tags.size() == 0) {
            return;
        } else if (tags.size() == 1) {
            StreamDesc tag = tags.get(0);
            Intent intent = new Intent(this, StreamDetailGrid.class);
            intent.putExtra("currStream", tag);
            startActivity(intent);
        } else {
            CharSequence[] items = new CharSequence[tags.size()];
            for (int i = 0; i < tags.size(); i++) {
                items[i] = "#" + tags.get(i).getTagName();
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.what_do_you_want_do)
                .setItems(items, new StreamClickListener()).create();
            dialog.show();
        }
    }

    /**
     * Called by ItemsLoadCallback after a next page has been added: a later swipe near the end may
     * fetch again.
     */
    static void onItemsLoaded(StreamDetailGallery gallery) {
        gallery.loadingMore = false;
    }

    /**
     * Only dismisses the dialog; the reason text stays as typed.
     */
    static final class FlagCancelListener implements View.OnClickListener {

        private StreamDetailGallery gallery;

        FlagCancelListener(StreamDetailGallery gallery) {
            super();
            this.gallery = gallery;
        }

        @Override
        public final void onClick(View view) {
            gallery.flagDialog.dismiss();
        }
    }

    /**
     * The four flag listeners follow one pattern: read and trim the reason field, clear it for the
     * next use, send the item id with a fixed code, dismiss the dialog and confirm with a toast.
     */
    static final class FlagCopyrightListener implements View.OnClickListener {

        private StreamDetailGallery gallery;

        FlagCopyrightListener(StreamDetailGallery gallery) {
            super();
            this.gallery = gallery;
        }

        @Override
        public final void onClick(View view) {
            // Without a reason field the flag is sent with an empty reason.
            EditText reasonView = (EditText) gallery.flagDialog.findViewById(R.id.flagReason);
            String reason = "";
        if (reasonView != null) {
            reason = reasonView.getText().toString().trim();
            reasonView.setText("");
        }
        // This button's code is "cr".
        ServerApi.flagItem(gallery.currentItem.getItemId(), "cr", reason);
        gallery.flagDialog.dismiss();
        Toast.makeText(gallery.getBaseContext(), R.string.flagging_submitted, Toast.LENGTH_LONG).show();
        }
    }

    static final class FlagOtherListener implements View.OnClickListener {

        private StreamDetailGallery gallery;

        FlagOtherListener(StreamDetailGallery gallery) {
            super();
            this.gallery = gallery;
        }

        @Override
        public final void onClick(View view) {
            EditText reasonView = (EditText) gallery.flagDialog.findViewById(R.id.flagReason);
            String reason = "";
            if (reasonView != null) {
                reason = reasonView.getText().toString().trim();
                reasonView.setText("");
            }
            // This button's code is "ot".
            ServerApi.flagItem(gallery.currentItem.getItemId(), "ot", reason);
            gallery.flagDialog.dismiss();
            Toast.makeText(gallery.getBaseContext(), R.string.flagging_submitted, Toast.LENGTH_LONG).show();
        }
    }

    static final class FlagExplicitListener implements View.OnClickListener {

        private StreamDetailGallery gallery;

        FlagExplicitListener(StreamDetailGallery gallery) {
            super();
            this.gallery = gallery;
        }

        @Override
        public final void onClick(View view) {
            EditText reasonView = (EditText) gallery.flagDialog.findViewById(R.id.flagReason);
            String reason = "";
        if (reasonView != null) {
            reason = reasonView.getText().toString().trim();
            reasonView.setText("");
        }
        // This button's code is "ex".
        ServerApi.flagItem(gallery.currentItem.getItemId(), "ex", reason);
        gallery.flagDialog.dismiss();
        Toast.makeText(gallery.getBaseContext(), R.string.flagging_submitted, Toast.LENGTH_LONG).show();
        }
    }

    static final class FlagInappropriateListener implements View.OnClickListener {

        private StreamDetailGallery gallery;

        FlagInappropriateListener(StreamDetailGallery gallery) {
            super();
            this.gallery = gallery;
        }

        @Override
        public final void onClick(View view) {
            EditText reasonView = (EditText) gallery.flagDialog.findViewById(R.id.flagReason);
        String reason = "";
        if (reasonView != null) {
            reason = reasonView.getText().toString().trim();
            reasonView.setText("");
        }
        // This button's code is "in".
        ServerApi.flagItem(gallery.currentItem.getItemId(), "in", reason);
        gallery.flagDialog.dismiss();
        Toast.makeText(gallery.getBaseContext(), R.string.flagging_submitted, Toast.LENGTH_LONG).show();
        }
    }
}
