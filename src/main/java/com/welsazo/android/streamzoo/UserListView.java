/*
 * Base list activity for lists of users. It creates the adapter on the first advancePage, turns
 * each JSON object into a UserDesc, and binds each row with a 1-based counter, avatar, full name,
 * username and follow button. Tapping a row opens that user's UserProfile. The follow button sends
 * the opposite of the current state to the server, flips the row at once, and broadcasts the
 * change so that other open lists update the matching user in onIncomingIntent.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

public class UserListView extends VLSBaseListActivity
{
	/**
	 * Set by the follow button's click handler to the user and button that were tapped.
	 */
	private UserDesc selectedUser;
	private FollowButton followButton;

	/**
	 * Passed to ServerApi.followUser; it stays null unless a subclass assigns it.
	 */
	protected Refreshable callback = null;

	/**
	 * Follow requests report back through this wrapper around EmptyUserListCallback.
	 */
	private ApiCallback loader = new UiThreadCallback( new EmptyUserListCallback( this ) );
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}
	
	public void advancePage()
	{
    	// The adapter is created only once, so later calls keep the existing rows.
    	if ( adapter == null )
    	{
    		adapter = new ItemAdapter<>( this, R.layout.userlistitem, R.layout.emptylist );
    		setListAdapter( adapter );
    	}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	    // Loading restarts each time the activity resumes, using the inherited autoLoad flag.
	    setAutoLoad( autoLoad );
	}

	@Override
	protected final Object parseItem( JSONObject obj )
	{
		return UserDesc.fromJson( obj );
	}
	
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		
		Object item = adapter.getItem( position );
		if ( item != null && item instanceof UserDesc )
		{
			// Opens the profile of the tapped user, keyed by the same prefixed extra that the user
			// screens read.
			UserDesc user = (UserDesc) adapter.getItem( position );
			
			Intent intent = new Intent();
			intent.setClass( this, UserProfile.class );
			intent.putExtra( this.getPackageName() + "userId", user.getUserId() );
			startActivity( intent );
		}
		
		super.onListItemClick( l, v, position, id );
	}
	
	@Override
	public View decorateItemView( View view, Object item, int position )
	{
		if ( item instanceof UserDesc )
		{
		    final UserDesc user = (UserDesc) item;
		    
		    // The view's tag holds the bound user id, position and follow state. A view already
		    // showing these is not rebound.
		    final String bindTag = user.getId() + ":" + position + ":" + user.isFollowed();
		    // For example, id 42 at position 3 followed gives "42:3:true"; following or
		    // unfollowing changes the tag, so the row is rebound with the new button state.
		    if ( !bindTag.equals( view.getTag() ) )
		    {
		    	view.setTag( bindTag );
		    
			    final UserListView activity = this;
			    
			    // update the text views
			    TextView topText = (TextView) view.findViewById( R.id.topText );
			    TextView bottomText = (TextView) view.findViewById( R.id.bottomText );
			    // setup the user thumbnail
			    ImageView image = (ImageView) view.findViewById( R.id.icon );
			    
			    TextView counterView = (TextView) view.findViewById( R.id.counter );
				if ( counterView != null )
				{
					// The counter is 1-based, so position 0 shows "1".
					counterView.setText( "" + (position + 1 ) );
				}
				
				if ( image != null )
			    {
			    	ImageLoader loader = ImageLoader.getInstance( this );
			    	loader.load( user.getAvatarUrl(), this, image, R.drawable.default_thumb_avatar );
			    }
			    
			    if ( topText != null )
			    {
			    	topText.setText( user.getFullname() );
			    }
			    
			    if ( bottomText != null )
			    {
			    	bottomText.setText( user.getUsername() );
			    }
			    
			    FollowButton button = (FollowButton) view.findViewById( R.id.followBtn );
			    if ( button != null )
			    {
			    	// The button is shown only for users that canFollow reports as followable and
			    	// only while logged in.
			    	if ( user.canFollow() && AppState.isLoggedIn() )
			    	{
			    		button.setVisibility( View.VISIBLE );
			    		button.setFollowing( user.isFollowed() );
			    		button.setEnabled( true );
			    		
			    		button.setOnClickListener( new View.OnClickListener()
			    		{
							@Override
							public void onClick( View v )
							{
								selectedUser = user;
								followButton = (FollowButton) v;
								
								// If the session has ended since the row was bound, login is
								// started with the button's id instead of calling the server.
								if ( !AppState.isLoggedIn() )
								{
					    			activity.getHelper().startLoginForResult( v.getId() );
								}
								else if ( selectedUser != null )
								{
									// The requested state is computed before setFollowed flips it,
									// so the server receives the new state.
									ServerApi.followUser( selectedUser.getUserId(), !(selectedUser.isFollowed()), loader, callback );
								
									if ( selectedUser != null && followButton != null )
									{
										// The button and model are flipped before any server reply
										// arrives.
										followButton.setFollowing( !selectedUser.isFollowed() );
										selectedUser.setFollowed( !selectedUser.isFollowed() );

										// Tells the other open lists of the new state.
										Bundle extras = new Bundle();
										extras.putString( activity.getPackageName() + "userId", selectedUser.getUserId() );
										extras.putBoolean( activity.getPackageName() + "isFollowed", selectedUser.isFollowed() );
										// The state is sent both as a boolean and as a string.
										extras.putString( activity.getPackageName() + "followStatus", String.valueOf( selectedUser.isFollowed() ) );
										activity.getHelper().broadcastAction( "com.welsazo.android.streamzoo.user.follow", extras );
									}
								}
							}
						});
			    	}
			    	else
			    	{
			    		button.setVisibility( View.GONE );
			    	}
			    }
		    }
		}
		return view;
	}

	@Override
	public final String[] getIntentActions()
	{
		return new String[] { "com.welsazo.android.streamzoo.user.follow" };
	}
	
	@Override
	public final void onIncomingIntent( Intent intent )
	{
		if ( intent.getAction().equals( "com.welsazo.android.streamzoo.user.follow" ) )
		{
			Bundle extras = intent.getExtras();
			
			if ( extras != null )
			{
				String userId = extras.getString( this.getPackageName() + "userId" );
				// A missing isFollowed extra reads as false.
				boolean isFollowed = extras.getBoolean( this.getPackageName() + "isFollowed" );
				
				for ( int i = 0 ; i < adapter.getCount(); ++i )
				{
					Object item = adapter.getItem( i );
	
					if ( item instanceof UserDesc )
					{
						UserDesc user = (UserDesc) item;
						
						// Only the first row whose user id matches is updated, after which the
						// loop stops.
						if ( user.getUserId().equals( userId ) )
						{
							user.setFollowed( isFollowed );
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
		else
		{
			// Any other incoming action reloads the whole list.
			refreshHelper();
		}
	}
}
