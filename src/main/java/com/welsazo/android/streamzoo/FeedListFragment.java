/*
 * Shows a scrolling feed of posts: each JSON entry becomes a FeedDesc, acceptItem keeps only
 * complete created-item or shoutout entries, and bindItem fills a recycled row through a cached
 * FeedItemHolder. A row shows either a resizable image or an inline video, the poster or shouting
 * user with a relative time, and the title and description as linked text. It also has a map
 * button, an info overlay fetched on demand, and like, comment and share controls. The fragment
 * shares orientation, maximum image sizes and the one video that was last played across all rows.
 * Taps open StreamDetailGallery with the paging state, and delete or removed broadcasts drop the
 * matching rows.
 */
package com.welsazo.android.streamzoo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.util.ScreenUtils;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.common.views.ClickableSpanTextView;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.FeedDesc;
import com.welsazo.android.streamzoo.model.StreamItem;
import com.welsazo.android.streamzoo.model.UserDesc;
import com.welsazo.android.streamzoo.views.SzVideoView;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.helpers.SpanTextHelper;

import org.json.JSONObject;

/**
 * List fragment built around a host activity; the adapter inflates R.layout.feeditem for rows and
 * R.layout.emptylist when there is nothing to show.
 */
@SuppressLint("ValidFragment")
public class FeedListFragment extends VlsListFragment {
    private String groupKey;
    private String filter;
    /**
     * Last orientation seen, so handleConfigChange recomputes image limits only when it really
     * changes.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Height limit for feed images from ScreenUtils, set by updateImageSizes and passed to every
     * image row in bindItem.
     */
    private int maxImageHeight;
    private int maxImageWidth;
    /**
     * Video whose play button was tapped last; tapping play on another row resets this one first.
     */
    private SzVideoView playingVideo = null;
    /**
     * Loaded in onCreateView and run on the info button each time it is tapped.
     */
    Animation scaleAnimation = null;
    
    public FeedListFragment( VLSBaseFragmentActivity activity ) {
        super( activity );

        ItemAdapter adapter = new ItemAdapter<Object>( activity, R.layout.feeditem, R.layout.emptylist );
        setAdapter( adapter );

        // The starting orientation is recorded here so a later handleConfigChange with the same
        // value skips recomputing.
        orientation = activity.getResources().getConfiguration().orientation;
        updateImageSizes();
    }

    public void setGroupKey( String key ) {
        groupKey = key;
    }

    public void setFilter( String filter ) {
        this.filter = filter;
    }

    private void updateImageSizes() {
        // Both limits depend on the current screen, so they are read again after each orientation
        // change.
        maxImageHeight= ScreenUtils.getMaxImageHeight(getHostActivity());
        maxImageWidth = ScreenUtils.getMaxImageWidth(getHostActivity());         
    }

    public void handleConfigChange( Configuration newConfig ) {
        int newOrientation = newConfig.orientation;
        // For example, going from portrait to landscape sets the new orientation and recomputes
        // both limits; a change that keeps the same orientation does nothing.
        if (newOrientation != orientation) {
            orientation = newOrientation;
            updateImageSizes();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scaleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);
        return super.onCreateView( inflater, container, savedInstanceState );
    }

    @Override
    public Object parseItem(JSONObject item) {
        // Every JSON entry becomes a FeedDesc; acceptItem decides which ones are listed.
        return FeedDesc.fromJson(item);
    }

