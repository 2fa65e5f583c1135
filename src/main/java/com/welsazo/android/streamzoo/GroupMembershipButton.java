/*
 * A button that shows a user's invite state for one group through its background drawable, and
 * sends an invite when clicked. setUserNGroup attaches the click handler. On a click for an
 * invitable user, it sends the invite and marks the user as invite-sent at once. It also plays a
 * scale animation, then a zoom animation, showing the sending look until the zoom ends. When the
 * response arrives, the returned status (or the local one) is stored and the button redrawn. A
 * membership-change broadcast is then sent and the user's cache cleared.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

/**
 * UserDesc related button
 *
 */
public class GroupMembershipButton extends Button {

	private UserDesc user = null;
	
	private GroupDesc group = null;
	
	Animation scaleAnimation = null;
	Animation zoomAnimation = null;
	
	/**
	 * While true, setupUI shows the sending drawable ahead of every other state. It is set on
	 * click and cleared when the zoom animation ends.
	 */
	private boolean sending= false;
	
	/**
	 * When false, a click still sends the invite but skips the sending state and its animation
	 * listeners.
	 */
	private boolean animateOnClick = true;
	
	public GroupMembershipButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GroupMembershipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GroupMembershipButton(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Resets the sending state but neither redraws nor attaches a click handler.
	 */
	public void setUser(UserDesc user) {
		this.user = user;
		sending = false;
	}

	private void init(Context context) {
		// Clears the background until setupUI picks a drawable.
		setBackgroundResource(0);
		scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_scale);
		zoomAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_translate);
		sending = false;
	}
	
	private ApiRequest callback = new ApiRequest(new ApiCallback() {
		@Override        public void onResponse(final JSONObject response, final boolean fromCache, final boolean cacheIsStale) {
			onMembershipChanged(response, fromCache, cacheIsStale);
		}
	});
	
	private void onMembershipChanged(JSONObject response, boolean fromCache, boolean cacheIsStale)
	{
		if (user != null && response != null)
		{
			String status = response.optString("groupRelStatus");
			// A reply with no status keeps the local one, which after a click is invite-sent.
			if (StringUtil.isBlank(status))
			{
				status = user.getGroupRelStatus();
			}
			user.setGroupRelStatus(status);
			
			setupUI();
			
			Bundle extras = new Bundle();
			extras.putString(AppState.getPackagePrefix() + "userId", user.getUserId());
			extras.putString(AppState.getPackagePrefix() + "groupRelStatus", user.getGroupRelStatus());
			
			// The broadcast carries userId and groupRelStatus but no groupMembershipChangeAction.
			// GroupMemberListFragment reads that as 0 and only relabels the matching row.
			Intent intent = new Intent("com.welsazo.android.streamzoo.user.group.memb.changed");
			intent.putExtras(extras);

			getContext().sendBroadcast(intent);

			GroupApi.clearUserCache(user.getUserId());			
		}
	}
	
	public void setUserNGroup(UserDesc user, GroupDesc group) {
		this.user = user;
		this.group = group;
		sending = false;
		setupUI();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outer fields are read at click time, so a later setUserNGroup call takes
				// effect without a new listener.
				if (GroupMembershipButton.this.user != null && GroupMembershipButton.this.user.isInvitable()) {
					GroupApi.inviteMember(GroupMembershipButton.this.group.getGroupKey(), GroupMembershipButton.this.user.getUserId(), callback);
					// The status is set before any response arrives, so the next setupUI already
					// shows it as sent.
					GroupMembershipButton.this.user.setGroupRelStatus("" + UserDesc.REL_INVITE_SENT);
					if (animateOnClick)
					{
						sending = true;
						// The scale animation's end starts the zoom, and the zoom's end clears
						// sending and redraws. The listeners are set again on each click.
						scaleAnimation.setAnimationListener(new Animation.AnimationListener()
						{
							
							@Override
							public void onAnimationStart(Animation animation) {}							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								GroupMembershipButton.this.startAnimation(zoomAnimation);
							}
						});
						zoomAnimation.setAnimationListener(new Animation.AnimationListener()
						{
							
							@Override
							public void onAnimationStart(Animation animation) {}							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								sending = false;
								setupUI();
							}
						});	
					}
					setupUI();
					v.startAnimation(scaleAnimation);
				}
			}
		});
	}
	
	public void setupUI() {
		// Text is always cleared. With no user, the background is left as it was.
		setText("");
		if (user != null) {
			// The order sets precedence: sending, then invited, then invite-sent, and otherwise
			// the invite button.
			if (sending)
				setBackgroundResource(R.drawable.icon_invite_sending);
			else if (user.isInvited())
				setBackgroundResource(R.drawable.button_invited);
			else if (user.isInviteSent())
				setBackgroundResource(R.drawable.icon_invite_sent);
			else 
				setBackgroundResource(R.drawable.button_invite_group);
		}
	}
	
}
