/*
 * Lists the logged-in user's activity feed, split across three tabs (messages, notices and pulse),
 * and turns a tapped entry into a menu of follow-up actions. The current tab is held in filter:
 * onCreate reads it from an intent extra, and a tab click changes it and resets paging.
 * setAutoLoad then refreshes the tab badges, clears the unseen count for that tab, and asks
 * ServerApi for the page after the last loaded feed id. parseItem turns each JSON object into a
 * FeedDesc, acceptItem rejects entries that lack what their type needs, and decorateItemView fills
 * a row. A list click stores selectedItem and fills the parallel actionLabels and actionCodes
 * lists, which ActionClickListener copies and maps back to a screen launch.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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

public class Notifications extends VLSBaseListActivity
{
	/**
	 * Parallel to actionLabels: the code at index i identifies the action whose label is at index
	 * i, so every add to one list is paired with an add to the other. Both are rebuilt on each
	 * list click and emptied in onPause.
	 */
	private List<Integer> actionCodes = new ArrayList<Integer>();
	private List<String> actionLabels = new ArrayList<String>();
	
	/**
	 * Feed entry whose action menu was opened last; the menu listener reads its user, item and
	 * comment when an action is picked.
	 */
	private FeedDesc selectedItem;
	/**
	 * Tab view drawn as selected; it is swapped in onClick and re-marked selected on every
	 * setAutoLoad call.
	 */
	private View selectedTab;
	
	/**
	 * Tab name sent to fetchUserActivity; it also decides which unseen counter is cleared and
	 * which empty-list text is shown.
	 */
	private String filter = "messages";
	
	/**
	 * Single callback reused for every activity fetch; results go to NotificationsCallback through
	 * the UiThreadCallback wrapper.
	 */
	private ApiCallback loader = new UiThreadCallback(new NotificationsCallback(this)) ;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.notifications);
        super.onCreate(savedInstanceState);
        
        NavigationHelper helper = getHelper();
        helper.setHeaderTitleResource(R.string.activity);
        
        // Without a logged-in user the screen closes at once, and no tabs, listeners or adapter
        // are set up.
        if(!AppState.isLoggedIn())
        {
        	finish();
        }
        else
        {
	        Bundle extras = getIntent().getExtras();
	        if(extras != null)
	        {
	        	// The extra key is prefixed with the package name, the same scheme the launches in
	        	// this file use for their own extras.
	        	filter = extras.getString(getPackageName()+"filter");
	        }
	        
	        // A missing bundle, a missing key or a blank value all fall back to the messages tab.
	        if(StringUtil.isBlank(filter))
	        {
	        	filter = "messages";
	        }
	        
	        releaseHelper();
	        
	        // Each tab is wired only if the layout has it, and it becomes selectedTab only when
	        // its name equals filter; an unknown filter value leaves selectedTab null, so no tab
	        // is highlighted.
	        View tab = findViewById(R.id.msgsTab);
	        if(tab != null)
	        {
		        tab.setOnClickListener(this);
	        	if("messages".equals(filter))
	        	{
	        		selectedTab = tab;
	        	}
	        }
	        
	        tab = findViewById(R.id.noticesTab);
	        if(tab != null)
	        {
		        tab.setOnClickListener(this);
	        	if("notices".equals(filter))
	        	{
	        		selectedTab = tab;
	        	}
	        }
	
	        tab = findViewById(R.id.pulseTab);
	        if(tab != null)
	        {
		        tab.setOnClickListener(this);
	        	if("pulse".equals(filter))
	        	{
	        		selectedTab = tab;
	        	}
	        }
	
	        // Rows use notificationsitem, and emptylist is passed for the empty state that
	        // bindEmptyView fills in.
	        adapter = new ItemAdapter(this, R.layout.notificationsitem, R.layout.emptylist);
	        setListAdapter(adapter);
        }
    }

	@Override
    public void onResume()
    {
        super.onResume();
    	((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Passes the inherited autoLoad flag so that resuming triggers a badge refresh and a
        // fetch.
        setAutoLoad(autoLoad);
    }
    
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			if(selectedTab != null)
			{
				// Clears the old highlight first; setAutoLoad later highlights the new
				// selectedTab.
				selectedTab.setSelected(false);
			}
			// Any non-null view becomes selectedTab, but an id outside the three tabs leaves
			// filter unchanged.
			selectedTab = v;
			switch(v.getId())
			{
				case R.id.msgsTab:
					filter = "messages";
					break;
				case R.id.noticesTab:
					filter = "notices";
					break;
				case R.id.pulseTab:
					filter = "pulse";
					break;
					default:
						break;
			}
			
			// Paging restarts for the new tab before the fetch, so lastId and the page number
			// start fresh.
			resetPaging();
			setAutoLoad(autoLoad);
		}
	}
	
	/**
	 * Hides the badge at zero and caps the shown text at "99+"; for example 7 shows "7" and 150
	 * shows "99+". A negative count is not zero, so it is shown as written.
	 */
	private static void setBadgeCount(View tab, int count)
	{
        if(tab != null)
        {
	    	if(count == 0) 
	    	{
	    		tab.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		tab.setVisibility(View.VISIBLE);
	        	TextView label = (TextView)tab.findViewById(R.id.badgeCount);
	        	if(count > 99)
	        	{
	        		label.setText("99+");
	        	}
	        	else
	        	{
	        		label.setText(""+count);
	        	}
	    	}
        }
	}
	
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Only the live lists are cleared here; an open dialog's ActionClickListener holds its own
    	// copy of the codes.
    	actionLabels.clear();
    	actionCodes.clear();
    }

    @Override
    protected final Object parseItem(JSONObject o)
    {
    	return FeedDesc.fromJson(o);
    }
    
	@Override
	public final boolean acceptItem(Object item)
	{
		// Rules for a FeedDesc: it must be displayable; rated, commented, shoutout, user-commented
		// and popular entries need an item; rated, commented, messaged, shoutout, user-commented
		// and followed entries need a user; commented, user-commented and messaged entries need a
		// comment. For example, a rated entry with an item but no user is rejected. Null and
		// non-FeedDesc objects are always rejected.
		boolean valid = false;
		
		if(item == null) valid = false;
		else
		{
			if(item instanceof FeedDesc)
			{
				FeedDesc feed = (FeedDesc) item;
				if(feed.isDisplayable() == false)
				{
					valid = false;
				}
				else if((feed.isItemRated() || feed.isItemCommented() || feed.isShoutout() || feed.isUserCommented() || feed.isItemPopular())
						&& feed.getItem() == null)
				{
					valid = false;
				}
				else if((feed.isItemRated() || feed.isItemCommented() ||  feed.isUserMessaged() || feed.isShoutout() || feed.isUserCommented() || feed.isUserFollowed())
						&& feed.getUser() == null)
				{
					valid = false;
				}
				else if((feed.isItemCommented() || feed.isUserCommented() || feed.isUserMessaged())
						&& feed.getComment() == null)
				{
					valid = false;
				}
				else
				{
					valid =  true;
				}
			}
			else
			{
				valid = false;
			}
		}
		
		return valid;
	}
   
	@Override
	public final void setAutoLoad(boolean autoLoad)
	{
		// Re-highlights the tab on each call, including after onClick cleared the previous one.
		if( selectedTab != null)
		{
			selectedTab.setSelected(true);
		}

		// The badges are set from the counts held before this call clears them, so the current
		// tab's badge still shows its old number until the next call.
		setBadgeCount(findViewById(R.id.msgsBadge), AppState.getCurrentUser().getNumUnseenMessages());
		setBadgeCount(findViewById(R.id.noticesBadge), AppState.getCurrentUser().getNumUnseenNotices());
		setBadgeCount(findViewById(R.id.pulseBadge), AppState.getCurrentUser().getNumUnseenPulses());
		
		// The badge refresh above runs on every call; the fetch and the counter updates below run
		// only when isDataReady() holds.
		if(isDataReady())
		{
			stopHelper();
			int count = 0;
			// With unseen entries on the current tab, autoLoad is turned off for this fetch. For
			// example, 3 unseen messages on the messages tab gives false, and 0 gives true.
			if(autoLoad)
			{
				if("messages".equals(filter))
				{
					autoLoad = (AppState.getCurrentUser().getNumUnseenMessages() == 0);
				}
				else
				if("notices".equals(filter))
				{
					autoLoad = (AppState.getCurrentUser().getNumUnseenNotices() == 0);
				}
				else
				if("pulse".equals(filter))
				{
					autoLoad =  (AppState.getCurrentUser().getNumUnseenPulses() == 0);
				}
			}
			
			// Removes the current tab's unseen count from the overall total and clamps it at zero.
			// For example, a total of 5 with 3 unseen messages leaves 2; a total of 1 with 3
			// unseen leaves 0 instead of -2. The tab's own counter is then cleared.
			if("messages".equals(filter))
			{
				count = AppState.getCurrentUser().getNumUnseenNotifications()-AppState.getCurrentUser().getNumUnseenMessages();
				if(count < 0) count = 0;
				AppState.getCurrentUser().clearUnseenMessages();
				AppState.getCurrentUser().setNumUnseenNotifications(count);
			}
			else
			if("notices".equals(filter))
			{
				count = AppState.getCurrentUser().getNumUnseenNotifications()-AppState.getCurrentUser().getNumUnseenNotices();
				if(count < 0) count = 0;
				AppState.getCurrentUser().setNumUnseenNotifications(count);
				AppState.getCurrentUser().clearUnseenNotices();
			}
			else
			if("pulse".equals(filter))
			{
				count = AppState.getCurrentUser().getNumUnseenNotifications()-AppState.getCurrentUser().getNumUnseenPulses();
				if(count < 0) count = 0;
				AppState.getCurrentUser().setNumUnseenNotifications(count);
				AppState.getCurrentUser().clearUnseenPulses();
			}
			// The cached current user still holds the counts from before.
			GroupApi.clearUserCache(AppState.getUserId());

			// lastId stays null when the adapter is absent or empty, which asks for the first
			// page.
			String lastId = null;
			if(adapter != null && adapter.getCount() > 0)
			{
				Object feed = adapter.getItem(adapter.getCount()-1);
				
				// Fall back to the second last entry when the last one is not a feed
				if(feed == null || !(feed instanceof FeedDesc))
				{
					// A one-row list whose only row is not a FeedDesc yields no lastId.
					if(adapter.getCount() > 1)
					{
						feed = adapter.getItem(adapter.getCount()-2);
					}
				}
				
				if(feed instanceof FeedDesc)
				{
					lastId = ((FeedDesc)feed).getFeedId();
				}
			}
			// The request is keyed by tab, page number and the last feed id already shown, with
			// results delivered to loader.
			ServerApi.fetchUserActivity(filter, getCurrentPage(), lastId, loader, autoLoad);
		}
		
		// The base class receives the possibly changed autoLoad value.
		super.setAutoLoad(autoLoad);
		
	}
	
	@Override
    public final View decorateItemView(View view, Object item, int pos)
    {
    	if(item != null && item instanceof FeedDesc)
    	{
    		final FeedDesc feed = (FeedDesc)item;
    		// The view's tag holds the feed id it was last filled for, so a view that already
    		// shows this feed is returned untouched.
    		if(feed.getId().equals(view.getTag()) == false)
    		{
    			view.setTag(feed.getId());
    			final ItemDesc contentItem = feed.getItem();
    			TextView topText = (TextView)view.findViewById(R.id.toptext);
    			TextView timestamp =  (TextView)view.findViewById(R.id.timestamp);
    			ImageView ic = (ImageView)view.findViewById(R.id.usericon);
    			final ImageView feedIcon = (ImageView)view.findViewById(R.id.feedIcon);
    			ImageView badgeIcon = (ImageView)view.findViewById(R.id.badgeIcon);
    			View actionIcon = view.findViewById(R.id.actionIcon);
    			
    			// All three icons start hidden because a reused view may still show them from
    			// another feed; only the matching branch below makes one visible.
    			if(badgeIcon != null)
    			{
    				badgeIcon.setVisibility(View.GONE);
    			}
    			
    			if(feedIcon != null)
    			{
    				feedIcon.setVisibility(View.GONE);
    			}
    			
    			if(actionIcon != null)
    			{
    				actionIcon.setVisibility(View.GONE);
    			}
    			
    			TextView feedDetailText = (TextView)view.findViewById(R.id.feedtext);

    			// Rows without a user fall back to the current user for the avatar and its click
    			// target.
    			UserDesc owner = feed.getUser() == null ? AppState.getCurrentUser() : feed.getUser();
    			if(ic != null)
    			{
    				// Badge and popular wall notices belong to the current user
    				if(feed.isBadgeEarned() || feed.isItemPopular())
    				{
    					owner = AppState.getCurrentUser();
    					ImageLoader.getInstance(this).load(
    							owner.getUserPhotoUrl(),
    							this, ic, R.drawable.default_thumb_avatar);
    				}
    				else if(owner != null)
    				{	
    					ImageLoader.getInstance(this).load(
    							owner.getUserPhotoUrl(),
    							this, ic, R.drawable.default_thumb_avatar);
    				}
    				
    				// The avatar click opens this user's profile; owner may be null when no
    				// current user is set, and the listener is still attached.
    				final UserDesc profileUser = owner;
    				ic.setOnClickListener(
            		new View.OnClickListener()
            		{
            			
        				@Override
        				public final void onClick(View v)
        				{
        					Intent i = new Intent(Notifications.this, UserProfile.class);
        					i.putExtra(getPackageName()+"userId", profileUser.getUserId());
        					startActivity(i);
        				}
            			
            		}
                            
                    );
    			}
    			// Captured as final so the message-row click listener below can read it.
    			final UserDesc user = owner;
    			
                if(feed.isItemRated())
                {
                	if(topText != null && user != null)
                	{
                		topText.setText(getString(R.string.user_liked_item, user.getUsername()));
                	}
                	
                	if(feedDetailText != null)
                	{
                		feedDetailText.setVisibility(View.GONE);
                	}
                	
                	if(feedIcon != null && contentItem != null)
                	{
                		feedIcon.setVisibility(View.VISIBLE);
                		ImageLoader.getInstance(this).load(
                				contentItem.getMediumThumbUrl(), this, feedIcon, R.drawable.default_thumb_content);
                	}
                }
                else if(feed.isItemCommented())
                {
                	if(topText != null && user != null)
                	{
                		topText.setText(getString(R.string.user_commented_on_item, user.getUsername()));
                	}
                	
                	if(feedDetailText != null)
                	{
                		if(feed.getComment() != null)
                		{
                			feedDetailText.setVisibility(View.VISIBLE);
                			feedDetailText.setText(feed.getComment().getCommentText());
                		}
                		else
                		{
                			feedDetailText.setVisibility(View.GONE);
                		}
                	}
                	
                	if(feedIcon != null && contentItem != null)
                	{
                		feedIcon.setVisibility(View.VISIBLE);
                		ImageLoader.getInstance(this).load(
                				contentItem.getMediumThumbUrl(), this, feedIcon, R.drawable.default_thumb_content);
                	}
                }
                else if(feed.isShoutout())
                {
                	if(topText != null && user != null && contentItem != null)
                	{
                		// The wording depends on whether the current user created the shouted-out
                		// item.
                		if(AppState.getUserId().equals(contentItem.getCreatorId()))
                		{
                			topText.setText(getString(R.string.user_shoutedout_your_item, user.getUsername()));
                		}
                		else
                		{
                			topText.setText(getString(R.string.user_shoutedout_item, user.getUsername()));
                		}
                	}

                	if(feedDetailText != null)
                	{
                		if(feed.getComment() != null)
                		{
                			feedDetailText.setVisibility(View.VISIBLE);
                			feedDetailText.setText(feed.getComment().getCommentText());
                		}
                		else
                		{
                			feedDetailText.setVisibility(View.GONE);
                		}
                	}
                	
                	if(feedIcon != null && contentItem != null)
                	{
                		feedIcon.setVisibility(View.VISIBLE);
                		ImageLoader.getInstance(this).load(
                				contentItem.getMediumThumbUrl(), this, feedIcon, R.drawable.default_thumb_content);
                	}
                }
                else if(feed.isUserCommented())
                {
                	if(topText != null && user != null)
                	{
                		topText.setText(getString(R.string.user_commented_to_user, user.getUsername()));
                	}
                	
                	if(feedDetailText != null)
                	{
                		if(feed.getComment() != null)
                		{
                			feedDetailText.setVisibility(View.VISIBLE);
                			feedDetailText.setText(feed.getComment().getCommentText());
                		}
                		else
                		{
                			feedDetailText.setVisibility(View.GONE);
                		}
                	}
                	
                	if(feedIcon != null && contentItem != null)
                	{
                		feedIcon.setVisibility(View.VISIBLE);
                		ImageLoader.getInstance(this).load(
                				contentItem.getMediumThumbUrl(), this, feedIcon, R.drawable.default_thumb_content);
                	}
                }
                else if(feed.isUserFollowed())
                {
                	if(topText != null && user != null)
                	{
                		topText.setText(getString(R.string.user_following_you, user.getUsername()));
                	}
                	
                	if(feedDetailText != null)
                	{
                		feedDetailText.setVisibility(View.GONE);
                	}
                }
                else if(feed.isUserMessaged())
                {
                	if(topText != null && user != null)
                	{
                		topText.setText(getString(R.string.user_commented_to_user_direct, user.getUsername()));
                	}
                	
                	if(feedDetailText != null)
                	{
                		if(feed.getComment() != null)
                		{
                			feedDetailText.setVisibility(View.VISIBLE);
                			feedDetailText.setText(feed.getComment().getCommentText());
                		}
                		else
                		{
                			feedDetailText.setVisibility(View.GONE);
                		}
                	}
                	
					// Only message rows show the action icon, which opens the conversation with
					// the sender.
					if(actionIcon != null)
					{
						actionIcon.setVisibility(View.VISIBLE);
						actionIcon.setOnClickListener(
        				new View.OnClickListener()
        				{
                			
            				@Override
            				public final void onClick(View v)
            				{
            					Intent i = new Intent(Notifications.this, Messages.class);
            					i.putExtra(getPackageName()+"toUserId", user.getUserId());
            					i.putExtra(getPackageName()+"toUserName", user.getUsername());
            					startActivity(i);
            				}
                			
                		});
					}
                }
                else if(feed.isBadgeEarned())
                {
                	if(topText != null)
                	{
                		topText.setText(getString(R.string.you_unlocked_badge));
                	}
                	
                	if(feedDetailText != null)
                	{
                		feedDetailText.setVisibility(View.GONE);
                	}
                	
                	if(badgeIcon != null)
                	{
                		badgeIcon.setVisibility(View.VISIBLE);
                		// The badge thumbnail goes into badgeIcon, not feedIcon, so feedIcon stays
                		// hidden for badge rows.
                		ImageLoader.getInstance(this).load(
                				feed.getBadge().getMediumThumbUrl(), this, badgeIcon, R.drawable.default_thumb_content);
               	}
                }
                else if(feed.isItemPopular())
                {
                	if(topText != null)
                	{
                		// The text names the content kind by passing the photo and video words to
                		// lowerCaseByType.
                		topText.setText(
                				getString(R.string.your_content_made_to_popularwall, 
                						contentItem.lowerCaseByType(getString(R.string.photo), getString(R.string.video))));
                	}
                	
                	if(feedDetailText != null)
                	{
                		feedDetailText.setVisibility(View.GONE);
                	}
                	
                	if(feedIcon != null)
                	{
                		feedIcon.setVisibility(View.VISIBLE);
                		ImageLoader.getInstance(this).load(
                				contentItem.getMediumThumbUrl(), this, feedIcon, R.drawable.default_thumb_content);
                	}
                }
               
				if(timestamp != null)
				{
					timestamp.setText(DateUtil.formatRelativeTime(feed.getFeedTime()));
				}
				
				if(feedIcon != null)
				{
					// The listener is attached to every row, so the click handler checks
					// visibility itself: a hidden icon, or a badge row, does nothing.
					feedIcon.setOnClickListener(
    				new View.OnClickListener()
    				{
            			
        				@Override
        				public final void onClick(View v)
        				{
        					if(feedIcon.isShown() && feed.isBadgeEarned() == false)
        					{
	        					// Open the stream detail viewer with that item selected
	        					Intent i = new Intent(Notifications.this, StreamDetailGallery.class);
                				// The gallery takes its items from the shared static pendingItems
                				// list, so it is reset to hold just this item, and hasMore false
                				// stops it from paging.
                				StreamDetailGallery.pendingItems.clear();
	    						StreamDetailGallery.pendingItems.add(contentItem);
	    						i.putExtra(getPackageName()+"hasMore", false);
				        		startActivity(i);
        					}
        				}
            			
					});
        		}
    		}
    	
    	}
    	return view;
    }
    
    @Override
    public final View bindEmptyView(View view)
    {
        if(view != null)
        {
            // Only the three known filter values change the empty view; any other value returns it
            // as laid out.
            if("messages".equals(filter))
            {
                ImageView image = (ImageView)view.findViewById(R.id.emptyListImage);
                if(image != null){
                	image.setImageResource(R.drawable.empty_icon_msgs);
                }

                TextView topTextView = (TextView)view.findViewById(R.id.topText);
                if(topTextView != null)
                {
                    topTextView.setText(R.string.activity_messages_empty_message_title);
                }    
                TextView bottomTextView = (TextView)view.findViewById(R.id.bottomText);
                if(bottomTextView != null)
                {
                    bottomTextView.setText(R.string.activity_messages_empty_message_desc);
                }
            }
            else if("notices".equals(filter))
            {
                ImageView image = (ImageView)view.findViewById(R.id.emptyListImage);
                if(image != null){
                	image.setImageResource(R.drawable.empty_icon_notification);
                }

                TextView topTextView = (TextView)view.findViewById(R.id.topText);
                if(topTextView != null)
                {
                    topTextView.setText(R.string.activity_notices_empty_message_title);
                }    
                TextView bottomTextView = (TextView)view.findViewById(R.id.bottomText);
                if(bottomTextView != null)
                {
                    bottomTextView.setText(R.string.activity_notices_empty_message_desc);
                }
            }
            else if("pulse".equals(filter))
            {
                ImageView image = (ImageView)view.findViewById(R.id.emptyListImage);
                if(image != null){
                	image.setImageResource(R.drawable.empty_icon_pulse);
                }

                TextView topTextView = (TextView)view.findViewById(R.id.topText);
                if(topTextView != null)
                {
                    topTextView.setText(R.string.activity_pulses_empty_message_title);
                }    
                TextView bottomTextView = (TextView)view.findViewById(R.id.bottomText);
                if(bottomTextView != null)
                {
                    bottomTextView.setText(R.string.activity_pulses_empty_message_desc);
                }
            }
        }
        return view;
    }


	/**
	 * Shows the selection menu for an activity
	 */
    @Override
    protected void onListItemClick(final ListView l,View v,  int position, long id) 
    { 
    	Object o = adapter.getItem(position);
    	// The row is a FeedDesc only for feed rows; other rows just reach the base handler at the
    	// end.
    	if(o != null && o instanceof FeedDesc)
    	{
    		selectedItem = (FeedDesc)adapter.getItem(position);

        	// Clicking on a badge brings you to the badge details screen
			if(selectedItem.isBadgeEarned())
			{
				Intent i = new Intent(Notifications.this, EarnedBadge.class);
				i.putExtra("badge", selectedItem.getBadge());
				startActivity(i);
			}
			else
			{
				// Labels and codes are appended in pairs, so the dialog row index picks the
				// matching code.
				actionLabels.clear();
				actionCodes.clear();
				UserDesc user = selectedItem.getUser();
				// Follow and message entries offer reply and profile; message entries also offer
				// the conversation, mentioned users and tagged streams.
				if(user != null && (selectedItem.isUserFollowed() || selectedItem.isUserMessaged()))
				{
                    actionLabels.add(getString(R.string.reply_user, user.getUsername()));
                    actionCodes.add(R.string.reply_user);
                    
                    actionLabels.add(getString(R.string.feeds_go_to_user_profile, user.getUsername()));
                    actionCodes.add(R.string.feeds_go_to_user_profile);
                    
				    if(selectedItem.isUserMessaged())
				    {
	                    actionLabels.add(getString(R.string.see_conversations));
	                    actionCodes.add(R.string.see_conversations);
	                    
			    		advancePage();
                        addStreamActions();
				    }
				}
				else
				if(user != null && (selectedItem.isItemCommented()|| selectedItem.isItemRated() || selectedItem.isUserCommented() || selectedItem.isShoutout()))
				{
					if(selectedItem.isItemRated() || selectedItem.isShoutout())
	                {
	                    actionLabels.add(getString(R.string.post_comment, selectedItem.getUser().getUsername()));
	                    actionCodes.add(R.string.post_comment);
	                }
					else
					if(selectedItem.isUserCommented() || selectedItem.isItemCommented())
					{
	                    actionLabels.add(getString(R.string.reply_in_comments, selectedItem.getUser().getUsername()));
	                    actionCodes.add(R.string.reply_in_comments);
					}

                    // acceptItem requires an item for these types, so getItem() is expected to be
                    // non-null here.
                    actionLabels.add(getString(R.string.feeds_go_to_item, 
                    	selectedItem.getItem().lowerCaseByType(
                    			getString(R.string.photo), getString(R.string.video))));
                    actionCodes.add(R.string.feeds_go_to_item);
                    
                    actionLabels.add(getString(R.string.message_user, selectedItem.getUser().getUsername()));
                    actionCodes.add(R.string.message_user);
                    
                    actionLabels.add(getString(R.string.feeds_go_to_user_profile, selectedItem.getUser().getUsername()));
                    actionCodes.add(R.string.feeds_go_to_user_profile);
                  
                    if(selectedItem.isUserCommented() || selectedItem.isItemCommented() || selectedItem.isShoutout())
                    {
			    		advancePage();
                        addStreamActions();
                    }
				}
				else
				if(selectedItem.isItemPopular())
				{
                    actionLabels.add(getString(R.string.feeds_go_to_item, 
                    		selectedItem.getItem().lowerCaseByType(
                            		getString(R.string.photo), getString(R.string.video))));
                    actionCodes.add(R.string.feeds_go_to_item);
                    actionLabels.add(getString(R.string.feeds_go_to_popularwall));
                    actionCodes.add(R.string.feeds_go_to_popularwall);
				}
				
		        IconTextAdapter notificationsAdapter = new IconTextAdapter(this, actionLabels.toArray(new String[]{}));
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.what_do_you_want_do);
		        // The listener is built at this point, so it copies actionCodes after they have
		        // been filled.
		        builder.setAdapter(notificationsAdapter, new ActionClickListener());
		        AlertDialog menu = builder.create();
		        menu.show();
			}
    	}    

        // The base click handling runs for every row, after any menu has been shown.
        super.onListItemClick(l, v, position, id);
    }
    
	
    /**
     * Adds profile actions for up to ten users of the selected item's comment,
     * skipping the feed's user and the current user.
     */
    private void advancePage()
    {
		if(selectedItem.getComment() != null)
		{
			ArrayList<UserDesc> users = selectedItem.getComment().getUserMentions();
			if(users != null)
			{
				// Only the first ten mention positions are checked, and skipped names still use up
				// a position. The code stores the original index i, so the action can find the
				// user again. For example, with three mentions where index 1 is the feed's user,
				// entries appear for indexes 0 and 2 with codes getUserArrayId(0) and
				// getUserArrayId(2).
				for(int i = 0; i < users.size() && i < 10; ++i)
				{
					UserDesc user = users.get(i);
					// Names are compared by username, and the feed's user must be non-null here;
					// both callers check for that first.
					if(!user.getUsername().equals(selectedItem.getUser().getUsername()) &&
					   !user.getUsername().equals(AppState.getCurrentUser().getUsername()))
					{
						actionLabels.add(getString(R.string.feeds_go_to_user_profile, user.getUsername()));
						actionCodes.add(AppState.getUserArrayId(i));
					}
				}
			}
		}
    }
    
    private void addStreamActions()
    {
		if(selectedItem.getComment() != null)
		{
			ArrayList<StreamDesc> streams = selectedItem.getComment().getTags();
			if(streams != null)
			{
				// Adds one "#"-prefixed entry per tag, for at most the first ten tags, with a code
				// taken from its index.
				for(int i = 0; i < streams.size() && i < 10; ++i)
				{
					StreamDesc stream = streams.get(i);
					actionLabels.add("#"+stream.getTagName());
					actionCodes.add(AppState.getStreamArrayId(i));
				}
			}
		}
    	
    }
    
    /**
     * Click listener for the actions offered for a selected notification.
     * @see #onListItemClick(ListView, View, int, long)
     */
    public final class ActionClickListener implements DialogInterface.OnClickListener
    {
    	private Notifications outer = Notifications.this;
    	/**
    	 * A snapshot of the codes taken when the listener is created, so clearing or rebuilding
    	 * the outer lists (in onPause, for example) does not change what an open dialog's rows
    	 * mean.
    	 */
    	private final List<Integer> codes = new ArrayList<Integer>(outer.actionCodes);
		
		@Override
        public final void onClick(DialogInterface dialog, int item)
		{
			int actionCode = codes.get(item);
			
			switch(actionCode)
			{
			case R.string.reply_user:
	        case R.string.message_user:
	        	Intent sendMessage = new Intent(Notifications.this, SendMessage.class);
	        	// Both cases open SendMessage with the feed's user; only the purpose extra
	        	// differs.
	        	if(actionCode == R.string.reply_user)
	        	{
	        		sendMessage.putExtra(getPackageName()+"purpose", "purposeReplyMessage");
	        	}
	        	else
	        	{
	        		sendMessage.putExtra(getPackageName()+"purpose", "purPoseSendMessage");
	        	}
	        	
	        	sendMessage.putExtra(getPackageName()+"user", outer.selectedItem.getUser());
				outer.startActivity(sendMessage);
				break;
			case R.string.reply_in_comments:
            case R.string.post_comment:
                // Opens SendMessage in comment mode with both the item and the feed's user.
                Intent postMessage = new Intent();
                postMessage.setClass(outer, SendMessage.class);
                postMessage.putExtra(getPackageName()+"currItem", outer.selectedItem.getItem());
                postMessage.putExtra(getPackageName()+"user", outer.selectedItem.getUser());
                postMessage.putExtra(getPackageName()+"purpose", "purposePostCommentToUserInItem");
				outer.startActivity(postMessage);
				break;
			case R.string.see_conversations:
                Intent viewMessages = new Intent(Notifications.this, com.welsazo.android.streamzoo.Messages.class);
                viewMessages.putExtra(getPackageName()+"toUserId", outer.selectedItem.getUser().getUserId());
                viewMessages.putExtra(getPackageName()+"toUserName", outer.selectedItem.getUser().getUsername());
				outer.startActivity(viewMessages);
				break;
			case R.string.feeds_go_to_item:
	        	Intent streamDetailGallery = new Intent(Notifications.this, StreamDetailGallery.class);
				
                // The gallery shows just the selected item, taken from the shared pendingItems
                // list.
                StreamDetailGallery.pendingItems.clear();
				StreamDetailGallery.pendingItems.add(outer.selectedItem.getItem());
				streamDetailGallery.putExtra(getPackageName()+"hasMore", false);
        		startActivity(streamDetailGallery);	
				
				break;
			case R.string.feeds_go_to_popularwall:
	        	Intent streamWall = new Intent(Notifications.this, PopularWallGrid.class);
	        	// This purpose makes PopularWallGrid's back button return here instead of going
	        	// home.
	        	streamWall.putExtra(getPackageName()+"purpose", "purposeNotification");
        		startActivity(streamWall);	
				
				break;
			case R.string.feeds_go_to_user_profile:
				Intent userProfileIntent = new Intent();
				userProfileIntent.setClass(outer, com.welsazo.android.streamzoo.UserProfile.class);
				userProfileIntent.putExtra(getPackageName()+"userId", outer.selectedItem.getUser().getUserId());
				outer.startActivity(userProfileIntent);
				break;
			case R.string.block_user:
			case R.string.unblock_user:
				// Both codes go to the same helper call, which toggles the block state of the
				// feed's user.
				outer.getHelper().toggleBlockUser(outer.selectedItem.getUser());
				break;
			case R.string.userArray0:
			case R.string.userArray1:
			case R.string.userArray2:
			case R.string.userArray3:
			case R.string.userArray4:
			case R.string.userArray5:
			case R.string.userArray6:
			case R.string.userArray7:
			case R.string.userArray8:
			case R.string.userArray9:
				ArrayList<UserDesc> users = outer.selectedItem.getComment().getUserMentions();
				// The index is recovered by removing the userArray prefix text from the action's
				// own string resource and decoding what is left. It indexes the full mention list,
				// matching the original index stored by advancePage.
				int pos = Integer.decode(getString(actionCode).replaceFirst(getString(R.string.userArray), ""));
				Intent userIntent = new Intent(Notifications.this, UserProfile.class);
				userIntent.putExtra(getPackageName()+"userId", users.get(pos).getUserId());
				outer.startActivity(userIntent);
				break;
			case R.string.streamArray0:
			case R.string.streamArray1:
			case R.string.streamArray2:
			case R.string.streamArray3:
			case R.string.streamArray4:
			case R.string.streamArray5:
			case R.string.streamArray6:
			case R.string.streamArray7:
			case R.string.streamArray8:
			case R.string.streamArray9:
				ArrayList<StreamDesc> streams = outer.selectedItem.getComment().getTags();
				// Uses the same prefix-removal scheme with streamArray to find the tag index, then
				// opens the stream grid with that StreamDesc.
				pos = Integer.decode(getString(actionCode).replaceFirst(getString(R.string.streamArray), ""));
				Intent streamDetailIntent = new Intent(Notifications.this, StreamDetailGrid.class);
				streamDetailIntent.putExtra("currStream", streams.get(pos));
				outer.startActivity(streamDetailIntent);
				break;
			}
		}
    }
    
}
