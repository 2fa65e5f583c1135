/*
 * Lists groups parsed from JSON into GroupDesc. Each row shows the group icon, the name, an
 * optional rank counter, up to three sample member photos, a "+N" count of the other members and
 * an unseen-item badge. Rows are keyed by group key in the view tag, so rebinding a reused view
 * for the same group changes nothing. A click notifies the host when it is a GroupSelectListener.
 * It then clears the group's unseen count, drops the stored groups cache entry and opens the group
 * through the session.
 */
package com.welsazo.android.streamzoo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.helpers.SpanTextHelper;
import com.welsazo.android.common.util.CountFormatter;
import com.welsazo.android.streamzoo.model.GroupDesc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupListFragment extends VlsListFragment {

	public interface GroupSelectListener {
		void onGroupSelected(GroupDesc group);
	}

	/**
	 * Fixed at construction; decides whether rows show their 1-based position.
	 */
	private boolean showCounter = false;
	
	public GroupListFragment(VLSBaseFragmentActivity hostActivity, boolean showCounter) {
		super(hostActivity);
		ItemAdapter<Object> adapter_ = new ItemAdapter<Object>(hostActivity, R.layout.grouplistitem, R.layout.emptylist);
		setAdapter(adapter_);
		this.showCounter = showCounter;
	}
	
	@Override
	public Object parseItem(JSONObject itemObject) {
		return GroupDesc.fromJson(itemObject);
	}

	@Override
	public View bindItem(View listItemView, Object itemData, int position) {
		if (itemData instanceof GroupDesc) {
			GroupDesc group = (GroupDesc)itemData; 
			// The rest of the binding runs only when the view last showed a different group.
			if (!group.getGroupKey().equals(listItemView.getTag())) {
				listItemView.setTag(group.getGroupKey());
				// The icons are collected in order 1 to 3 and missing views are skipped, so index
				// i in this list matches photo i in the URL array.
				List<ImageView> membericons = new ArrayList<ImageView>(3);
				
				ViewGroup groupIconContainer = (ViewGroup)listItemView.findViewById(R.id.groupIconContainer);
				getSession().showGroupIcon(groupIconContainer, group, false);
				TextView counter = (TextView) listItemView.findViewById(R.id.counter);
				if (counter != null) {
					if (showCounter) {
						// Adding one makes the first row read "1".
						counter.setText("" + (position+1));
						counter.setVisibility(View.VISIBLE);
					} else {
						counter.setVisibility(View.GONE);
					}
				}
				TextView groupname = (TextView) listItemView.findViewById(R.id.groupName);
				ImageView iv = (ImageView) listItemView.findViewById(R.id.membericon1);
				if (iv != null)
					membericons.add(iv);
				iv = (ImageView) listItemView.findViewById(R.id.membericon2);
				if (iv != null)
					membericons.add(iv);
				
				iv = (ImageView) listItemView.findViewById(R.id.membericon3);
				if (iv != null)
					membericons.add(iv);
				
				TextView numMembersRemain = (TextView)listItemView.findViewById(R.id.numMembersRemain);
				
				if (groupname != null) {
					groupname.setText(group.getName());
				}
				// Counts only icons that actually received a photo URL. When there are no sample
				// photos, all icons are hidden.
				int membersShown = 0;
				JSONArray photoUrls = group.getSampleMemberPhotos();
				if (photoUrls != null && photoUrls.length() > 0) {
					for (int i = 0; i < membericons.size(); i++) {
						// With two photos and three icons, icons 0 and 1 are shown and icon 2 is
						// hidden. A JSON null at an index inside the array leaves that icon's
						// visibility unchanged and is not counted.
						if (i < photoUrls.length()) {
							String url = photoUrls.isNull(i) ? null : photoUrls.optString(i);
							if (url != null) {
								loadImage(url, membericons.get(i));
								membericons.get(i).setVisibility(View.VISIBLE);
								membersShown++;
							}
						}
						else {
							membericons.get(i).setVisibility(View.GONE);
						}							
					}					
				} else {
					for (ImageView icon : membericons) {
						icon.setVisibility(View.GONE);
					}
				}
				// With 10 members and 3 photos shown, this reads "+7". When the member count is no
				// larger than the shown count, the label is hidden.
				if (group.getNumMembers() > membersShown)
				{
					numMembersRemain.setText("+" + (group.getNumMembers() - membersShown));
					numMembersRemain.setVisibility(View.VISIBLE);
				}
				else
				{
					numMembersRemain.setVisibility(View.GONE);
				}
				setUnseenCount(listItemView, group.getNumUnseenItems());
			}
		}
		return listItemView;
	}
	
	/**
	 * A count of zero or less clears the badge text and hides it. A positive count is shown in
	 * CountFormatter's format.
	 */
	private void setUnseenCount(View listItemView, int count) {
		Button btn = (Button)listItemView.findViewById(R.id.unseenCount);
		if (count > 0) {
			String strCnt = CountFormatter.format(count);
			btn.setText(strCnt);
			btn.setVisibility(View.VISIBLE);
		}
		else {
			btn.setText("");
			btn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(View v, int position, Object itemData) {
		if (itemData != null && itemData instanceof GroupDesc) {
			GroupDesc group = (GroupDesc)itemData;
			if (getHostActivity() instanceof GroupSelectListener) {
				((GroupSelectListener) getHostActivity()).onGroupSelected(group);
			}
			
			// The count is reset in the model as well as on the view, so a later rebind of this
			// object shows no badge.
			if (group.getNumUnseenItems() > 0) {
				group.setNumUnseenItems(0);
				setUnseenCount(v, 0);
				// The stored groups cache entry is removed only while an AppState instance exists.
				if (AppState.getInstance() != null) {
					PreferencesCache.removeUserPreference(GroupApi.getGroupsCacheKey());
				}
				// Forces a redraw of the row after the badge change.
				v.invalidate();
			}
			getSession().showGroup(group);
		}	
	}

}
