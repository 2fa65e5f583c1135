/*
 * One list activity serves three purposes chosen by an intent extra: a user's followers, the users
 * a user follows, or a stream's followers. onCreate reads the purpose, user id and stream, falls
 * back to the current user's id, and finishes if the id that the purpose needs is missing. It then
 * calls advancePage, which builds the adapter and installs the swipe detector that moves the
 * UserProfile meta view. setAutoLoad chooses the server call by purpose, and bindEmptyView chooses
 * the empty-state image and text by purpose and by whether the list belongs to the current user.
 * For any other purpose no fetch is made.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.SwipeGestureListener;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.StreamDesc;

public class UserFollows extends UserListView
{
	private Activity activity = this;
	private String userId;
	private String purpose;
	private StreamDesc streamDesc = null;
    private int scrollState;
	/**
	 * Results from all three follower fetches arrive here through the UI-thread wrapper.
	 */
	private ApiCallback adapter3 = new UiThreadCallback( new FollowersCallback( this ) );
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// The content view must be set before super.onCreate so the base setup finds this layout.
		super.setContentView( R.layout.userfollows );

		super.onCreate( savedInstanceState );
		
		((UserProfile) getParent()).updateActionBarTitle();

	    Bundle extras = getIntent().getExtras();
	    if ( extras != null )
	    {
	    	purpose = extras.getString( this.getPackageName() + "purpose" );

	    	userId = extras.getString( this.getPackageName() + "userId" );
	    	
	    	// The stream description is only needed for the stream-followers purpose.
	    	streamDesc = (StreamDesc) extras.getParcelable( this.getPackageName() + "tag" );
	    }

	    // If we don't have a userId at this point assume it refers to the current
	    // user logged in.
	    if ( StringUtil.isBlank( userId ) )
	    {
	    	// Unlike UserBadges, there is no login check here; if AppState gives a blank id, the
	    	// check below finishes the user-list purposes.
	    	userId = AppState.getUserId();
	    }
	    
	    // Nothing to show without a userId for the user lists,
	    // or without a stream for the stream followers.
	    if ( ("purposeShowUserFollowers".equals( purpose ) || 
	    		"purposeShowUserFollowing".equals( purpose ) ) && StringUtil.isBlank( userId ) )
	    {
         	finish();
         	return;
	    }
	    else if ( "purposeShowStreamFollowers".equals( purpose ) && streamDesc == null )
	    {
    		finish();
    		return;
	    }

	    // Runs only after the checks pass, so the adapter and touch handling are never set up for
	    // a finished activity.
	    advancePage();
	}

	@Override
	public final void advancePage()
    {
        // The helper is released before the base class creates the adapter, which happens only on
        // the first call.
        releaseHelper();

        super.advancePage();

        final UserFollows activity = this;
        
        // A new detector and touch listener are built on each call, replacing those from the
        // previous call.
        GestureDetector detector = new GestureDetector( new SwipeGestureListener() {
			
			@Override
			public boolean onSwipeUp() { return onScrollUp(); }

			@Override
			public boolean onSwipeDown() { return onScrollDown(); }

			@Override
			public boolean onScrollUp()
			{
				// Records directionDown and hides the meta view immediately; false keeps the list
				// scrolling.
				activity.scrollState = UserProfile.directionDown;
				((UserProfile) activity.getParent()).animateMetaView( UserProfile.directionDown );
				
				return false;
			}
			
			@Override
			public boolean onScrollDown()
			{
				// Records directionUp; if the list is not yet at its top, onScroll animates later.
				activity.scrollState = UserProfile.directionUp;
				if ( isListAtTop() == true )
				{
					((UserProfile) activity.getParent()).animateMetaView( UserProfile.directionUp );
				}
				
				return false;
			}

		});

	    getListView().setOnTouchListener( new View.OnTouchListener()
	    {
			public boolean onTouch( View v, MotionEvent event )
			{
				detector.onTouchEvent( event );
				return false;
			}
		});
    }
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Completes a pending reveal once scrolling reaches the top of the list.
		if ( isListAtTop() == true && scrollState == UserProfile.directionUp )
		{
			((UserProfile) activity.getParent()).animateMetaView( UserProfile.directionUp );
		}
		
		super.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount );
	}
	
	/**
	 * True only when position 0 is shown and its view's top is below 10 pixels, for example 0 but
	 * not 15; an empty list gives false.
	 */
	public final boolean  isListAtTop()
	{
		boolean result = false;
		
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		
		if ( firstVisiblePosition == 0 )
		{
			View firstItem = getListView().getChildAt( 0 );
			if ( firstItem != null && firstItem.getTop() < 10 )
			{
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public final void setAutoLoad( boolean autoLoad )
	{
		// When the data is ready, the current load is stopped and the fetch matching the purpose
		// is issued for the current page.
		if ( isDataReady() )
		{
			stopHelper();
			if ( "purposeShowUserFollowers".equals( purpose ) )
			{
				ServerApi.fetchUserFollowers( userId, getCurrentPage(), adapter3, autoLoad );
			}
			else if ( "purposeShowUserFollowing".equals( purpose ) )
			{
				ServerApi.fetchUserFollowing( userId, getCurrentPage(), adapter3, autoLoad );
			}
			else if ( "purposeShowStreamFollowers".equals( purpose ) )
			{
				// onCreate finished the activity for this purpose when streamDesc was null, so the
				// tag id can be read here.
				ServerApi.fetchStreamFollowers( streamDesc.getTagId(), getCurrentPage(), adapter3, autoLoad );
			}
 		}
		super.setAutoLoad( autoLoad );
	}
	
	@Override
	public final View bindEmptyView( View emptyView )
	{
		if ( emptyView != null )
		{
			
			// Only the two user-list purposes customise the empty view; for stream followers it is
			// returned unchanged.
			if ( "purposeShowUserFollowers".equals( purpose ) )
			{
				ImageView image = (ImageView) emptyView.findViewById( R.id.emptyListImage );
				if ( image != null )
				{
					image.setImageResource( R.drawable.blank_state_icon_followers );
				}
				
				// A viewer's own empty list gets a title, a description and a tappable action,
				// while another user's list gets only a title.
				if ( AppState.isCurrentUser( userId ) )
				{
					TextView topText = (TextView) emptyView.findViewById( R.id.topText );
					if ( topText != null )
					{
						topText.setText( R.string.my_followers_empty_message_title );
					}
					
					final UserFollows activity = this;
					
					TextView bottomText = (TextView) emptyView.findViewById( R.id.bottomText );
					if ( bottomText != null )
					{
						bottomText.setText( R.string.my_followers_empty_message_desc );
						bottomText.setOnClickListener( new View.OnClickListener() {
							
							@Override
							public void onClick( View v )
							{
								// The invite screen is opened with a null purpose.
								activity.getHelper().openInviteWithPurpose( (String) null );
							}
						});
					}
				}
				else
				{
					TextView topText = (TextView) emptyView.findViewById( R.id.topText );
					if ( topText != null )
					{
						topText.setText( R.string.user_followers_empty_message_title );
					}
				}
			}
			else if ( "purposeShowUserFollowing".equals( purpose ) )
			{
				ImageView image = (ImageView) emptyView.findViewById( R.id.emptyListImage );
				if ( image != null )
				{
					image.setImageResource( R.drawable.blank_state_icon_following );
				}
				
				if ( AppState.isCurrentUser( userId ) )
				{
					TextView topText = (TextView) emptyView.findViewById( R.id.topText );
					if ( topText != null )
					{
						topText.setText( R.string.my_following_empty_message_title );
					}
					
					final UserFollows activity = this;
					
					TextView bottomText = (TextView) emptyView.findViewById( R.id.bottomText );
					if ( bottomText != null )
					{
						bottomText.setText( R.string.my_following_empty_message_desc );
						bottomText.setOnClickListener( new View.OnClickListener() {
							
							@Override
							public void onClick( View v )
							{
								// Tapping the description opens find-friends so the user can start
								// following someone.
								activity.getHelper().openFindFriends();
							}
						});
					}
				}
				else
				{
					TextView topText = (TextView) emptyView.findViewById( R.id.topText );
					if ( topText != null )
					{
						topText.setText( R.string.user_following_empty_message_title );
					}
				}
			}
		}
		
		return emptyView;
	}

}
