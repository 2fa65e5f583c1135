/*
 * Shows a list of users. Each JSON entry becomes a UserDesc, and each row shows a counter, avatar,
 * username, full name and a follow button. A tap tells the host, if it listens, and then opens
 * that user's profile. The fragment also registers for two broadcast actions: a follow-state
 * change updates the matching user and its visible row in place, and the other action reloads the
 * host's content. The follow action name and status key come from protected methods, which both
 * the receiver registration and the extra lookup go through.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.common.views.ClickableSpanTextView;
import com.welsazo.android.helpers.SpanTextHelper;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

public class UserListFragment extends VlsListFragment {

    /**
     * Implemented by a host activity that wants the tapped user; it is called before the profile
     * screen is launched.
     */
    public interface OnUserSelectedListener {
        void onUserSelected(UserDesc user);
    }

    public UserListFragment(VLSBaseFragmentActivity activity) {
        super(activity);

        ItemAdapter<Object> amc = new ItemAdapter<Object>(activity, getItemLayout(), R.layout.emptylist);
        setAdapter(amc);
    }

    protected int getItemLayout() {
        return R.layout.userlistitem;
    }

    @Override
    public Object parseItem(JSONObject jsonObject) {
        return UserDesc.fromJson(jsonObject);
    }

    @Override
    public View bindItem(View itemView, Object obj, int pos) {

        if (!(obj instanceof UserDesc)) {
            return itemView;
        }

        UserDesc user = (UserDesc)obj;
        // The view tag holds the id of the user last bound to it, so a recycled view already
        // showing this user is returned unchanged and its avatar is not loaded again.
        if (user.getId().equals(itemView.getTag())) {
            return itemView;
        }
        itemView.setTag(user.getId());

        ClickableSpanTextView line1 = (ClickableSpanTextView)itemView.findViewById(R.id.topText);
        TextView line2 = (TextView)itemView.findViewById(R.id.bottomText);
        ImageView iconView = (ImageView)itemView.findViewById(R.id.icon);

        TextView counter = (TextView)itemView.findViewById(R.id.counter);
        if (counter != null) {
            // One-based position, so the first row shows 1.
            counter.setText("" + (pos + 1));
        }

        if (iconView != null) {
            loadImage(user.getAvatarUrl(), iconView);
        }

        if (line1 != null) {
            SpanTextHelper.applyText(line1, user.getUsername(), user.getUsername());
        }
        if (line2 != null) {
            line2.setText(user.getFullname());
        }

        updateFollowButton(itemView, user);

        return itemView;
    }

    protected void updateFollowButton(View itemView, UserDesc user) {
        FollowButton followBtn = (FollowButton)itemView.findViewById(R.id.followBtn);
        if (followBtn != null) {
            // The button is shown only for users that can be followed and only while someone is
            // logged in; otherwise GONE removes it from the row's layout.
            if (user.canFollow() && AppState.isLoggedIn()) {
                followBtn.setVisibility(View.VISIBLE);
                followBtn.setUser(user);
            }
            else {
                followBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(View v, int position, Object item) {
        if (item == null || !(item instanceof UserDesc)) {
            return;
        }

        UserDesc user = (UserDesc)item;
        if (getHostActivity() instanceof OnUserSelectedListener) {
            ((OnUserSelectedListener)getHostActivity()).onUserSelected(user);
        }

        Intent intent = new Intent(getHostActivity(), UserProfile.class);
        // The extra key is the package name followed by "userId".
        intent.putExtra(getHostActivity().getPackageName() + "userId", user.getUserId());
        getSession().launch(intent);
    }

    protected String getFollowAction() {
        return "com.welsazo.android.streamzoo.user.follow";
    }

    protected String getFollowStatusKey() {
        return "followStatus";
    }

    @Override
    public String[] getReceiverActions() {
        // Both actions go to onUploadBroadcast, which tells them apart by the intent's action.
        return new String[] {getFollowAction(), "com.welsazo.android.streamzoo.sort.order.changed"};
    }

    @Override
    public void onUploadBroadcast(Context context, Intent intent) {

        if (intent == null) return;

        // Any action other than the follow action, such as the sort-order change, reloads the
        // host's content instead of updating a row.
        if (!getFollowAction().equals(intent.getAction())) {
            getStreamActivity().refreshContent();
            return;
        }

        if (getItemCount() == 0) return;

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        // These keys use AppState.getPackagePrefix(), not the package name used in onItemClick.
        String userId = bundle.getString(AppState.getPackagePrefix() + "userId");
        String followStatus = bundle.getString(AppState.getPackagePrefix() +
                getFollowStatusKey());

        if (StringUtil.isBlank(userId) ||
                StringUtil.isBlank(followStatus)) {
            return;
        }

        // Stops at the first user with the matching id. updateFollowStatus accepts a null view,
        // and then only the model is updated.
        for (int i = 0; i < this.getItemCount(); i++) {
            Object obj = this.getItemAt(i);
            if (obj == null) continue;

            if (!(obj instanceof UserDesc)) continue;

            UserDesc user = (UserDesc)obj;

            if (!user.getUserId().equals(userId)) {
                continue;
            }

            View itemView = getVisibleChildAt(i);
            updateFollowStatus(itemView, followStatus, user);
            break;
        }
    }

    protected void updateFollowStatus(View itemView, String followStatus,
                                      UserDesc user) {

        // Boolean.parseBoolean yields true only for "true" in any letter case; any other status,
        // "1" for example, marks the user as not followed.
        user.setFollowed(Boolean.parseBoolean(followStatus));
        FollowButton followBtn = null;
        if (itemView != null) {
            followBtn = (FollowButton)itemView.findViewById(R.id.followBtn);
        }
        if (followBtn != null) {
            followBtn.setUser(user);
        }
    }

}