    @Override
    public boolean acceptItem(Object item) {
        // Accepts a FeedDesc only when it is an item creation or a shoutout and has both an item
        // and a user; bindItem reads both without null checks, so this filter has to hold.
        if (item != null) {        	
            if (item instanceof FeedDesc) {
                FeedDesc notification = (FeedDesc)item;
                if ((notification.isItemCreated() || notification.isShoutout()) &&
                    notification.getItem() != null &&
                    notification.getUser() != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public View bindItem(final View view, Object item, final int position) {

        if (item != null) {
            final FeedDesc notification = (FeedDesc) item;
            // The row's plain tag holds the id of the notification it shows. A row that already
            // shows this id is returned untouched, so rebinding the same row does not reload
            // images or reset the video.
            if (!notification.getId().equals(view.getTag())) {
                view.setTag(notification.getId());

                final FeedItemHolder holder = FeedItemHolder.getHolder(view);
                final ItemDesc desc = notification.getItem();
                final UserDesc userDesc = notification.getUser();
                
                if(holder.feedContainer!=null){
                	// This listener returns true for every touch, so the container consumes all
                	// touch events itself.
                	holder.feedContainer.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							return true;
						}
					});
                }
                
                // Rows are recycled, so the optional parts are hidden first; the steps below turn
                // on only what this notification needs.
                holder.feedText.setVisibility( View.GONE );
                holder.shoutoutText.setVisibility( View.GONE );
                holder.shoutoutLabel.setVisibility( View.GONE);
                holder.seeDescriptionButton.setVisibility(View.GONE);
                holder.feedDesc.setVisibility(View.GONE);

                if (desc.isMovie()) {
                	
                	holder.feedVideoContainer.setVisibility( View.VISIBLE );
                	holder.feedImageContainer.setVisibility( View.GONE );
                	
                	// The video view is created and added to the container only the first time a
                	// row shows a movie; after that the same view is reused.
                	if (holder.video == null) {
                		holder.video = new SzVideoView(getHostActivity());
                		holder.feedVideoContainer.addView(holder.video);
                	}
                	
                	if (holder.video != null) {
                		// Clears whatever the recycled video view was doing before it takes the
                		// new sizes and URLs.
                		holder.video.reset();
                		ViewGroup.LayoutParams params = 
                				holder.video.getLayoutParams();
		                // The video box takes the item's own width and height.
		                params.height = desc.getHeight();
		                params.width = desc.getWidth();
		                holder.video.setLayoutParams(params);
		                
		                holder.video.setVisibility(View.VISIBLE);
                    
	                    // The full content URL is what plays, and the low-resolution URL is used
	                    // as the thumbnail.
	                    holder.video.setVideoUrl( getHostActivity(), desc.getContentUrl() );
	                    holder.video.setThumbnailUrl( getHostActivity(), desc.getLowResContentUrl() );
	
	                    holder.video.setErrorListener(new SzVideoView.ErrorListener() {
	                        @Override
	                        public void onError() {
	                            Dialogs.showMessage(getHostActivity(), R.string.error_retrieving_video );
	                        }       
	                    });
	                    
	                    holder.video.setClickListener( new SzVideoView.ClickListener() {
							@Override
							public void onPlayClicked() {
								// Resets the previous video before this one is recorded as
								// playing.
								if (playingVideo != null) {
									playingVideo.reset();
								}
								playingVideo = holder.video;
							}

							@Override
							public void onVideoClicked() {
								// Tapping the video surface opens the detail view, but
								// openItemDetail does nothing while the video is showing.
								openItemDetail(notification, position, holder);
							}
	                    });
                    	
                	}
                    
                } else {
                	
                	//resize image holder
		            holder.feedIcon.setMaxImageHeight(maxImageHeight);
		            // The image view gets the item's own size together with maxImageHeight.
		            holder.feedIcon.setImageHeight(desc.getHeight());
		            holder.feedIcon.setImageWidth(desc.getWidth());
                	
		            //hide video
                    if (holder.video != null) {
                        holder.video.setVisibility(View.GONE);
                    }
                    
                    holder.feedVideoContainer.setVisibility( View.GONE );
                	holder.feedImageContainer.setVisibility( View.VISIBLE );

                    holder.loadingProgress.setVisibility( View.VISIBLE );
                    // The old bitmap is cleared and the spinner shown so a recycled row does not
                    // show the previous picture while the new one loads.
                    holder.feedIcon.setImageBitmap(null);
                    
                    loadImageWithProgress(
                        desc.getLowResContentUrl(),
                        holder.feedIcon,
                        holder.loadingProgress);
                }
			    
                holder.feedImageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openItemDetail(notification, position, holder);
                    }
                });
                
                getSession().setStatusIcon(holder.statusIcon, desc, true);

                // Preloading only happens when a next row exists; with 5 items, position 4 skips
                // it.
                if (position < getItemCount() - 1) {
                    Object nextItem = getItemAt(position + 1);
                    if (nextItem != null && nextItem instanceof FeedDesc) {
                        ItemDesc nextItemDesc = ((FeedDesc)nextItem).getItem();
                        UserDesc nextUserDesc = ((FeedDesc)nextItem).getUser();
                        if (nextItemDesc != null) {
                            // Preload images of the next item
                            loadThumbnail(nextItemDesc.getLowResContentUrl(), null);
                            // Passing no target view only fetches the user photo; for a shoutout
                            // the creator photo is fetched as well, since the row shows it.
                            loadImage(nextUserDesc.getUserPhotoUrl(), (ImageView)null);
                            if (((FeedDesc)nextItem).isShoutout()) {
                            	loadImage(nextItemDesc.getCreatorPhotoUrl(), (ImageView)null);
                            }
                        }
                    }
                }

                // The creator name is both the whole text and the span to style.
                SpanTextHelper.applyText(
                    holder.topText,
                    desc.getCreatorName(), desc.getCreatorName());

                // A shoutout row shows the creator's photo and links to the creator's profile,
                // with a label naming the user who shouted out. Other rows show and link to the
                // feed user instead. Each case shows its own timestamp view with the relative feed
                // time.
                if (notification.isShoutout()) {
                    loadImage(desc.getCreatorPhotoUrl(), holder.userIcon);
                    
                    String label = getString(R.string.user_shoutedout_item, userDesc.getUsername());
                    SpanTextHelper.applyText(
                    	holder.shoutoutLabel,
                        label, userDesc.getUsername());
                    holder.shoutoutLabel.setVisibility(View.VISIBLE);

                    // The comment text is shown only when the shoutout carries a comment.
                    if (holder.shoutoutText != null &&
                    	notification.getComment()!=null) {
                    	holder.shoutoutText.setVisibility( View.VISIBLE );
                        SpanTextHelper.applyLinkedText(
                            holder.shoutoutText,
                            notification.getComment().getCommentText(),
                            notification.getComment().getUserMentions(),
                            notification.getComment().getTags());
                    }

                    holder.userSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setClass(getHostActivity(), UserProfile.class);
                            i.putExtra(getAppPackage() + "userId", desc.getCreatorId());
                            getSession().launch(i);
                        }
                    });

                    holder.creationTimeStamp.setVisibility( View.GONE );

                    holder.shoutoutTimeStamp.setVisibility( View.VISIBLE );
                    holder.shoutoutTimeStamp.setText(DateUtil.formatRelativeTime(notification.getFeedTime()));
                } else {
                    loadImage(userDesc.getUserPhotoUrl(), holder.userIcon);
                    
                    holder.userSection.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setClass(getHostActivity(), UserProfile.class);
                            i.putExtra(getAppPackage() + "userId", userDesc.getUserId());
                            getSession().launch(i);
                        }
                    });

                    holder.shoutoutTimeStamp.setVisibility( View.GONE );

                    holder.creationTimeStamp.setVisibility( View.VISIBLE );
                    holder.creationTimeStamp.setText(DateUtil.formatRelativeTime(notification.getFeedTime()));
                }

                holder.feedText.setVisibility( View.VISIBLE );
                // The title is hidden when it is blank; otherwise it is shown with mentions and
                // tags linked.
                if (StringUtil.isBlank(desc.getTitle())) {
                    holder.feedText.setVisibility( View.GONE );
                } else {
                    holder.feedText.setVisibility( View.VISIBLE );
                    SpanTextHelper.applyLinkedText(holder.feedText, desc.getTitle(),
                                                  desc.getUserMentions(), 
                                                  desc.getTags());
                }

                if (StringUtil.isNotBlank(desc.getDescription())) {      
                	SpanTextHelper.applyLinkedText(holder.feedDesc, desc.getDescription(),
                                desc.getUserMentions(),
                                desc.getTags());
                	// Whether the description is expanded is kept on the ItemDesc, so a row bound
                	// again shows it the same way. Until then only the see-description button is
                	// shown, and tapping it reveals the text.
                	if (desc.isDescriptionShown()) {
                		holder.feedDesc.setVisibility(View.VISIBLE);
                	} else {
                		holder.seeDescriptionButton.setVisibility(View.VISIBLE);
                		holder.seeDescriptionButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								desc.setDescriptionShown(true);
								
								holder.seeDescriptionButton.setVisibility(View.GONE);
								holder.feedDesc.setVisibility(View.VISIBLE);
							}
						});
                	}
                }

                // The map button appears only when both coordinates are nonzero and AppState
                // allows maps; an item with latitude 0 and any longitude gets no button.
                if (desc.getLatitude() != 0 && desc.getLongitude() != 0 && AppState.canShowMap((Context) getHostActivity())) {
                    holder.itemMap.setVisibility( View.VISIBLE );
                    holder.itemMap.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getSession().showOnMap( desc );
                        }
                    });
                } else {
                    holder.itemMap.setVisibility( View.GONE );
                }

                // The overlay is emptied on each bind so that its first opening fetches info for
                // this item.
                holder.itemInfoOverlay.setText("");
                holder.itemInfoOverlay.setVisibility( View.GONE );

                final ActionTarget descriptionRequest = new ApiRequest(
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data, boolean fromCache, boolean cacheIsStale) {
                            String uploadInfo = data.optString("uploadDescription");
                            if (StringUtil.isNotBlank(uploadInfo) &&
                                notification.getId().equals(view.getTag())) {
                                holder.itemInfoOverlay.setText(Html.fromHtml(uploadInfo));
                                holder.itemInfoOverlay.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                );

                holder.itemInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping toggles the overlay. The fetch happens only while the overlay
                        // text is blank. After the first tap it holds the loading text or the
                        // fetched info, so later taps only show or hide it.
                        if (holder.itemInfoOverlay.isShown()) {
                            holder.itemInfoOverlay.setVisibility( View.GONE );
                        } else {
                            if (StringUtil.isBlank(holder.itemInfoOverlay.getText().toString())) {
                                holder.itemInfoOverlay.setText(R.string.loading_with_dots);
                                GroupApi.fetchItemInfo(desc.getItemId(), descriptionRequest, true);
                            }
                            holder.itemInfoOverlay.setVisibility( View.VISIBLE );
                        }
                        
                        v.startAnimation(scaleAnimation);
                    }
                });

                // The comment and like buttons bind to the item and manage themselves.
                holder.itemComment.setItem(desc);
                holder.itemLike.bind(desc);

                // Share is offered only for shareable items, and the item goes to ShareItem as the
                // "currItem" extra.
                if (desc.isShareable()) {
                    holder.itemShare.setVisibility( View.VISIBLE );
                    holder.itemShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getHostActivity(), ShareItem.class);
                            i.putExtra("currItem", desc);
                            getSession().launch(i);
                        }
                    });
                } else {
                    holder.itemShare.setVisibility(View.GONE);
                }
            }

        }
        return view;
    }

    private void openItemDetail(FeedDesc notification, int currentItemIdx, FeedItemHolder holder) {
        // Nothing happens while the row's video is showing. If the info overlay is open, the first
        // tap only closes it; otherwise the items are saved and the gallery is launched.
        if (holder != null &&
             (holder.video == null || !holder.video.isVideoShowing())) {
            if (holder.itemInfoOverlay != null &&
                holder.itemInfoOverlay.isShown()) {
                holder.itemInfoOverlay.setVisibility( View.GONE );
            } else {
                saveItems();

                Intent i = new Intent(getHostActivity(), StreamDetailGallery.class);
                // The source extra tells the gallery where the list came from: a group feed when a
                // group key is set, otherwise shoutouts or plain feeds chosen by this
                // notification, with the filter added.
                if (groupKey != null) {
                    i.putExtra(getAppPackage() + "groupKey", groupKey);
                    i.putExtra(getAppPackage() + "source", "fromGroupFeeds");
                } else {
                	if( notification.isShoutout()){
                		i.putExtra(getAppPackage() + "source", "fromShoutouts");
                	}else{
                		i.putExtra(getAppPackage() + "source", "fromFeeds");
                	}
                    i.putExtra(getAppPackage() + "filter", filter);
                }
                // Paging state and the tapped position go along so the gallery can start at this
                // item and keep loading where the list left off.
                i.putExtra(getAppPackage() + "nextPageId", getNextPageId());
                i.putExtra(getAppPackage() + "currentIndex", currentItemIdx);
                i.putExtra(getAppPackage() + "page", getPage());
                i.putExtra(getAppPackage() + "hasMore", isHasMore());

                getSession().launch(i);
            }
        }
    }

    @Override
    public boolean shouldShowItem(Object item) {
        // Only StreamItem entries pass. Without a group key all of them pass; with one, only
        // those for the same group.
        if (item!=null && item instanceof StreamItem){
            StreamItem progressItem = (StreamItem) item;
            if (groupKey == null || groupKey.equals(progressItem.getGroupKey())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String[] getReceiverActions() {
        // The same two actions are checked again in onUploadBroadcast.
        return new String[]{"com.welsazo.android.streamzoo.item.delete", "com.welsazo.android.streamzoo.item.removed"};
    }

    @Override
    public void onUploadBroadcast(Context context, Intent intent) {
        if (intent != null &&
                ("com.welsazo.android.streamzoo.item.delete".equals(intent.getAction()) ||
                 "com.welsazo.android.streamzoo.item.removed".equals(intent.getAction()))) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The item id extra key is the app package name followed by "itemId".
                String itemId = extras.getString(getAppPackage() + "itemId");
                if (StringUtil.isNotBlank(itemId)) {
                    int idx = 0;
                    while (idx < getItemCount()) {
                        Object o = getItemAt(idx);
                        if (o != null && o instanceof FeedDesc) {
                            ItemDesc desc = ((FeedDesc)o).getItem();
                            if (desc != null) {
                                if (itemId.equals(desc.getItemId())) {
                                    // Removing a row moves the following rows down one place, so
                                    // idx is stepped back and the same index is checked again. For
                                    // example, with matches at 1 and 2, removing 1 moves the
                                    // second match to 1, and it is checked next.
                                    removeItem(o);
                                    refreshData();
                                    idx--;
                                }
                            }
                        }
                        idx++;
                    }
                }
            }
        }
    }

    /**
     * Caches the row's child views so findViewById runs once per recycled row. video starts as
     * whatever R.id.lrVideo finds, and bindItem creates one when that is null.
     */
    static class FeedItemHolder {
        public FeedItemHolder( View view) {
            topText         		= ((ClickableSpanTextView) view.findViewById( R.id.topText ));

            creationTimeStamp   	= ((TextView) view.findViewById( R.id.creationTimeStamp ));
            shoutoutTimeStamp   	= ((TextView) view.findViewById( R.id.shoutoutTimeStamp ));
            userIcon                = ((ImageView) view.findViewById( R.id.userIcon ));
            feedIcon                = ((ResizableImageView) view.findViewById( R.id.feedIcon ));
            loadingProgress         = ((ProgressBar) view.findViewById( R.id.loadingProgress ));

            feedText                = ((ClickableSpanTextView) view.findViewById( R.id.feedText ));

            userSection             = view.findViewById( R.id.userSection );

            itemMap                 = view.findViewById( R.id.itemMap );
            itemInfo                = view.findViewById( R.id.itemInfo );
            itemInfoOverlay         = ((TextView) view.findViewById( R.id.itemInfoOverlay ));

            feedContainer			= view.findViewById(R.id.feedContainer);
            itemShare               = ((ImageView) view.findViewById( R.id.itemShare ));
            itemComment             = ((CommentButton) view.findViewById( R.id.itemComment ));
            itemLike                = ((LikeButton) view.findViewById( R.id.itemLike ));
            feedImageLayout			= view.findViewById( R.id.feedImageLayout);
            seeDescriptionButton 	= view.findViewById( R.id.seeDescriptionBtn);
            feedDesc 				= ((ClickableSpanTextView) view.findViewById( R.id.feedDesc ));
            shoutoutText            = ((ClickableSpanTextView) view.findViewById( R.id.shoutoutText ));
            shoutoutLabel           = ((ClickableSpanTextView) view.findViewById( R.id.shoutoutLabel ));
            statusIcon				= ((ImageView) view.findViewById( R.id.statusIcon ));
            feedImageContainer		= view.findViewById( R.id.feedImageContainer);
            feedVideoContainer		= ((ViewGroup) view.findViewById( R.id.feedVideoContainer ));
            video                   = ((SzVideoView) view.findViewById( R.id.lrVideo ));
        }

        public static FeedItemHolder getHolder(View row) {
            // The holder is kept under R.id.viewHolder, apart from the plain tag bindItem uses for
            // the notification id.
            FeedItemHolder holder = (FeedItemHolder) row.getTag(R.id.viewHolder);
            if (holder == null) {
                holder = new FeedItemHolder(row);
                row.setTag(R.id.viewHolder, holder);
            }
            return holder;
        }

        ClickableSpanTextView topText;
        TextView creationTimeStamp;
        TextView shoutoutTimeStamp;
        ImageView userIcon;
        ResizableImageView feedIcon;
        ProgressBar loadingProgress;
        ViewGroup feedVideoContainer;
        SzVideoView video;
        ClickableSpanTextView feedText;
        View userSection;
        View itemMap;
        View itemInfo;
        TextView itemInfoOverlay;
        View feedContainer;
        ImageView itemShare;
        CommentButton itemComment;
        LikeButton itemLike;
        View feedImageLayout;
        View seeDescriptionButton ;
        ClickableSpanTextView feedDesc;
        ClickableSpanTextView shoutoutText;
        ClickableSpanTextView shoutoutLabel;
        ImageView statusIcon;
        View feedImageContainer;
    }
}
