/*
 * Shows user rows whose action button is a GroupMembershipButton tied to one group. setGroup must
 * be called before rows are bound, because updateFollowButton hides the button while no group is
 * set. The getter overrides supply the row layout, the group membership action and the
 * "groupRelStatus" key.
 */
package com.welsazo.android.streamzoo;

import android.view.View;

import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

/*
 * The same as other UserListFragment, 
 * but uses a different implementation of 'updateFollowButton'
 * 
 */

public class InviteToGroupUserListFragment extends UserListFragment {

    private GroupDesc group = null;

    public InviteToGroupUserListFragment(
            VLSBaseFragmentActivity currentActivity) {
        super(currentActivity);
    }

    public void setGroup(GroupDesc group) {
        this.group = group;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.invite_to_group_userlistitem;
    }

    @Override
    protected void updateFollowButton(View row, UserDesc user) {
        GroupMembershipButton followBtn = (GroupMembershipButton) row
                .findViewById(R.id.followBtn);
        // The button is shown only when the row has it and a group was set. Without a group the
        // button is hidden.
        if (followBtn != null && group != null) {
            followBtn.setUserNGroup(user, group);
            followBtn.setVisibility(View.VISIBLE);
        } else if (followBtn != null) {
            followBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getFollowAction() {
        return "com.welsazo.android.streamzoo.user.group.memb.changed";
    }

    @Override
    protected String getFollowStatusKey() {
        return "groupRelStatus";
    }

    @Override
    protected void updateFollowStatus(View row, String status, UserDesc user) {
        // The new status is stored on the user first, so the user handed to the button already
        // carries it.
        user.setGroupRelStatus(status);
        GroupMembershipButton followBtn = null;
        if (row != null) {
            followBtn = (GroupMembershipButton) row
                    .findViewById(R.id.followBtn);
        }
        if (followBtn != null) {
            followBtn.setUser(user);
        }
    }

}
