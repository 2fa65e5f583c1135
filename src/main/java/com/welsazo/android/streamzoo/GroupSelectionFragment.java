/*
 * Lets the user pick one of their groups, or a "no group" entry, from a dropdown anchored under
 * the selected-group view. showGroupSelection requests the group list once, and its response
 * replaces `groups` and refreshes the adapter, which puts the no-group entry at position 0. The
 * selection is kept as a name in selectedGroupName, and getListener maps that name back to a
 * GroupDesc. A row click updates the field, resets the toggle and passes the row's group, null for
 * the no-group row, to the host activity when it implements OnGroupSelectedListener.
 */
package com.welsazo.android.streamzoo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ToggleButton;

import com.welsazo.android.helpers.SpanTextHelper;
import android.os.SystemClock;
import com.welsazo.android.common.fragment.VlsFragment;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.GroupParser;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class GroupSelectionFragment extends VlsFragment {
   private GroupSelectionAutoCompleteTextView groupInput;	
   private ToggleButton dropdownToggle;	
   private View selectedGroupView;
   /**
    * Taken from the parent container in onCreateView and replaced by the menu id in
    * showGroupSelection.
    */
   private int containerId=0;
   /**
    * Null until selectGroup seeds it or the groups response arrives.
    */
   private List<GroupDesc> groups=null;
   private GroupAdapter adapter=null;
   /**
    * Starts as the "no group" label; groups are matched by name, so of two groups sharing a name
    * the first is found.
    */
   private String selectedGroupName=null;
   /**
    * Set when the request is issued, not when it answers, so a failed request is not retried.
    */
   boolean groupsLoaded=false;
   private ActionTarget groupsCallback=new ApiRequest(new ApiCallback() {
		@Override
		public void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
			// The parsed list replaces any group seeded by selectGroup.
			groups=GroupParser.parseGroups(json, "groups");
			adapter.notifyDataSetChanged();		
		}
	});    
	private OnGroupSelectedListener listener;
	
	public interface OnGroupSelectedListener {
		public void onGroupSelected(GroupDesc group);
	}
	public GroupSelectionFragment(VLSBaseFragmentActivity activity) {
		setActivity(activity);
		// Selections are reported only when the host activity implements the listener interface.
		if (activity instanceof OnGroupSelectedListener)
			listener=(OnGroupSelectedListener)activity;
		selectedGroupName=activity.getString(R.string.no_group);		
	}   
	public void selectGroup(GroupDesc group) {
		if (group!=null) {
		  selectedGroupName=group.getName();
		  // Before the list loads, the given group becomes the only entry so getListener can
		  // resolve it.
		  if (groups==null) {
			  groups=new ArrayList<GroupDesc>();				  
			  groups.add(group);
		  }
		  else if (getListener()==null)
			  selectedGroupName=null;
		}
	}
	/**
	 * Linear search by name returning the first match, or null when groups is null or nothing
	 * matches, including the no-group label.
	 */
	public GroupDesc getListener() {
		if (groups!=null) {
		  	 for (int i=0;i<groups.size();i++) {
		  		 if (selectedGroupName!=null && selectedGroupName.equals(groups.get(i).getName()))
		  			 return groups.get(i);
		  	 }	  		  
		  }
		  return null;		
	}
	private class GroupAdapter extends ArrayAdapter {
		public GroupAdapter(Context context) {
			super(context,R.layout.group_selection_listitem);
		}
		@Override
		public int getCount() {
			// One extra row for the no-group entry, so a null list still yields 1 row.
			return groups!=null ? groups.size()+1 : 1;
		}
		@Override
		public Object getItem(int position) {		
			// Position 1 maps to groups.get(0); position 0 and any out-of-range position yield the
			// no-group label.
			return groups!=null && position>0 && position<=groups.size() ? groups.get(position-1)  : GroupSelectionFragment.this.getString(R.string.no_group);
		}
		public String getNameAt(int position) {
			Object item=getItem(position);
			return item instanceof String ? (String)item : item instanceof GroupDesc ? ((GroupDesc)item).getName() : "";
		}
		public GroupDesc getGroupAt(int position) {
			Object item=getItem(position);
			return item instanceof GroupDesc ? (GroupDesc)item : null;
		}
		@Override
		public View getView(int position, View reusedView, ViewGroup parent) {
			// A new row is inflated only when no recycled view is given.
			if (reusedView==null) 
				reusedView=getHostActivity().getLayoutInflater().inflate(R.layout.group_selection_listitem, null);			
			final CheckedTextView nameView=(CheckedTextView)reusedView.findViewById(R.id.name);
			if (nameView!=null) {
			    String name=getNameAt(position);
			    nameView.setText(name);
			    // Row 0 is the no-group entry and is shown in italics.
			    if (position==0) {
			    	SpanTextHelper.applyStyledText(nameView, name, null, "italic");
			    }
			    else
			    	SpanTextHelper.applyStyledText(nameView, name, null, null);
			    // Rows are checked by comparing their text with the selected name.
			    if (name.equals(selectedGroupName))
			    	nameView.setChecked(true);
			    else
			        nameView.setChecked(false);
			    // Captured for the click handler; null for row 0, so the listener receives null
			    // for "no group".
			    final GroupDesc group=getGroupAt(position);
			    nameView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						nameView.setChecked(!nameView.isChecked());
						selectedGroupName=nameView.getText().toString();
						updateSelectedDisplay();
						dropdownToggle.setChecked(false);
						if (listener!=null)
							listener.onGroupSelected(group);						
					}
				});
			}		
			return reusedView;
		}
	}

	/**
	 * Re-posts itself every 500 ms while the popup shows and unchecks the toggle once it closes.
	 */
	private final Runnable popupWatcher=new Runnable() {
		public void run() {
			if (groupInput.isPopupShowing())
				dropdownToggle.postDelayed(this,500L);
			else
				dropdownToggle.setChecked(false);
		}
	};

	private void toggleDropdown() {
		if (!dropdownToggle.isChecked()) {
			groupInput.showDropDown();
			dropdownToggle.setChecked(true);
			// Polls every 500 ms on the UI thread until the popup closes, then resets the toggle
			// so the view is touched only on the UI thread.
			dropdownToggle.removeCallbacks(popupWatcher);
			dropdownToggle.postDelayed(popupWatcher,500L);
		}
		else {
			groupInput.dismissDropDown();
			dropdownToggle.setChecked(false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater layout, ViewGroup container, Bundle savedInstanceState) {
		View v=layout.inflate(R.layout.group_selection_fragment,container,false);		
		containerId=container.getId();				
		selectedGroupView=v.findViewById(R.id.selectedGroupView);
		dropdownToggle=(ToggleButton)v.findViewById(R.id.showDropdown);
		groupInput=(GroupSelectionAutoCompleteTextView)v.findViewById(R.id.selectedGroup);
		if (selectedGroupView!=null) {
		   selectedGroupView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleDropdown();					
				}
			});
		}
		if (groupInput!=null) {		
			adapter=new GroupAdapter(getHostActivity());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			groupInput.setAdapter(adapter);
			// -1 is MATCH_PARENT, so the dropdown spans its anchor's full width.
			groupInput.setDropDownWidth(-1);
			groupInput.setDropDownAnchor(R.id.selectedGroupView);
			// A threshold of 999 keeps typing from opening the list; it opens only through
			// toggleDropdown.
			groupInput.setThreshold(999);
			groupInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {					
					dropdownToggle.setChecked(false);
					// Item clicks in the dropdown record the selection by its displayed text.
					selectedGroupName=((CheckedTextView)view).getText().toString();
				}
			});
			groupInput.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleDropdown();	
				}
			});
			// Shows the initial name and icon once the field exists.
			updateSelectedDisplay();
		}
		return v;		
    }
	private void updateSelectedDisplay() {
		groupInput.setText(selectedGroupName);
		GroupDesc listener=getListener();		
		groupInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_desc_groups,0,0,0);					
		// Private groups get the private icon; no match or a public group gets the default one.
		if (listener!=null && listener.isPrivate())
          groupInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_desc_groups_priv,0,0,0);
		else
		  groupInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_desc_groups,0,0,0);
	}
	public void showGroupSelection(int menuId) {
		UserDesc user=AppState.getCurrentUser();
		// Only users with at least one group are offered the selection.
		if (user!=null && user.getNumGroups()>0) {
			containerId=menuId;
			// The container id is replaced by the menu id before the page is reported as selected.
			notifyPageSelected(this,menuId,true);
			View container=getHostActivity().findViewById(menuId);
			if (container!=null)
				container.setVisibility(View.VISIBLE);
			if (!groupsLoaded) {
				// The groups are requested only on the first call; later calls just show the
				// container again.
				GroupApi.getGroups(null,100,groupsCallback,true);
				groupsLoaded=true;
			}
		}
	}	
}
