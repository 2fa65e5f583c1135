/*
 * Lists the members of a group, parsed from JSON into UserDesc. Each row shows photo, name, info
 * text and an owner or moderator label, plus an options button for non-owners the current user may
 * kick, promote or demote. The options open a dialog of the allowed actions, and each action goes
 * to GroupApi with a callback. That callback broadcasts a membership-change intent and clears the
 * user's cache. The fragment listens for that same broadcast and updates the matching item: a kick
 * removes it, while a promote or demote changes its flags and relabels the row if it is visible.
 * setGroup must be called first, since actions do nothing while the group is null.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.helpers.SpanTextHelper;
import com.welsazo.android.api.Dialogs.DialogButton;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.common.views.ClickableSpanTextView;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupMemberListFragment extends VlsListFragment {

	public interface MemberSelectListener {
		void onMemberSelected(UserDesc user);
	}
	
	/**
	 * Needed by runMemberAction for the group key; stays null until setGroup is called.
	 */
	private GroupDesc group = null;
		
	public void setGroup(GroupDesc group)
	{
		this.group = group;
	}


	public GroupMemberListFragment(VLSBaseFragmentActivity hostActivity)
	{
		super(hostActivity);
		ItemAdapter<Object> adapter_ = new ItemAdapter<Object>(hostActivity, R.layout.groupmemberlistitem, R.layout.emptylist);
		setAdapter(adapter_);
	}
	
	@Override
	public Object parseItem(JSONObject itemObject) {
		return UserDesc.fromJson(itemObject);
	}

	@Override
	public View bindItem(View view, Object itemData, int position) {
		if (itemData instanceof UserDesc) {
			final UserDesc user = (UserDesc)itemData; 
			// The user id in the tag lets a reused view showing the same member skip rebinding.
			if (!user.getUserId().equals(view.getTag())) {
				view.setTag(user.getUserId());
				
				ClickableSpanTextView username = (ClickableSpanTextView) view.findViewById(R.id.topText);
				TextView user_gender = (TextView) view.findViewById(R.id.middleText);
				TextView role = (TextView) view.findViewById(R.id.bottomText);				
				ImageView userImage = (ImageView)view.findViewById(R.id.icon);
				
				if (userImage != null) {
					loadImage(user.getUserPhotoUrl(), userImage);
				}
				
				if (username != null) {
					SpanTextHelper.applyText(username, user.getUsername(), user.getUsername());					
				}
				if (user_gender != null) {
					user_gender.setText(user.getInfoText());
				}
				setRoleLabel(role, user);
				
				Button optionsBtn =(Button)view.findViewById(R.id.memberOptionsBtn);
				
				// The button is shown only when the row's user is a non-owner with at least one of
				// the kick, promote or demote rights.
				if ((optionsBtn != null) && (canManageMember(user)))
				{
					optionsBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							showMemberOptions(user);
						}
					});
					optionsBtn.setVisibility(View.VISIBLE);
				}
				else
				{
					optionsBtn.setVisibility(View.GONE);
				}
							
			}
		}
		return view;
	}
	
	
	/**
	 * Owner takes precedence over moderator, and a plain member gets no label. A null view is
	 * ignored.
	 */
	private void setRoleLabel(TextView labelView, UserDesc user)
	{
		if (labelView != null)
		{
			if (user.isOwner())
			{
				labelView.setText(R.string.owner);
				labelView.setVisibility(View.VISIBLE);
			}
			else
			{
				if (user.isModerator())
				{
					labelView.setText(R.string.moderator);
					labelView.setVisibility(View.VISIBLE);
				}
				else
				{
					labelView.setVisibility(View.GONE);
				}		
			}			
		}
	}
	
	
	/**
	 * An owner is never manageable, whatever its permission flags say.
	 */
	private boolean canManageMember(UserDesc user)
	{
		if (user == null)
			return false;
		
		if (user.isOwner())
			return false;
		
		boolean res = user.canKick() || user.canPromote() || user.canDemote();
		
		return res;
	}
	
	private void showMemberOptions(final UserDesc user)
	{		
		if (user != null)
		{
			// Buttons are added in the order promote, demote, kick, each only if the user allows
			// it.
			ArrayList<DialogButton> belowlist = new ArrayList<DialogButton>();
			
			if (user.canPromote())
			{
				addMenuAction(belowlist, R.string.promote_user, user);				
			}
			
			if  (user.canDemote())
			{
				addMenuAction(belowlist, R.string.demote_user, user);
			}
			
			if (user.canKick())
			{
				addMenuAction(belowlist, R.string.kick_user, user);
			}
			
			getSession().getDialogs().showButtonDialog(belowlist, null, null, true);
		}
	}
	
	private void addMenuAction(List<DialogButton> list, final int action, final UserDesc user)
	{
		// The action is a string resource id. It serves both as the button text, formatted with
		// the username, and as the action selector in runMemberAction.
		if (list != null && action > 0)
		{
			list.add(new DialogButton(getString(action, user.getUsername()), new Runnable() {

				@Override
				public void run()
				{
					runMemberAction(action, user);
				}
			},  Integer.valueOf(R.layout.sz_dialog_inactive_button)));
		}
	}
	
	private void runMemberAction(final int action, final UserDesc user)
	{
		if (group != null)
		{
			// Every action uses the same callback, which reports the action id with the response.
			ApiCallback membershipCallback = new ApiCallback() {
				
				@Override
				public void onResponse(JSONObject p_response, boolean fromCache, boolean cacheIsStale)
				{
					notifyMembershipChanged(user, action, fromCache, cacheIsStale);
				}
			};
			
			ApiRequest request = new ApiRequest(membershipCallback);
			
			// A kick is sent only after confirmation; demote and promote are sent at once. Any
			// other id builds the request but sends nothing.
			switch (action)
			{
				case R.string.kick_user:
					confirmMemberAction(group, user, request);
					break;
				case R.string.demote_user:
					GroupApi.demoteMember(group.getGroupKey(), user.getUserId(), request);
					break;
				case R.string.promote_user:
					GroupApi.promoteMember(group.getGroupKey(), user.getUserId(), request);
					break;
			}
		}
	}

	private void confirmMemberAction(final GroupDesc group, final UserDesc user, final ActionTarget request)
	{
		// If the user can no longer be kicked, no dialog is shown and no request is made.
		if (user.canKick())
		{			
			getSession().showConfirmDialog(R.string.confirm_action, R.string.yes, R.string.no, new Runnable() {
				
				@Override
				public void run()
				{
					GroupApi.kickMember(group.getGroupKey(), user.getUserId(), request);
				}
			}, null, null);
		}
	}
	
	private void notifyMembershipChanged(UserDesc user, int action, boolean fromCache, boolean cacheIsStale)
	{
		if (user != null)
		{
			Bundle args = new Bundle();
			// The keys carry the AppState package prefix, and onUploadBroadcast reads them back
			// with the same prefix.
			args.putString(AppState.getPackagePrefix() + "userId", user.getUserId());
			// The action is sent as its string resource id, and the receiver compares it against
			// R.string.kick_user.
			args.putInt(AppState.getPackagePrefix() + "groupMembershipChangeAction", action);
			
			
			getSession().broadcastAction("com.welsazo.android.streamzoo.user.group.memb.changed", args);
			
			GroupApi.clearUserCache(user.getUserId());						
		}
	}
	
	
	@Override
	public void onItemClick(View v, int position, Object itemData)
	{
		if (itemData != null && itemData instanceof UserDesc) {
			UserDesc user = (UserDesc)itemData;
			if (getHostActivity() instanceof MemberSelectListener) {
				((MemberSelectListener) getHostActivity()).onMemberSelected(user);
			}
			Intent intent = new Intent(getHostActivity(), UserProfile.class);
			// This key is the host package name followed directly by "userId", with no separator.
			intent.putExtra(getHostActivity().getPackageName()+"userId", user.getUserId());
			getSession().launch(intent);
		}	
	}
	
	@Override
	public String[] getReceiverActions()
	{
		// Only the membership-change broadcast is registered for this fragment.
		String[] actions = new String[] {"com.welsazo.android.streamzoo.user.group.memb.changed"};
		
		return actions;
	}
	
	@Override
	public void onUploadBroadcast(Context context, Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.welsazo.android.streamzoo.user.group.memb.changed".equals(action))
			{
				// An empty list has nothing to update, so the broadcast is ignored.
				if (getItemCount() != 0)
				{
					Bundle extras = intent.getExtras();
					if (extras != null)
					{
						String userId = extras.getString(AppState.getPackagePrefix() + "userId");
						// If this extra is absent, getInt returns 0. Then applyMembershipChange
						// changes nothing and the row is only relabelled.
						int membershipChangeAction = extras.getInt(AppState.getPackagePrefix() + "groupMembershipChangeAction");
						
						if (!StringUtil.isBlank(userId))
						{							
							// Only the first item with a matching id is updated; the method
							// returns right after it.
							for (int i=0; i < getItemCount(); i++)
							{
								Object item = getItemAt(i);
								if (item != null && item instanceof UserDesc)
								{
									UserDesc user = (UserDesc) item;
									if (user.getUserId().equals(userId))
									{
										applyMembershipChange(user, membershipChangeAction);
										if (R.string.kick_user == membershipChangeAction)
										{
											removeItem(user);											
											// After a kick, the row is removed and the list
											// redrawn, because the member has left the group.
											refreshData();
										}
										else
										{
											// The label is set in place because rebinding skips a
											// view whose tag is unchanged. The child is looked up
											// by the adapter index i; a row off screen is bound
											// with the new role when it shows.
											View child = this.getVisibleChildAt(i);
											if (child != null)
												setRoleLabel((TextView) child.findViewById(R.id.bottomText), user);
										}
										return;
									}
									
								}
							}
						}
					}					
				}
			}
			else
			{
				// Any other broadcast action makes the host activity reload its content.
				getStreamActivity().refreshContent();
			}
		}
	}
	
	
	/**
	 * A kick clears all rights and the relation status. A demote makes the user a member who can
	 * be promoted, and a promote makes the user a moderator who can be demoted. Neither promote
	 * nor demote changes the kick right.
	 */
	private void applyMembershipChange(UserDesc user, int membershipChangeAction)
	{
		if (user != null)
		{
			switch (membershipChangeAction)
			{
				case R.string.kick_user:
				{
					user.setCanPromote(false);
					user.setCanDemote(false);
					user.setCanKick(false);
					user.setGroupRelStatus("");
				}
				break;
				case R.string.demote_user:
				{
					user.setCanPromote(true);
					user.setCanDemote(false);
					user.setGroupRelStatus("" + UserDesc.REL_MEMBER);
				}
				break;
				case R.string.promote_user:
				{
					user.setCanPromote(false);
					user.setCanDemote(true);
					user.setGroupRelStatus("" + UserDesc.REL_MODERATOR);
				}
				break;
				default:
					break;
			}
		}
	}

}
