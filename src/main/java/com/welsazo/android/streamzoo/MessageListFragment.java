/*
 * Shows a group's messages as chat bubbles stacked from the bottom of the list. The current user's
 * messages go in a sent bubble, and other messages go in a received bubble with the sender's name
 * and photo. Items are parsed from JSON into MessageDesc and filtered by acceptItem. Tapping a row
 * stores selectedMessage and offers delete and reply buttons in a dialog. The buttons' callbacks
 * read that field later. Reply needs setGroup to have been called first.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.views.ClickableSpanTextView;
import com.welsazo.android.api.Dialogs.DialogButton;
import com.welsazo.android.helpers.SpanTextHelper;
import com.welsazo.android.streamzoo.model.CommentDesc;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.MessageDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.ArrayList;
import java.util.List;

public class MessageListFragment extends VlsListFragment {
	/**
	 * Used only by the reply action; while it is null, choosing reply does nothing.
	 */
	private GroupDesc group;

	private int columns;

	/**
	 * Set by onItemClick; advancePage and the dialog callbacks dereference it without a null
	 * check.
	 */
	private MessageDesc selectedMessage;

	/**
	 * @param hostActivity
	 */
	public MessageListFragment(final VLSBaseFragmentActivity hostActivity) {
		super(hostActivity);
		this.setAdapter(new ItemAdapter<Object>(hostActivity,
				R.layout.messagelistitem, R.layout.emptylist));
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		this.getListView().setDivider(null);
		// Removing the divider and using a clear selector keeps rows looking like separate bubbles
		// rather than list entries.
		this.getListView().setSelector(R.color.clear_color);		
		this.setStackFromBottom2(true);
		columns = AppState.getColumns(getHostActivity());
	}

	@Override
	public boolean acceptItem(Object item) {
		// Rejects null items, items that are not MessageDesc, and messages whose isDisplayable is
		// false.
		boolean flag = item != null;
		flag = flag && item instanceof MessageDesc;
		flag = flag && ((MessageDesc) item).isDisplayable();
		return flag;
	}

	@Override
	public Object parseItem(org.json.JSONObject object) {
		return MessageDesc.fromJson(object);
	}

	@Override
	public View bindItem(View view, Object item, int position) {
		if (item != null && item instanceof MessageDesc) {
			MessageDesc messageDesc = (MessageDesc) item;
			// If the row's tag already holds this message id, the row is returned unchanged and
			// nothing is rebound.
			if (messageDesc.getMessageId().equals(view.getTag())) {
				return view;
			}
			// set the tag
			view.setTag(messageDesc.getMessageId());

			// The tag is already set at this point, so a hidden row stays hidden on later binds of
			// the same message. A message that neither comes from the current user nor allows a
			// reply shows no bubble.
			if (!messageDesc.isFromUser(AppState.getUserId()) && !messageDesc.canReply()) {
				view.findViewById(R.id.sentMessageView).setVisibility(View.GONE);
				view.findViewById(R.id.receivedMessageView).setVisibility(View.GONE);
				return view;
			}

			final CommentDesc comment = messageDesc.getComment();

			if (comment == null) {
				view.findViewById(R.id.sentMessageView).setVisibility(View.GONE);
				view.findViewById(R.id.receivedMessageView).setVisibility(View.GONE);
				return view;
			}

			final View sentMessageRoot = view.findViewById(R.id.sentMessageView);
			final View receivedMessageRoot = view.findViewById(R.id.receivedMessageView);
			final ClickableSpanTextView sentText = (ClickableSpanTextView) view
					.findViewById(R.id.sentText);
			final ClickableSpanTextView receivedText = (ClickableSpanTextView) view
					.findViewById(R.id.receivedText);
			final TextView sentTimeStamp = (TextView) view
					.findViewById(R.id.sentTimeStamp);
			final TextView receivedTimeStamp = (TextView) view
					.findViewById(R.id.receivedTimeStamp);
			final ImageView fromIcon = (ImageView) view
					.findViewById(R.id.fromUserIcon);

			// This check uses the current user object's id, while the check above uses
			// AppState.getUserId().
			if (messageDesc.isFromUser(AppState.getCurrentUser().getUserId())) {
				receivedMessageRoot.setVisibility(View.GONE);
				sentMessageRoot.setVisibility(View.VISIBLE);
				if (sentText != null) {
					SpanTextHelper.applyStyledText(sentText, comment.getCommentText(),
							comment.getColor(), comment.getStyle());
				}
				if (sentTimeStamp != null) {
					sentTimeStamp.setText(DateUtil.formatRelativeTime(messageDesc.getMessageTime()));
				}
			} else {
				receivedMessageRoot.setVisibility(View.VISIBLE);
				sentMessageRoot.setVisibility(View.GONE);

				final UserDesc sender = messageDesc.getSender();
				
				// The sender's name is passed to addUserName; the names from getUserNames are what
				// a reply hands to messageGroup.
				addUserName(sender.getUsername());
				
				final ClickableSpanTextView receivedFromUsername = (ClickableSpanTextView) receivedMessageRoot.findViewById(R.id.fromUsername);
				if (receivedFromUsername != null) {
					SpanTextHelper.applyText(receivedFromUsername, sender.getUsername(), sender.getUsername());
				}
				if (receivedText != null) {
					SpanTextHelper.applyStyledText(receivedText, comment.getCommentText(),
							comment.getColor(), comment.getStyle());
				}
				if (receivedTimeStamp != null) {
					receivedTimeStamp.setText(DateUtil.formatRelativeTime(messageDesc.getMessageTime()));
				}
				
				if (fromIcon != null) {
					// The sender's photo is loaded into the icon, and tapping the icon opens that
					// sender's profile.
					getImageLoader().load(sender.getUserPhotoUrl(),
							this.getHostActivity(), fromIcon, 0);
					
					fromIcon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							getSession().openUserProfile(sender);							
						}
					});
				}
			}

		}
		// Reached only by rows that were fully bound or by items that are not MessageDesc; rows
		// that returned early keep their clickable state.
		view.setClickable(false);
		return view;
	}

	@Override
	public void onItemClick(View view, int position, Object item) {
		if (item != null && item instanceof MessageDesc) {
			this.selectedMessage = (MessageDesc) item;
			advancePage();
		}
	}

	// shows the actions available for the selected message, if any
	public void advancePage() {
		// Set whenever a button is added, so the dialog opens only when there is at least one
		// action; a message that allows neither gets no dialog.
		boolean found = false;
		ArrayList<DialogButton> actionList = new ArrayList<DialogButton>(
				2);

		if (selectedMessage.canDelete()) {
			addAction(actionList, R.string.delete);
			found = true;
		}

		final UserDesc sender = selectedMessage.getSender();

		// Reply is offered only for replyable messages whose sender is known and is not the
		// current user.
		if (selectedMessage.canReply() && sender != null && !sender.getUserId().equals(AppState.getUserId())) {
			addAction(actionList, R.string.reply_in_group);
			found = true;
		}

		if (found) {
			getSession().getDialogs().showButtonDialog(
					actionList, null, null, true);
		}
	}

	private void addAction(List<DialogButton> destList,
			int resource) {
		// The button label comes from the string resource of the same id, and non-positive ids are
		// ignored.
		if (resource > 0)
			addLabeledAction(destList, resource, getString(resource));
	}

	private void addLabeledAction(
			List<DialogButton> destList, int itemId, String label) {
		// A null list, a non-positive id or a null label drops the button without any error.
		if (destList != null && itemId > 0 && label != null) {
			destList.add(new DialogButton(label,
					new Runnable() {

						@Override
						public void run() {
							// Each button dispatches on the string resource id it was created
							// with, so toDataIndex switches on R.string values.
							toDataIndex(itemId);
						}

					}, R.layout.sz_dialog_inactive_button));
		}
	}

	private void toDataIndex(int itemId) {
		switch (itemId) {
		// The checks are repeated here because the message or group may have changed between
		// showing the dialog and the tap.
		case R.string.reply_in_group:
			final UserDesc sender = this.selectedMessage.getSender();
			if (selectedMessage.canReply() && sender != null && getGroup() != null) {
				getSession().messageGroup(getGroup(), getUserNames(), sender);
			}			
			break;
		case R.string.delete:
			getSession().showConfirmDialog(R.string.confirm_action, R.string.yes,
					R.string.no, new Runnable() {

						@Override
						public void run() {
							// Only after the user confirms: the sender's own message is deleted,
							// while someone else's is only hidden, and both calls pass null as the
							// second argument.
							if (MessageListFragment.this.selectedMessage
									.isFromUser(AppState.getUserId())) {
								GroupApi.deleteMessage(
										MessageListFragment.this.selectedMessage.getMessageId(), null);								
							} else {
								GroupApi.hideMessage(
										MessageListFragment.this.selectedMessage.getMessageId(), null);
							}
							
							final Bundle bundle = new Bundle();
							// The broadcast carries the message id under a key made from the
							// package prefix plus "messageId".
							bundle.putString(AppState.getPackagePrefix() + "messageId", MessageListFragment.this.selectedMessage.getMessageId());			
		
							sendBroadcastAction("com.welsazo.android.streamzoo.usermessage.deleted", bundle);

							// The local list is updated directly, without waiting on the server
							// calls above, and then refreshed.
							MessageListFragment.this.removeItem(
									MessageListFragment.this.selectedMessage);
							MessageListFragment.this.refreshData();
						}

					}, null, null);
			break;
		}
	}



	public void setGroup(GroupDesc group) {
		this.group = group;
	}

	public GroupDesc getGroup() {
		return group;
	}

}
