/*
 * Activity that shows the members of a group passed in as a parcelable extra, through a
 * GroupMemberListFragment. It needs a logged-in user and a group; otherwise it shows a load error
 * and finishes. When the group allows invites, a header button opens the invite screen. Pages are
 * loaded in setFragmentAnimation. While the activity is busy, it asks GroupApi for the fragment's
 * next page, and the callback feeds the "users" array into the fragment.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;

import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

public class GroupMembers extends VLSBaseFragmentActivity implements GroupMemberListFragment.MemberSelectListener {

	/**
	 * The extra is read under the package name followed by this key.
	 */
	public static String groupExtraKey = "group";
	private GroupDesc group;
	private GroupMemberListFragment membersFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupmembers);
		Bundle extras = restoreDelegateState(savedInstanceState);
		if (extras != null) {
			group = (GroupDesc)extras.getParcelable(getPackageName()+groupExtraKey);
		}
		if (AppState.isLoggedIn() && group != null)
		{
			getDelegate().setHeaderTitleResource(R.string.members);								
			getDelegate().setupBackButton();
			getDelegate().showNextButton(0);			
			membersFragment = new GroupMemberListFragment(activity);
			membersFragment.setGroup(group);
			membersFragment.setHideEmptyView(true);
			showListFragment(membersFragment, false);
			if (group.canInvite()) {
				View inviteBtn = getDelegate().showNextButton(R.string.add_members);
				if (inviteBtn != null) {
					inviteBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							openGroup();
						}
					});				
				}
			}
			// This first call installs the fragment and starts the first member request.
			setFragmentAnimation(false);
		}
		else
		{	
			getDelegate().showLoadError();
			finish();
		}
	}
	
	
	public void openGroup()
	{
		getDelegate().openInvite(group, null);
	}
	
	@Override
	public void setFragmentAnimation(boolean animate)
	{
		replaceListFragment(getListFragment());
		// The request is made only while isBusy() reports true. The next page id comes from the
		// fragment, so repeated calls keep paging.
		if (isBusy()) {
			getDelegate().showTitleProgress();
			GroupApi.getGroupMembers(group.getGroupKey(),  membersFragment.getNextPageId(), callback, animate);
		}
		super.setFragmentAnimation(animate);
	}
	
	/**
	 * Created with the activity, before onCreate runs. It reads membersFragment only when a
	 * response arrives.
	 */
	private ActionTarget callback = new ApiRequest(new ApiCallback() {
		@Override        public void onResponse(final JSONObject response, final boolean fromCache, final boolean cacheIsStale) {
			
			membersFragment.applyResponse(response, fromCache, "users");
			
			// Progress stays visible for a stale cached copy, until the network reply comes. Any
			// other response hides it.
			if (!fromCache || !cacheIsStale) {
				getDelegate().hideProgress();
			}
		}
	});

	@Override
	public VlsListFragment getListFragment() {
		return membersFragment;
	}

	/**
	 * Left empty; opening the member's profile is done by the fragment's onItemClick.
	 */
	@Override
	public void onMemberSelected(UserDesc user) {
	}
}
