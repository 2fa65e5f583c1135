/*
 * Shows one group's profile: a header view bound from a GroupDesc, a feed list fragment of the
 * group's items, a contextual menu of group actions and a pending-invitation banner. onCreate
 * restores the group from the delegate's saved state, builds the FeedListFragment keyed on that
 * group and binds the header through refreshGroupView. onResume re-binds the header and calls
 * setFragmentAnimation, which, when busy, requests fresh group info and the next feed page.
 * groupCallback replaces `group` with the server copy and re-binds, while feedCallback passes
 * items to the list. Menu clicks are dispatched by view id, and a group-changed broadcast swaps in
 * a newer copy with the same key.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.helpers.SpanTextHelper;
import com.welsazo.android.api.Dialogs.DialogButton;
import com.welsazo.android.common.util.CountFormatter;
import com.welsazo.android.common.views.ClickableSpanTextView;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupProfile extends VLSBaseFragmentActivity implements View.OnClickListener, ActivityDelegate.Callback {
	/**
	 * Three spaces marking where a menu label's count starts; setMenuItem styles everything from
	 * the first occurrence to the end, so plain labels must not contain it.
	 */
	private static String separator="   ";
	private View profileView;
	private GroupViewBuilder profileBuilder;
	private FeedListFragment fragment=null;
	/**
	 * Null until onCreate restores it; when it stays null the activity finishes, so later
	 * callbacks assume it is set.
	 */
	GroupDesc group=null;

    @Override
    public void handleBackPress() {
        // prepareFinish runs before finish, so the delegate already reports closing if later
        // callbacks such as refreshGroupView arrive.
        getDelegate().prepareFinish();
        finish();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupprofile);			
		
		// When no state is returned or it holds no group, the else branch below shows content
		// unavailable and finishes the activity.
		Bundle state=super.restoreDelegateState(savedInstanceState);
		if (state!=null)
			group=getGroupFromBundle(state);
		if (AppState.isLoggedIn() && group!=null) {
			getDelegate().setHeaderTitle(group.getName());
			getDelegate().setupActionBar();
	        fragment=new FeedListFragment((GroupProfile)this);
	        fragment.setGroupKey(group.getGroupKey());	
	        fragment.setFilter("users");		     
	        // profileView is still null on this first call; refreshGroupView below binds the
	        // header and sets it again.
	        fragment.setHeaderView(profileView);
            fragment.enableUploads();
            if (group.canUpload())
               getDelegate().showUploadButton(group);
	        showListFragment(fragment,false);
		
	        // Must exist before refreshGroupView, which binds the header through it.
	        profileBuilder=new GroupViewBuilder(activity);
	        refreshGroupView();
		}
		else {
            getDelegate().showContentUnavailable();
            finish();
		}
	}
	
	private GroupDesc getGroupFromBundle(Bundle b) {
		// The key is the package name plus "group"; broadcast extras are read with the same key in
		// onBroadcastReceived.
		return(GroupDesc)b.getParcelable(this.getPackageName()+"group");
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		if (fragment!=null)
			fragment.handleConfigChange(newConfig);
	}	
	@Override
	public void onResume() {		
		super.onResume();	
		// Re-binding before setFragmentAnimation means the header shows the current group before
		// any new request goes out.
		refreshGroupView();	
		setFragmentAnimation(animateFragments);
	}
	
	private void refreshGroupView() {
		// Skips all work once the delegate is closing, for example after handleBackPress or
		// leaveGroup.
		if (group!=null && !getDelegate().isClosing()) {
            // Runs on every refresh, so after groupCallback replaces the group the banner follows
            // the new invitation state.
            updatePendingInvite();
		    getDelegate().setHeaderTitle(group.getName());
			// The returned view is kept and passed back on the next call; it is null only on the
			// first bind.
			profileView=profileBuilder.bindGroupView(profileView, activity, getSupportHelper(), group);
			fragment.setHeaderView(profileView);
			if (group.canUpload())
                getDelegate().showUploadButton(group);
            // The options button appears only for private groups or groups the user can upload to.
            if (group.isPrivate() || group.canUpload()) {
                View menuView=getDelegate().showOptionsButton();
                if (menuView!=null)
                    menuView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getDelegate().toggleMenu();
                        }
                    });
                getDelegate().refreshMenu();
            }
		}
	}
	
	private ActionTarget groupCallback=new ApiRequest((new ApiCallback() {
		@Override
		public void onResponse(org.json.JSONObject json, boolean fromCache, boolean cacheIsStale) {
			GroupDesc aGroup=new GroupDesc(json);
			if (aGroup!=null) {
				// The whole group is replaced by the server copy, so local changes such as
				// notification or relation flags are overwritten.
				GroupProfile.this.group=aGroup;
				GroupProfile.this.refreshGroupView();
			}	
		}
	}));
	private ActionTarget feedCallback=new ApiRequest((new ApiCallback() {
		@Override
		public void onResponse(org.json.JSONObject json, boolean fromCache, boolean cacheIsStale) {
			// Feed items are read from the "feedItems" array of the response.
			GroupProfile.this.getListFragment().applyResponse(json,fromCache,"feedItems");
            // For a stale cached copy the progress indicator is left showing; any other response
            // hides it.
            if (!fromCache || !cacheIsStale)
               getDelegate().hideProgress();
		}
	}));	
	@Override
	public void setFragmentAnimation(boolean animate) {
		if (getListFragment()!=null && !getDelegate().isClosing()) {
			replaceListFragment(getListFragment());
			// Group info and the feed are requested only while isBusy reports true; otherwise only
			// the fragment and animation flag are updated.
			if (this.isBusy()) {
                getDelegate().showTitleProgress();
				GroupApi.getGroupInfo(group.getGroupKey(),groupCallback,animate);
				// A requested animation survives only when no items are unseen; for example, 3
				// unseen items turn animate from true to false, while 0 keeps it true.
				if (animate)
					animate=group.getNumUnseenItems()==0;
			    // The unseen count is cleared locally once the feed request is issued, so the
			    // header bound below no longer shows new items.
			    group.setNumUnseenItems(0);	
                GroupApi.getGroupFeed(group.getGroupKey(),fragment.getNextPageId(),feedCallback,animate);
				if (getListFragment()!=null) {
					View v=getListFragment().getHeaderView();
					if (v!=null) {
						profileBuilder.bindGroupView(v, activity, getSupportHelper(), group);
						v.invalidate();
					}
				}
			}
			super.setFragmentAnimation(animate);
		}
	}
	
	@Override
	public VlsListFragment getListFragment() {
		return fragment;
	}
	@Override
	public void onClick(View v) {
		if (v!=null) {
			replaceListFragment(getListFragment());
			setFragmentAnimation(animateFragments);	
		}
	}	
	@Override
	public View buildContextualMenu(View v) {
		// Without a group there is no menu to build.
		if (group==null) return null;
		// A passed-in view is reused as is, so every call re-applies visibility and state to the
		// same items.
		if (v==null)
			v=getLayoutInflater().inflate(R.layout.contextual_groupprofile_menu, null);		
			if (v!=null) {
			setMenuItem(v,R.id.editProfile,null,group.canEdit(),false);
            setContainerVisible(v,R.id.editProfileContainer,group.canEdit());
			setMenuItem(v,R.id.sendMessage,getString(R.string.message_group),group.canMessage(),false);
			setMenuItem(v,R.id.seeConversations,getString(R.string.see_group_conversations),group.canMessage(),false);
			// Notifications is always shown; its selected state reflects whether they are on.
			setMenuItem(v,R.id.groupNotifications,null,true,group.isNotificationsEnabled());
            setContainerVisible(v,R.id.groupMessagingContainer,group.canMessage());
			// The label is e.g. "Members" plus the separator plus the formatted count, so
			// setMenuItem styles the count part; the item is shown only when isLimited is true.
			setMenuItem(v,R.id.members,getString(R.string.members)+GroupProfile.separator+CountFormatter.format(group.getNumMembers()),group.isLimited(),false);
			setMenuItem(v,R.id.addMembers,getString(R.string.add_members),group.canInvite(),false);
			setMenuItem(v,R.id.inviteMembers,getString(R.string.invite_members),group.canInvite(),false);
			setMenuItem(v,R.id.leaveGroup,getString(R.string.leave_group,group.getName()),group.canLeave(),false);
            setContainerVisible(v,R.id.leaveGroupContainer,group.canLeave());
		}
		return v;		
	}

    private void setContainerVisible(View contextMenuRoot, Integer containerId, boolean visible) {
        // A zero id is skipped, since it cannot match a container.
        if (contextMenuRoot!=null && containerId!=null && containerId != 0) {
            ViewGroup container=(ViewGroup)contextMenuRoot.findViewById(containerId);
            if (container!=null) {
                container.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Hidden items are set GONE; visible ones get their selected state, a click handler routing to
     * onMenuItemClicked and, when name is non-null, new text.
     */
    private void setMenuItem(View v, int id, String name, boolean visible,boolean on) {
		if (v!=null) {
			TextView menuItem=(TextView)v.findViewById(id);
			if (menuItem!=null) {
				if (visible) {
					menuItem.setVisibility(View.VISIBLE);
					menuItem.setSelected(on);
					menuItem.setOnClickListener(new View.OnClickListener() {						
						public void onClick(View v2) {
							GroupProfile.this.onMenuItemClicked(v2);
						}
					});						
					if (name!=null) {
						// For "Members" plus separator plus count, sep is 7, so the span from 7 to
						// the end covers the spaces and the count with the stats style.
						int sep=name.indexOf(GroupProfile.separator);
						if (sep==-1)
							menuItem.setText(name);
						else {
							int end=name.length();
							SpannableString styledName=new SpannableString(name);
							styledName.setSpan(new TextAppearanceSpan(activity,R.style.slidingMenuStatsTextStyle),sep,end,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
							menuItem.setText(styledName);
						}
					}
				}
				else
					menuItem.setVisibility(View.GONE);					
			}
		}		
	}
		
	private void onMenuItemClicked(View v2) {
        // The menu is closed first, so each action starts with the menu shut.
        if (getDelegate().isMenuOpen())
            getDelegate().closeMenu();
		if (v2.getId()==R.id.editProfile) {
			getDelegate().editGroup(group,(String)null);
			return;
		}
		else if (v2.getId()==R.id.sendMessage) {
			getDelegate().messageGroup(group, null,null);
			return;
		}
		else if (v2.getId()==R.id.seeConversations) {
            Intent messageConversations=new Intent(activity,Messages.class);
            messageConversations.putExtra(this.getPackageName()+"toGroup", group);
            messageConversations.putExtra(this.getPackageName()+"purpose","purposeGroupConversations");
            getDelegate().launch(messageConversations);
            return;
		}
		else if (v2.getId()==R.id.groupNotifications) {
            // The server call has no callback; the local flag is flipped at once and the toast and
            // menu reflect the new state.
            boolean isNotificationsEnabled=group.isNotificationsEnabled();
            GroupApi.setGroupNotifications(group.getGroupKey(),!isNotificationsEnabled,null);
            group.setNotificationsEnabled(!isNotificationsEnabled);
            if (isNotificationsEnabled)
                Dialogs.showToast(activity,R.string.group_message_notifications_off);
            else
                Dialogs.showToast(activity,R.string.group_message_notifications_on);
            getDelegate().refreshMenu();
            return;
        }
		else if (v2.getId()==R.id.leaveGroup) {
            // This branch has no return, so it continues to the list refresh at the end while the
            // confirm dialog is shown.
            confirmLeaveGroup();
		}
		else if (v2.getId()==R.id.members) {
			Intent groupMembers=new Intent(activity,GroupMembers.class);
			groupMembers.putExtra(this.getPackageName()+GroupMembers.groupExtraKey, group);
			getDelegate().launch(groupMembers);	
			return;
		}
		else if (v2.getId()==R.id.addMembers) {
			getDelegate().addMembers(group,(Bundle)null);
			return;
		}
		else if (v2.getId()==R.id.inviteMembers) {
            getDelegate().closeMenu();
			getDelegate().inviteMembers(group,false,null);
			return;
		}
		// Reached only for leaveGroup and for ids not handled above.
		this.replaceListFragment(this.getListFragment());
		this.setFragmentAnimation(animateFragments);		
	}  	  

    private void leaveGroup() {
        if (group!=null) {
            // No callback is passed; the relation status is cleared locally and the activity
            // closes without waiting.
            GroupApi.leaveGroup(group.getGroupKey(),null);
            group.setGroupRelStatus("");
            getDelegate().prepareFinish();
            finish();
        }
    }

    private void confirmLeaveGroup() {
        // Yes runs leaveGroup; when canLeave is false nothing is shown.
        if (group.canLeave())
            getDelegate().showConfirmDialog(R.string.confirm_action,R.string.yes,R.string.no,new Runnable() {
                @Override
                public void run() {
                    GroupProfile.this.leaveGroup();
                }
            },null,null);
    }

    @Override
    public String[] getReceiverActions() {
        return new String[]{"com.welsazo.android.streamzoo.user.group.info.changed"};
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        if (intent!=null && "com.welsazo.android.streamzoo.user.group.info.changed".equals(intent.getAction())) {
            Bundle extras=intent.getExtras();
            if (extras!=null) {
                GroupDesc changedGroup=getGroupFromBundle(extras);
                // Only a copy with the same group key replaces the current one; it is drawn on the
                // next refreshGroupView, not here.
                if (changedGroup!=null && changedGroup.getGroupKey().equals(group.getGroupKey()))
                    group=changedGroup;
            }
        }
    }

    /**
     * Set by updatePendingInvite and read by onDialogButtonClicked, so accept and ignore use the
     * invitation seen at the last refresh.
     */
    UserDesc pendingInviter=null;
    String pendingInvitationId=null;

    private void updatePendingInvite() {
        ViewGroup pendingInviteView=(ViewGroup)findViewById(R.id.pendingInviteContainer);
        ClickableSpanTextView pendingInviteText=(ClickableSpanTextView)findViewById(R.id.pendingInvitation);
        // The banner is hidden when the group has no invitation or its views are missing from the
        // layout.
        if (!group.isInvited() || pendingInviteText==null || pendingInviteView==null) {
            hidePendingInvite();
            return;
        }
        pendingInviter=group.getInviter();
        pendingInvitationId=group.getInvitationKey();
        // An invitation without an inviter or key cannot be shown or answered, so it is hidden.
        if (pendingInviter==null || pendingInvitationId==null) {
            hidePendingInvite();
            return;
        }

        // The inviter's username appears in the message and is also passed as the text styled with
        // the link appearance.
        SpanTextHelper.applyText(pendingInviteText,getString(R.string.user_invited_you_to_join_this_group,pendingInviter.getUsername()),R.style.whiteLinkAppearance,pendingInviter.getUsername());
        pendingInviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog();
            }
        });
        showPendingInvite();
    }

    private void hidePendingInvite() {
        ViewGroup pendingInviteView=(ViewGroup)findViewById(R.id.pendingInviteContainer);
        if (pendingInviteView!=null)
            pendingInviteView.setVisibility(View.GONE);
    }

    private void showPendingInvite() {
        ViewGroup pendingInviteView=(ViewGroup)findViewById(R.id.pendingInviteContainer);
        if (pendingInviteView!=null)
            pendingInviteView.setVisibility(View.VISIBLE);
    }

    private void showInviteDialog() {
        ArrayList<DialogButton> buttons=new ArrayList<DialogButton>();
        // The string resource id doubles as the action key handed to onDialogButtonClicked.
        addDialogButton(buttons,R.string.accept,getString(R.string.accept));
        addDialogButton(buttons,R.string.ignore,getString(R.string.ignore));
        getDelegate().getDialogs().showButtonDialog(buttons,null,null,true);
    }

    private void addDialogButton(List<DialogButton> buttons,final int labelRes,final String label) {
        // Buttons with a non-positive resource id or null label are skipped.
        if (buttons!=null && labelRes>0 && label!=null)
            buttons.add(new DialogButton(label, new Runnable() {
            @Override
            public void run() {
                GroupProfile.this.onDialogButtonClicked(labelRes);
            }
        },R.layout.sz_dialog_inactive_button));
    }

    private void onDialogButtonClicked(int labelRes) {
        // Switches on the label resource id passed by addDialogButton.
        switch (labelRes) {
            case R.string.accept:
                // The refresh waits for the server response, but the toast below is shown right
                // away. It reads past the cache, whose copy still shows the invitation.
                ApiRequest r=new ApiRequest(new ApiCallback(){
                    @Override
                    public void onResponse(JSONObject res, boolean fromCache, boolean cacheIsStale) {
                        refreshContent();
                        setFragmentAnimation(false);
                    }
                });
                getDelegate().acceptGroupInvite(pendingInvitationId,r);
                String text=getString(R.string.this_group_invitation_accepted);
                Dialogs.showLongToast(activity,text);
                break;
            case R.string.ignore:
                // Declined without waiting for the server; the relation status is cleared locally.
                GroupApi.declineGroupInvite(pendingInvitationId);
                group.setGroupRelStatus("");
                break;
        }
        // The banner is hidden for both choices.
        hidePendingInvite();
    }

}
