/*
 * Shows a user's uploaded items in a grid and, on the current user's own list, puts uploads still
 * in progress from StreamHistory ahead of the server items. The activity can run inside
 * UserProfile or alone, so every call to the parent checks its type first. A listener registered
 * with StreamHistory in onCreate and cleared in onDestroy links the two: onStart rebuilds the
 * upload rows and onFinish refreshes and reloads. decorateItemView draws upload rows with a
 * percent label and a dimmed thumbnail and hands other items to the base class. Tapping a server
 * item fills StreamDetailGallery.pendingItems and opens the gallery at that item.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.SwipeGestureListener;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.ItemCallback;
import com.welsazo.android.streamzoo.model.IntListener;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.StreamItem;

import java.util.List;

public class UserItems extends ItemGridView
{
	private Activity activity = this;
	private String userId;
    private String sortOrder = "latest";
    private int scrollState;
	/**
	 * Receives the user's item pages fetched in setAutoLoad.
	 */
	private ApiCallback adapter4 = new UiThreadCallback( new UserItemsCallback( this ) );
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Set before super.onCreate so the base class sets up this layout's grid.
		setContentView( R.layout.useritems );
		
		super.onCreate( savedInstanceState );
		
		// Also started alone, without the UserProfile tab host.
		if ( getParent() instanceof UserProfile )
			((UserProfile) getParent()).updateActionBarTitle();

		Bundle extras = getIntent().getExtras();
	    if ( extras != null )
	    {
	    	userId = extras.getString( this.getPackageName() + "userId" );
	    }
	    
	    // If we don't have a userId at this point assume it refers to the current
	    // user logged in.
	    if ( StringUtil.isBlank( userId ) )
	    {
	    	userId = AppState.getUserId();
	    }
	    
	    // if we don't have a userId at this point, then we have nothing to do
	    if ( StringUtil.isBlank( userId ) )
	    {
	    	finish();
	    	return;
	    }
	    
	    // Create callback to help manage "upload" items.
		StreamHistory.getInstance();
	    // When an upload begins, the upload rows are rebuilt; when it ends, the list refreshes and
	    // the server page is requested again with the inherited autoLoad flag.
	    ItemCallback cbk = new ItemCallback() {
			public void onFinish()
			{
				refreshHelper();
				setAutoLoad( autoLoad );
			}
			
			public void onStart()
			{
	    		refreshUploadItems();
			}
		};
		// The registration is undone in onDestroy, so StreamHistory stops calling into a destroyed
		// activity.
		StreamHistory.setListener( cbk );
	    
	    final UserItems activity = this;

	    GestureDetector detector = new GestureDetector( new SwipeGestureListener() {
			
			@Override
			public boolean onSwipeUp() { return onScrollUp(); }

			@Override
			public boolean onSwipeDown() { return onScrollDown(); }

			@Override
			public boolean onScrollUp()
			{
				// Hides the meta view at once, but only when hosted by UserProfile.
				activity.scrollState = UserProfile.directionDown;
				if ( activity.getParent() instanceof UserProfile )
					( (UserProfile) activity.getParent() ).animateMetaView( UserProfile.directionDown );

				return false;
			}

			@Override
			public boolean onScrollDown()
			{
				// Reveals the meta view only when the grid is already at its top; otherwise
				// onScroll handles it.
				activity.scrollState = UserProfile.directionUp;
				if ( isListAtTop() == true && activity.getParent() instanceof UserProfile )
				{
					( (UserProfile) activity.getParent() ).animateMetaView( UserProfile.directionUp );
				}

				return false;
			}


		});

	    gridView.setOnTouchListener( new View.OnTouchListener()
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
		// The host check comes last, so a standalone activity still tracks scroll state but never
		// animates.
		if ( isListAtTop() == true && scrollState == UserProfile.directionUp && activity.getParent() instanceof UserProfile )
		{
			((UserProfile) activity.getParent()).animateMetaView( UserProfile.directionUp );
		}
		
		super.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount );
	}
	
	/**
	 * True only if position 0 is visible with its view's top under 10 pixels, such as 3 but not
	 * 10; an empty grid gives false.
	 */
	public final boolean  isListAtTop()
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
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		// The listener is cleared before the base teardown so upload events no longer reach this
		// activity.
		StreamHistory.setListener( null );
		super.onDestroy();
	}
	
	@Override
	public final void setAutoLoad( boolean autoLoad )
	{
		// When the helper is ready, the running load is stopped and the current page is requested
		// with itemsPerPage.
		if ( isHelperReady() )
		{
			stopHelper();
			ServerApi.fetchUserItems( userId, getCurrentPage(), itemsPerPage, adapter4, autoLoad );
		}
		super.setAutoLoad( autoLoad );
	}
	
	public final void refreshUploadItems()
    {
		// Upload rows appear only on the viewer's own list.
		if ( !AppState.isCurrentUser( userId ) )
		{
			return;
		}
        // remove the upload items at the top of the list
        while ( adapter.getCount() > 0 && adapter.getItem( 0 ) instanceof StreamItem )
        {
            adapter.remove( adapter.getItem( 0 ) );
        }
        // grab a current list of the streams in process
        StreamHistory.getInstance();
        List list = StreamHistory.getStreams();
        
        // hide the empty view if there is something to show
        if ( list != null && list.size() > 0 )
        {
            View emptyView = (View) findViewById( R.id.emptyListView );
            if ( emptyView != null )
            {
            	emptyView.setVisibility( View.GONE );
            }
        }
        // re-add all the streams to the list
        for ( int i = list.size() - 1; i >= 0; i-- )
        {
            adapter.insert( list.get( i ), 0 );
        }
        // update the ui
        adapter.notifyDataSetChanged();
    }

	@Override
	public final View bindEmptyView( View emptyView )
	{
		if ( emptyView != null )
		{
			ImageView image = (ImageView) emptyView.findViewById( R.id.emptyListImage );
			if ( image != null )
			{
				image.setImageResource( R.drawable.blank_state_icon_uploads );
			}
			
			if ( AppState.isCurrentUser( userId ) )
			{
				TextView topText = (TextView) emptyView.findViewById( R.id.topText );
				if ( topText != null )
				{
					topText.setText( R.string.my_uploads_empty_message_title );
				}
				
				final UserItems activity = this;
				
				TextView bottomText = (TextView) emptyView.findViewById( R.id.bottomText );
				if ( bottomText != null )
				{
					bottomText.setText( R.string.my_uploads_empty_message_desc );
					bottomText.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick( View v )
						{
							activity.getHelper().clickCameraButton();
						}
					});
				}
			}
			else
			{
				TextView topText = (TextView) emptyView.findViewById( R.id.topText );
				if ( topText != null )
				{
					topText.setText( R.string.user_uploads_empty_message_title );
				}
			}
		}
		
		return emptyView;
	}
	
	@Override
	protected final View decorateItemView( View view, Object item, int position )
	{
		if ( item instanceof StreamItem && view != null )
		{
			final StreamItem streamItem = (StreamItem)item;
			view.setTag( R.id.topText, "uploadItem" );
			// make sure the width and height is what we expect
			view.setLayoutParams( new android.widget.AbsListView.LayoutParams( cellSize, cellSize ) );
			// set the stream item id to the view
			view.setTag( streamItem.getIdString() );
			// update the progress if available
			TextView progress = (TextView) view.findViewById( R.id.topText );
			if ( progress != null )
			{
				progress.setVisibility( View.VISIBLE );
				int percent = streamItem.getPercent();
				// The label is capped, so a percent of 100 or more shows as 99%.
				if ( percent > 99 )
				{
					percent = 99;
				}
				progress.setText( percent + "%" );
				// Progress events are posted to the UI thread and only change the grid child at
				// this position if that child is still tagged as an upload; a progress of 0 or
				// less is ignored.
				streamItem.setProgressListener( new IntListener()
				{
					public void onEvent( final int progress )
					{
						runOnUiThread( new Runnable()
						{
							public void run()
							{
								if ( progress > 0 )
								{
									View childView = gridView.getChildAt( position );
									if ( childView != null && "uploadItem".equals( childView.getTag( R.id.topText ) ) )
									{
										TextView tv = (TextView) childView.findViewById( R.id.topText );
										tv.setVisibility( View.VISIBLE );
										if ( progress > 99 )
										{
											tv.setText( "99%" );
										}
										else
										{
											tv.setText( progress + "%" );
										}
									}
								}
							}
						});
					}
				});
			}
			// mute the image
			ImageView icon = (ImageView) view.findViewById( R.id.icon );
			if ( icon != null )
			{
				// An alpha of 128 out of 255 shows the thumbnail at about half opacity while the
				// upload is pending.
				icon.setAlpha( 128 );
				// update the image if available
				if ( "PH".equals( streamItem.getItemType() ) )
				{
					try
					{
						icon.setImageBitmap( ImageUtil.decodeSampledBitmap( streamItem.getItemFile(), 100, 0.0F, false ) );
					}
					catch ( Exception ex )
					{
						
					}
				}
				else
				{
					icon.setImageResource( R.drawable.default_video_thumb );
				}
			}
		}
		else
		{
			if ( view != null )
			{
				// Tagged before the base class decorates it, so a recycled upload view stops
				// taking progress updates.
				view.setTag( R.id.topText, "regularItem" );
			}
			view = super.decorateItemView( view, item, position );
		}
		return view;
	}
	
	@Override
	public void onItemClick( AdapterView<?> l, View v, int position, long id )
	{
		StreamHistory.getInstance();
		// Adapter positions below the number of in-progress streams are upload rows and are
		// ignored on click.
		int streamsCount = StreamHistory.getStreams().size();
		if ( position >= streamsCount )
		{
			// Converts to an index among server items: with 2 uploads, a tap at position 5 reads
			// adapter item 5 and passes currentIndex 3.
			position -= streamsCount;
			Object item = adapter.getItem( position + streamsCount );
			if ( item != null && item instanceof ItemDesc )
			{
				// clear the previous pendingItems
				StreamDetailGallery.pendingItems.clear();
				for ( int i = 0; i < adapter.getCount(); ++i )
				{
					Object obj = adapter.getItem( i );
					if ( obj instanceof ItemDesc )
					{
						StreamDetailGallery.pendingItems.add( (ItemDesc) obj );
					}
				}
				
				// pass on the relevant information
				Intent intent = new Intent();
				intent.setClass( this, StreamDetailGallery.class );
				// Paging and sort values let the gallery continue from the same page, page size
				// and order.
				intent.putExtra( this.getPackageName() + "userId", userId );
				intent.putExtra( this.getPackageName() + "source", "fromUserItems" );
				intent.putExtra( this.getPackageName() + "currentIndex", position );
				intent.putExtra( this.getPackageName() + "page", getCurrentPage() );
				intent.putExtra( this.getPackageName() + "pageSize", itemsPerPage );
				intent.putExtra( this.getPackageName() + "sort", sortOrder );
				intent.putExtra( this.getPackageName() + "hasMore", hasMore() );
				startActivity( intent );
			}
		}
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
		// Both listed actions trigger a full refresh.
		if ( intent.getAction().equals( "com.welsazo.android.streamzoo.item.add" ) ||
				intent.getAction().equals( "com.welsazo.android.streamzoo.item.delete" ) )
		{
			refreshHelper();
		}
	}
}
