/*
 * Lists streams for one user, either those the user contributed (purpose
 * "purposeShowContribution") or those the user follows, and fits the empty-state text to the case.
 * onCreate resolves the user and purpose from the extras and starts the first page; setAutoLoad
 * issues the fetch for the current page. Inside UserProfile, list gestures and scrolling ask the
 * parent to collapse or expand its header through animateMetaView; started on its own, those
 * requests do nothing.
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

public class UserStreams extends StreamsListView {

	/**
	 * Only "purposeShowContribution" is tested; any other value, null included, means followed
	 * streams.
	 */
	private String purposeKey;

	private String sortOrder="latest";

	private Activity hostActivity = this;

	private String userId;

	/**
	 * Direction of the last gesture, kept so onScroll can go on expanding the header once the list
	 * reaches its top.
	 */
	private int touchDirection;

	private ApiCallback streamsCallback2 = new UiThreadCallback(new UserStreamsCallback(this));
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.userstreams);
		super.onCreate(savedInstanceState);
		
		// Also started alone, without the UserProfile tab host.
		if (this.getParent() instanceof UserProfile)
			((UserProfile)this.getParent()).updateActionBarTitle();
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				userId = extras.getString(this.getPackageName() +  "userId");
				purposeKey = extras.getString(this.getPackageName() +  "purpose");

			}	
		}
		// No id in the extras falls back to the signed-in user; with neither, the activity
		// finishes without loading anything.
		if(StringUtil.isBlank(userId)) {
			userId = AppState.getUserId();
		}

		if(StringUtil.isBlank(userId)) {
			finish();
		} else {
		
			// Sets the inherited filter for the contribution list only.
			if("purposeShowContribution".equals(purposeKey)) {
				this.filter = "mine";
			}
			
			advancePage();
			
		}
	}

	@Override
	public final void advancePage() {
		super.advancePage();

		UserStreams self = this;
		final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener(){
			
			@Override
			public final boolean onScrollUp() {
				// An upward scroll or swipe always collapses the header; downward ones expand it
				// only when the list is at its top.
				self.touchDirection = UserProfile.directionDown;
				animateParentMetaView(UserProfile.directionDown);
				return true;
			}
			
			@Override
			public final boolean onSwipeUp() {
				self.touchDirection = UserProfile.directionDown;
				animateParentMetaView(UserProfile.directionDown);
				return false;
			}
			
			@Override
			public final boolean onScrollDown() {
				self.touchDirection = UserProfile.directionUp;
				if(isListAtTop())
					animateParentMetaView(UserProfile.directionUp);
				return false;
			}
			
			@Override
			public final boolean onSwipeDown() {
				self.touchDirection = UserProfile.directionUp;
				if(isListAtTop())
					animateParentMetaView(UserProfile.directionUp);
				return false;
			}
		});
		getListView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public final boolean onTouch(View v, MotionEvent event) {

				// Returns false so the list still handles the touch and scrolls normally.
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//expand the meta view while the user drags down with the list already at the top
		if(isListAtTop() && this.touchDirection == UserProfile.directionUp) {
			animateParentMetaView(UserProfile.directionUp);
		}
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
	private void animateParentMetaView(int direction) {
		if (hostActivity.getParent() instanceof UserProfile)
			((UserProfile)hostActivity.getParent()).animateMetaView(direction);
	}
	
	/**
	 * True only when item 0 is visible and its top edge lies from 0 to 9 pixels; a top of 4
	 * counts, a top of -12 (partly scrolled off) does not, and an empty list gives false.
	 */
	public final boolean isListAtTop() {
		boolean tmpRet = false;
		if (getListView().getFirstVisiblePosition() == 0) {
			View v = getListView().getChildAt(0);
			tmpRet = (v == null)? false : (v.getTop() >= 0 && v.getTop() < 10) ? true : false;
		} else
			tmpRet = false;

		return tmpRet;
	}
	
	@Override
	public final void setAutoLoad(boolean autoLoad) {

		// Fetches only once data is ready. Contribution mode turns following off, reloads the user
		// and fetches that user's streams; followed mode turns following on and fetches followed
		// streams, each for the current page.
		if(isDataReady()) {
			
			stopHelper();
			
			if("purposeShowContribution".equals(purposeKey)) {
				allowFollow=false;
				
				ServerApi.fetchUser(userId, streamsCallback2, autoLoad);

				ServerApi.fetchUserStreams(userId, "", this.getCurrentPage(), streamsCallback, autoLoad);
	
			} else {
				allowFollow=true;

				ServerApi.fetchFollowedStreams(userId, this.getCurrentPage(), streamsCallback, autoLoad);
			}
		}
		
		
		
		super.setAutoLoad(autoLoad);
	}
	
	@Override
	public final View bindEmptyView(View emptyView) {
		// A null view is returned unchanged. Own lists get a title and a description, other users'
		// lists only a title, and the own followed-streams description opens PublicStream when
		// tapped.
		if(null != emptyView) {
			{
				ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.emptyListImage);
				if(null != emptyImage) {
					emptyImage.setImageResource(R.drawable.blank_state_icon_streams);
				}
			}
			
			if("purposeShowContribution".equals(purposeKey)) {
				
				if(AppState.isCurrentUser(userId)) {
					{
						TextView topText = (TextView) emptyView.findViewById(R.id.topText);
						if(null != topText) {
							topText.setText(R.string.my_streams_empty_message_title);
						}
					}
					{
						TextView bottomText = (TextView) emptyView.findViewById(R.id.bottomText);
						if(null != bottomText) {
							bottomText.setText(R.string.my_streams_empty_message_desc);
						}
					}
					
				} else {
					
					{
						TextView topText = (TextView) emptyView.findViewById(R.id.topText);
						if(null != topText) {
							topText.setText(R.string.user_streams_empty_message_title);
						}
					}
				}
			} else {

				if(AppState.isCurrentUser(userId)) {
					{
						TextView topText = (TextView) emptyView.findViewById(R.id.topText);
						if(null != topText) {
							topText.setText(R.string.my_followed_streams_empty_message_title);
						}
					}
					{
						TextView bottomText = (TextView) emptyView.findViewById(R.id.bottomText);
						if(null != bottomText) {
							bottomText.setText(R.string.my_followed_streams_empty_message_desc);
							bottomText.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(UserStreams.this, PublicStream.class);
			
									UserStreams.this.startActivity(intent);
								}
							});
						}
					}
					
				} else {					
					{
						TextView topText = (TextView) emptyView.findViewById(R.id.topText);
						if(null != topText) {
							topText.setText(R.string.user_followed_streams_empty_message_title);
						}
					}
				}

			}


		}

		return emptyView;
	}
}
