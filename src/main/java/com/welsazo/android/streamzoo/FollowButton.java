package com.welsazo.android.streamzoo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that restyles itself on every draw from two things: whether it is enabled and whether it
 * is following.
 */
public class FollowButton extends Button
{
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
		// Only a real change triggers a redraw, so repeated calls with the same state cost
		// nothing.
		if(following != newState) {
			following = newState;
			invalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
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
			// A disabled button keeps the follow or following label but always uses the inactive
			// background and gray text.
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
