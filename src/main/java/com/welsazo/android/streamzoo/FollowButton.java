/*
 * A button that shows and toggles whether the current user follows a user or a stream. setUser or
 * setStream binds a model and installs a click handler. The handler sends the follow request,
 * flips the model's flag at once, redraws through setFollowing and broadcasts the new state.
 * onDraw picks the background, label and text color from the following and enabled flags.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

public class FollowButton extends Button
{
	/**
	 * Holds only the drawn state; the model bound in setUser or setStream holds the flag that
	 * clicks toggle.
	 */
	private boolean following = false;
	
	public FollowButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
	}
	
	public FollowButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
	}
	
	final public void setFollowing(boolean newState)
	{
		// Invalidates only on a real change, so repeated calls with the same state cause no
		// redraw.
		if(following != newState) {
			following = newState;
			invalidate();
		}
	}

	/**
	 * Shows the user's follow state; a click follows or unfollows the user (signed out, the login
	 * comes first) and broadcasts "user.follow" with the user id and the new state.
	 */
	public void setUser(final UserDesc user)
	{
		setFollowing(user.isFollowed());
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When signed out, the current activity must be an AuthenticatedActivity. The
				// login starts with this view's id as request code and nothing else happens.
				if (!AppState.isLoggedIn()) {
					((AuthenticatedActivity) AppState.getCurrentActivity()).getHelper().startLoginForResult(v.getId());
					return;
				}
				// The model flag and the button flip right after the request is sent, without
				// waiting for the server's answer. The broadcast carries the flipped value: a user
				// who was followed sends isFollowed false and followStatus "false".
				ServerApi.followUser(user.getUserId(), !user.isFollowed(), new UiThreadCallback(new JsonCallback() {}), null);
				user.setFollowed(!user.isFollowed());
				setFollowing(user.isFollowed());
				Intent intent = new Intent("com.welsazo.android.streamzoo.user.follow");
				intent.putExtra(AppState.getPackagePrefix() + "userId", user.getUserId());
				intent.putExtra(AppState.getPackagePrefix() + "isFollowed", user.isFollowed());
				intent.putExtra(AppState.getPackagePrefix() + "followStatus", String.valueOf(user.isFollowed()));
				getContext().sendBroadcast(intent);
			}
		});
	}

	/**
	 * Shows the stream's follow state; a click follows or unfollows the stream and broadcasts
	 * "stream.follow" with the tag id and the new state.
	 */
	public void setStream(final StreamDesc stream)
	{
		setFollowing(stream.isFollowed());
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same login precondition as setUser; the stream's broadcast carries no string
				// copy of the state.
				if (!AppState.isLoggedIn()) {
					((AuthenticatedActivity) AppState.getCurrentActivity()).getHelper().startLoginForResult(v.getId());
					return;
				}
				ServerApi.followStream(stream.getTagId(), !stream.isFollowed(), new UiThreadCallback(new JsonCallback() {}));
				stream.setFollowed(!stream.isFollowed());
				setFollowing(stream.isFollowed());
				Intent intent = new Intent("com.welsazo.android.streamzoo.stream.follow");
				intent.putExtra(AppState.getPackagePrefix() + "tagId", stream.getTagId());
				intent.putExtra(AppState.getPackagePrefix() + "isFollowed", stream.isFollowed());
				getContext().sendBroadcast(intent);
			}
		});
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// A disabled button always uses the inactive background and gray text, keeping only the
		// Follow or Following label.
		if(isEnabled()) {
			if(following) {
				setBackgroundResource(R.drawable.shape_follow_button_active);
				setText(R.string.following);
				setTextColor(getResources().getColor(R.color.szorange));
			} else {
				setBackgroundResource(R.drawable.shape_follow_button_normal);
				setText(R.string.follow);
				setTextColor(getResources().getColor(R.color.white_color));
			}
		} else {
			setBackgroundResource(R.drawable.shape_follow_button_inactive);
			if(following) {
				setText(R.string.following);
			} else {
				setText(R.string.follow);
			}
			setTextColor(getResources().getColor(R.color.szgray));
		}
		
		super.onDraw(canvas);
	}

}
