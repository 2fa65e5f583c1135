/*
 * Shows one user's badges in a grid inside the UserProfile parent activity, loading pages from the
 * server through a callback wrapped in UiThreadCallback. The user id comes from the launching
 * intent, or else from the logged-in user; with neither, the activity finishes. Touch gestures on
 * the grid and scroll events drive the parent's meta view. An upward gesture animates it with
 * directionDown at once, while the directionUp animation waits until the grid sits at its top.
 * Item add and delete broadcasts reload the data.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.SwipeGestureListener;
import com.welsazo.android.common.util.StringUtil;

public class UserBadges extends BadgesGridView
{
	private Activity activity = this;
	private String userId;
    private String sortOrder = "latest";
    private int scrollState;
	/**
	 * Badge pages fetched in setAutoLoad are delivered to UserBadgesCallback through this wrapper.
	 */
	private ApiCallback adapter2 = new UiThreadCallback( new UserBadgesCallback( this ) );
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// The layout is set before super.onCreate, so the base class's setup runs against this
		// layout's views.
		setContentView( R.layout.userbadges );
		
		super.onCreate( savedInstanceState );
		
		((UserProfile) getParent()).updateActionBarTitle();
		
		Bundle extras = getIntent().getExtras();
	    if ( extras != null )
	    {
	    	// Extras keys carry the package name as a prefix, matching how other screens in this
	    	// document put them.
	    	userId = extras.getString( this.getPackageName() + "userId" );
	    }
	    // Falls back to the logged-in user only when a session exists; otherwise userId stays
	    // blank and the next check ends the activity.
	    if ( StringUtil.isBlank( userId ) && AppState.isLoggedIn() )
	    {
	    	userId = AppState.getUserId();
	    }

	    // if we don't have a userId at this point, then we have nothing to do
	    if ( StringUtil.isBlank( userId ) )
	    {
	    	finish();
	    	return;
	    }
	    
	    // A final local copy lets the anonymous listener write the private scrollState field.
	    final UserBadges activity = this;

	    GestureDetector detector = new GestureDetector( new SwipeGestureListener() {
			
			@Override
			public boolean onSwipeUp() { return onScrollUp(); }

			@Override
			public boolean onSwipeDown() { return onScrollDown(); }

			// Records directionDown in scrollState and animates the meta view straight away;
			// returning false leaves the event unconsumed.
			@Override
			public boolean onScrollUp()
			{
				activity.scrollState = UserProfile.directionDown;
				((UserProfile) activity.getParent()).animateMetaView( UserProfile.directionDown );
				
				return false;
			}
			
			// Records directionUp but animates only if the grid is already at its top; otherwise
			// onScroll finishes the reveal when the top is reached.
			@Override
			public boolean onScrollDown()
			{
				activity.scrollState = UserProfile.directionUp;
				if ( setupGrid() == true)
				{
					((UserProfile) activity.getParent()).animateMetaView( UserProfile.directionUp );
				}
				
				return false;
			}

		});

	    gridView.setOnTouchListener( new View.OnTouchListener()
	    {
			public boolean onTouch( View v, MotionEvent event )
			{
				// Every touch is fed to the detector, and returning false lets the grid still
				// handle the touch and scroll normally.
				detector.onTouchEvent( event );
				return false;
			}
		});
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// After a downward gesture, the meta view is revealed once scrolling brings the grid back
		// to its top.
		if ( setupGrid() == true && scrollState == UserProfile.directionUp )
		{
			((UserProfile) activity.getParent()).animateMetaView( UserProfile.directionUp );
		}
		
		super.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount );
	}
	
	/**
	 * True only when adapter position 0 is visible and its view's top is under 10 pixels: a top of
	 * 4 gives true, 12 gives false, and a grid with no children gives false.
	 */
	public final boolean  setupGrid()
	{
		boolean result = false;
		
		int firstVisiblePosition = gridView.getFirstVisiblePosition();
		
		if ( firstVisiblePosition == 0 )
		{
			View firstItem = gridView.getChildAt( 0 );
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
		// When the helper is ready, the running load is stopped and the current page is requested
		// again for userId before the base class stores the flag.
		if ( isHelperReady() )
		{
			stopHelper();
			ServerApi.fetchUserBadges( userId, getCurrentPage(), pageSize, adapter2, autoLoad );
 		}
		super.setAutoLoad( autoLoad );
	}


	@Override
	public final View bindEmptyView( View emptyView )
	{
		if ( emptyView != null )
		{
			ImageView image = (ImageView) emptyView.findViewById( R.id.emptyListImage );
			if ( image != null )
			{
				image.setImageResource( R.drawable.blank_state_icon_badges );
			}
			
			TextView topText = (TextView) emptyView.findViewById( R.id.topText );
			if ( topText != null )
			{
				topText.setText( R.string.badges_empty_message_title );
			}
			
			TextView bottomText = (TextView) emptyView.findViewById( R.id.bottomText );
			if ( bottomText != null )
			{
				bottomText.setText( R.string.badges_empty_message_desc );
			}
		}
		
		return emptyView;
	}
	
	@Override
	public final String[] getIntentActions()
	{
		return new String[] {
				"com.welsazo.android.streamzoo.item.add",
				"com.welsazo.android.streamzoo.item.delete"
				};
	}
	
	@Override
	public final void onIncomingIntent( Intent intent )
	{
		// Either action listed in getIntentActions triggers a full refresh.
		if ( intent.getAction().equals( "com.welsazo.android.streamzoo.item.add" ) ||
				intent.getAction().equals( "com.welsazo.android.streamzoo.item.delete" ) )
		{
			refreshHelper();
		}
	}

	
}
