/*
 * Shows the user's notifications as rows, offers type-specific actions for a tapped row, and drops
 * message rows when a conversation or message is deleted elsewhere. JSON entries become FeedDesc
 * objects in parseItem, and acceptItem filters them so that later code can rely on the fields each
 * type needs. bindItem fills a recycled row through a cached ViewHolder. A tap runs onItemClick,
 * which stores the notification and its holder in two fields. advancePage then builds a button
 * dialog whose callbacks run toDataIndex against those same fields, so onItemClick must always run
 * first. Broadcasts listed in getReceiverActions reach onUploadBroadcast, which removes the
 * matching rows and refreshes the list once.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.Dialogs.DialogButton;
import com.welsazo.android.helpers.SpanTextHelper;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.common.views.ClickableSpanTextView;
import com.welsazo.android.streamzoo.model.CommentDesc;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.FeedDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the user's notifications as a list. Each row is bound from a FeedDesc, and tapping a
 * row opens a dialog whose actions depend on the notification type.
 */
public class NotificationListFragment extends VlsListFragment {

    /**
     * Hands the adapter the layout used for each notification row and the layout used when the
     * list is empty.
     */
    public NotificationListFragment(VLSBaseFragmentActivity _activity) {
        super(_activity);
        this.setAdapter(new ItemAdapter<Object>(_activity, R.layout.notificationsitem, R.layout.emptylist));
    }

    /**
     * Accepts only valid FeedDesc objects that carry every field their type needs. Rows that
     * pass can later dereference the item, user or comment without null checks.
     */
    @Override
    public boolean acceptItem(Object _object) {
        // Null input, non-FeedDesc objects and invalid FeedDesc objects all stay rejected.
        boolean result = false;

        if (_object != null && _object instanceof FeedDesc) {
            FeedDesc p = (FeedDesc) _object;
            if (p.isValid()) {
                // reject notifications that lack the item, user or comment their type needs
                if (((p.isItemRated() || p.isItemCommented() || p.isShoutout() || p.isUserCommented()||p.isItemPopular()||p.isShoutoutGiven()) && p.getItem() == null) ||
                        ((p.isItemRated() || p.isItemCommented() || p.isUserMessaged() || p.isShoutout() || p.isUserCommented() || p.isUserFollowed() || p.isFollowRequest() || p.isFriendJoined()||p.isShoutoutGiven()||p.isGroupMessage()) && p.getUser() == null) ||
                        ((p.isItemCommented() || p.isUserCommented() || p.isUserMessaged() || p.isGroupMessage()) && p.getComment() == null)) {
                } else {
                    // Example: a follow request appears only in the user group, so it gets here
                    // with a non-null user even if its item and comment are null.
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public Object parseItem(JSONObject _jsonObject) {
        // Every JSON entry is turned into a FeedDesc; whether it is shown is decided by
        // acceptItem.
        return FeedDesc.fromJson(_jsonObject);
    }

    /**
     * Shows how many messages there are beyond the first. A count of 3 gives "+2" on the
     * notification background. A count of 0 or 1 clears the text and uses the plain message button
     * background. Returns true only when the badge is shown.
     */
    private boolean setBadgeCount(Button b, int count) {
        boolean result = false;
        if (count > 1) {
            b.setBackgroundResource(R.drawable.notification_icon_state);
            b.setText("+" + (count - 1));
            result = true;
        } else {
            b.setText("");
            b.setBackgroundResource(R.drawable.msg_button_state);
        }
        return result;
    }

    /**
     * Binds one notification row. The plain view tag holds the notification id, and the ViewHolder
     * sits under the separate R.id.viewHolder key, so the two do not overwrite each other.
     * Non-FeedDesc objects leave the view as it is.
     */
    @Override
    public View bindItem(View v, Object object, int pos) {
        if (object != null && object instanceof FeedDesc) {
            final FeedDesc notification = (FeedDesc) object;

            // A recycled view already showing this notification id is skipped, so later changes to
            // the same notification are not redrawn here. openConversation resets the badge
            // through the holder for that reason.
            if(!notification.getId().equals(v.getTag())) {
                v.setTag(notification.getId());

                final ViewHolder holder = ViewHolder.from(v);

                // Both optional areas start hidden; only the type branches below make them visible
                // again.
                if (holder.feedIconView != null) {
                    holder.feedIconView.setVisibility(View.GONE);
                }
                if (holder.actionIconView != null) {
                    holder.actionIconView.setVisibility(View.GONE);
                }

                UserDesc user = notification.getUser();

                // Notifications about a person show a user avatar, and the current user stands in
                // when the notification has no user. Popular-item rows always show the current
                // user, whose content reached the wall.
                if (!notification.isGroupMessage() && !notification.isGroupInvite()) {
                    if (user == null) {
                        user = AppState.getCurrentUser();
                    }


                    if (holder.userIcon != null) {
                        if(notification.isItemPopular()) {
                            user = AppState.getCurrentUser();
                            loadImage(user.getUserPhotoUrl(), holder.userIcon);
                        } else if (user != null) {
                            loadImage(user.getUserPhotoUrl(), holder.userIcon);
                        }

                        // The user id is captured at bind time, so the profile click opens the
                        // user this row was bound to.
                        final String userId = user.getUserId();
                        holder.userIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(activity, UserProfile.class);
                                intent.putExtra(getAppPackage() + "userId", userId);
                                getSession().launch(intent);
                            }
                        });
                    }
                } else {
                    // Group messages and invites show the group's avatar instead, and tapping it
                    // opens the group.
                    final GroupDesc group = notification.getGroup();
                    if (holder.userIcon != null && group != null) {
                        loadAvatar(group.getProfilePhotoUrl(), holder.userIcon);

                        holder.userIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getSession().showGroup(group);
                            }
                        });
                    }
                }

                if (user != null) {
                    addUser(user);
                }

                // Removes any message or group-message rows whose message id matches this
                // comment's id. The list refreshes only if something was removed.
                CommentDesc comment = notification.getComment();
                if(comment != null) {
                    removeMessagesById(comment.getId());
                }

                // The body text stays hidden unless the type carries non-blank comment text or is
                // a friend-joined notice.
                holder.feedText.setVisibility(View.GONE);
                if (notification.isItemCommented() || notification.isShoutout() || notification.isUserCommented() || notification.isUserMessaged() || notification.isGroupMessage() || notification.isShoutoutGiven()) {
                    if (notification.getComment() != null) {
                        String commentText = notification.getComment().getCommentText();
                        if (StringUtil.isNotBlank(commentText)) {
                            holder.feedText.setVisibility(View.VISIBLE);
                            SpanTextHelper.applyLinkedText(holder.feedText, commentText, notification.getComment().getUserMentions(), null);
                        }
                    }
                } else if (notification.isFriendJoined()) {
                    // Someone joined streamzoo from your network
                    holder.feedText.setVisibility(View.VISIBLE);
                    // Uses the full name and the label of the network the friend joined from.
                    // acceptItem guarantees a user for this type.
                    holder.feedText.setText(getString(R.string.friend_from_network_joined_streamzoo, user.getFullname(), getString(GroupApi.getSiteLabelRes(notification.getNetwork()))));
                }

                // Only the first matching type sets the headline. applyText applies the username
                // to the formatted string so it can be shown as a span.
                if (notification.isItemRated()) {
                    if (holder.topText != null && user != null) {
                        String topText = getString(R.string.user_liked_item, user.getUsername());
                        SpanTextHelper.applyText(holder.topText, topText, user.getUsername());
                    }

                    ItemDesc item = notification.getItem();
                    if (holder.feedIconView != null && holder.feedIcon != null && item != null) {
                        holder.feedIconView.setVisibility(View.VISIBLE);
                        loadThumbnail(item.getMediumThumbUrl(), holder.feedIcon);
                    }

                } else if (notification.isItemCommented()) {
                    if (holder.topText != null && user != null) {
                        String topText = getString(R.string.user_commented_on_item, user.getUsername());
                        SpanTextHelper.applyText(holder.topText, topText, user.getUsername());
                    }

                    ItemDesc item = notification.getItem();
                    if (holder.feedIconView != null && holder.feedIcon != null && item != null) {
                        holder.feedIconView.setVisibility(View.VISIBLE);
                        loadThumbnail(item.getMediumThumbUrl(), holder.feedIcon);
                    }
                } else if (notification.isShoutout()) {
                    ItemDesc itemDesc = notification.getItem();
                    if (holder.topText != null) {
                        // different wording when the shouted-out item belongs to the current user
                        if (user != null && itemDesc != null) {
                            String text = AppState.getUserId().equals(itemDesc.getCreatorId()) ? getString(R.string.user_shoutedout_your_item, user.getUsername()):getString(R.string.user_shoutedout_item, user.getUsername());
                            SpanTextHelper.applyText(holder.topText, text, user.getUsername());
                        }
                    }

                    if (holder.feedIconView != null && holder.feedIcon != null && itemDesc != null) {
                        holder.feedIconView.setVisibility(View.VISIBLE);
                        loadThumbnail(itemDesc.getMediumThumbUrl(), holder.feedIcon);
                    }
                } else if (notification.isUserCommented()) {
                    if (holder.topText != null && user != null) {
                        String topText = getString(R.string.user_commented_to_user, user.getUsername());
                        SpanTextHelper.applyText(holder.topText, topText, user.getUsername());
                    }

                    // show the thumbnail view
                    ItemDesc item = notification.getItem();
                    if (holder.feedIconView != null && holder.feedIcon != null && item != null) {
                        holder.feedIconView.setVisibility(View.VISIBLE);
                        loadThumbnail(item.getMediumThumbUrl(), holder.feedIcon);
                    }
                } else if (notification.isUserFollowed()) {
                    if (holder.topText != null && user != null) {
                        String topText = getString(R.string.user_following_you, user.getUsername());
                        SpanTextHelper.applyText(holder.topText, topText, user.getUsername());
                    }
                } else if (notification.isFriendJoined()) {
                    if (holder.topText != null && user != null) {
                        String topText = getString(R.string.friend_joined_streamzoo, user.getUsername());
                        SpanTextHelper.applyText(holder.topText, topText, user.getUsername());
                    }
                } else if (notification.isFollowRequest()) {
                    if (holder.topText != null && user != null) {
                        String topText = getString(R.string.user_wants_to_follow_you, user.getUsername());
                        SpanTextHelper.applyText(holder.topText, topText, user.getUsername());
                    }
                } else if (notification.isGroupInvite()) {
                    final GroupDesc group = notification.getGroup();
                    if (holder.topText != null && user != null && group != null) {
                        String topText = getString(R.string.user_invited_you_to_join_group, user.getUsername(), group.getName());
                        SpanTextHelper.applyText(holder.topText, topText, user.getUsername());
                        SpanTextHelper.highlight(holder.topText, notification.getGroup().getName());
                    }
                } else if (notification.isGroupMessage() || notification.isUserMessaged()) {
                    // Direct messages and group messages both show the headline, the message badge
                    // and a tap target that opens the conversation.
                    if (holder.topText != null && user != null) {
                        String topText = null;
                        if (notification.isUserMessaged()) {
                            // user message..
                            topText = getString(R.string.user_commented_to_user_direct, user.getUsername());
                            SpanTextHelper.applyText(holder.topText, topText, user.getUsername());
                        } else if (notification.getGroup() != null) {
                            // group message..
                            topText = getString(R.string.user_messaged_group, user.getUsername(), notification.getGroup().getName());
                            SpanTextHelper.applyText(holder.topText, topText, user.getUsername());
                            SpanTextHelper.highlight(holder.topText, notification.getGroup().getName());
                        }
                    }

                    // The badge reflects getMessageCount through setBadgeCount, and tapping it
                    // opens the matching conversation.
                    if (holder.actionIcon != null && holder.actionIconView != null) {
                        holder.actionIconView.setVisibility(View.VISIBLE);
                        setBadgeCount(holder.actionIcon, notification.getMessageCount());
                        holder.actionIconView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openConversation(holder, notification);
                            }
                        });
                    }
                } else if(notification.isItemPopular()) {
                    ItemDesc itemDesc = notification.getItem();
                    if(holder.topText != null) {
                        // acceptItem guarantees an item for popular notifications. The photo or
                        // video word is picked from the item's type.
                        holder.topText.setText(getString(R.string.your_content_made_to_popularwall, itemDesc.lowerCaseByType(getString(R.string.photo), getString(R.string.video))));
                    }

                    if (holder.feedIconView != null && holder.feedIcon != null && itemDesc != null) {
                        holder.feedIconView.setVisibility(View.VISIBLE);
                        loadThumbnail(itemDesc.getMediumThumbUrl(), holder.feedIcon);
                    }
                } else if(notification.isShoutoutGiven()) {
                    ItemDesc itemDesc = notification.getItem();
                    if(holder.topText != null) {
                        // No user null check is needed here, because acceptItem rejects
                        // shoutout-given notifications without a user.
                        String text = getString(R.string.you_gave_user_a_shoutout, user.getUsername());
                        SpanTextHelper.applyText(holder.topText, text, user.getUsername());
                    }

                    if (holder.feedIconView != null && holder.feedIcon != null && itemDesc != null) {
                        holder.feedIconView.setVisibility(View.VISIBLE);
                        loadThumbnail(itemDesc.getMediumThumbUrl(), holder.feedIcon);
                    }
                }

                if (holder.timeStamp != null) {
                    // The time is shown relative to now, formatted from the notification's feed
                    // time.
                    holder.timeStamp.setText(DateUtil.formatRelativeTime(notification.getFeedTime()));
                }

                // The thumbnail opens the gallery only while it is on screen. The shared static
                // pendingItems list is cleared and given just this item, and hasMore is false, so
                // the gallery shows a single item.
                if (holder.feedIcon != null) {
                    holder.feedIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (holder.feedIcon.isShown()) {
                                Intent intent = new Intent(activity, StreamDetailGallery.class);
                                StreamDetailGallery.pendingItems.clear();
                                ItemDesc item = notification.getItem();
                                StreamDetailGallery.pendingItems.add(item);
                                intent.putExtra(getAppPackage() + "hasMore", false);
                                getSession().launch(intent);
                            }
                        }
                    });
                }

            }
        }
        return v;
    }

    /**
     * A direct message opens the conversation with that user by id and name; any other type opens
     * the group conversations for the notification's group. The message count and badge are then
     * zeroed in place, because bindItem does not rebind a view that still shows the same id.
     */
    private void openConversation(ViewHolder holder, FeedDesc notification) {
        if (notification != null) {
            // open the user or group conversation
            Intent convoIntent = new Intent(activity, Messages.class);

            if (notification.isUserMessaged()) {
                convoIntent.putExtra(getAppPackage() + "purpose", "purposeUserConversations");
                convoIntent.putExtra(getAppPackage() + "toUserId", notification.getUser().getUserId());
                convoIntent.putExtra(getAppPackage() + "toUserName", notification.getUser().getUsername());
            } else {
                convoIntent.putExtra(getAppPackage() + "purpose", "purposeGroupConversations");
                convoIntent.putExtra(getAppPackage() + "toGroup", notification.getGroup());
            }
            getSession().launch(convoIntent);

            // set the count to 0.
            notification.setMessageCount(0);
            if (holder != null) {
                setBadgeCount(holder.actionIcon, 0);
            }
        }
    }

    /**
     * The notification last tapped. It is set only in onItemClick and read by advancePage and by
     * the dialog callbacks in toDataIndex.
     */
    private FeedDesc notification;
    /**
     * Holder of the tapped row, read from the view's R.id.viewHolder tag. openConversation uses it
     * to clear the badge and skips it when null.
     */
    private ViewHolder viewHolder;

    @Override
    public void onItemClick(View view, int pos, Object item) {
        if (item != null && item instanceof FeedDesc) {
            notification = (FeedDesc) item;
            // The holder was stored under this key by ViewHolder.from during bindItem.
            viewHolder = (ViewHolder) view.getTag(R.id.viewHolder);
            advancePage();
        }
    }

    /**
     * Builds the action dialog for the stored notification. Because && binds tighter than ||, the
     * first branch is entered for a follow, follow-request, direct-message or friend-joined notice
     * with a user, or for any group message. Example: a follow request gives Accept, Ignore and
     * Message user; a direct message gives Message user and See conversations. The dialog is shown
     * even when no button was added.
     */
    public void advancePage() {
        ArrayList<DialogButton> actionButtons = new ArrayList<DialogButton>();

        UserDesc user = notification.getUser();
        if (user != null && (notification.isUserFollowed() || notification.isFollowRequest() || notification.isUserMessaged() || notification.isFriendJoined()) || notification.isGroupMessage()) {
            if (notification.isFollowRequest()) {
                addActionByResId(actionButtons, R.string.accept);
                addActionByResId(actionButtons, R.string.ignore);
            }

            if (notification.isGroupMessage()) {
                addActionItem(actionButtons, R.string.reply_in_group, getString(R.string.reply_in_group));
                addActionItem(actionButtons, R.string.message_group, getString(R.string.message_group));
                addActionByResId(actionButtons, R.string.see_group_conversations);
            } else {
                // Reached only for non-group types in this branch, and those need user != null to
                // enter it, so user is set here.
                addActionItem(actionButtons, R.string.message_user, getString(R.string.message_user, user.getUsername()));
            }

            if (notification.isUserMessaged()) {
                addActionByResId(actionButtons, R.string.see_conversations);
            }
        } else if (user != null && notification.isGroupInvite() && notification.getInviteId() != null) {
            addActionByResId(actionButtons, R.string.accept);
            addActionByResId(actionButtons, R.string.ignore);
        } else if (user != null && (notification.isItemCommented() || notification.isItemRated() || notification.isUserCommented() || notification.isShoutout())) {
            // Rated and shouted-out items offer a new comment, while commented ones offer a reply.
            // Both are followed by a message button.
            if (notification.isItemRated() || notification.isShoutout()) {
                addActionItem(actionButtons, R.string.post_comment, getString(R.string.post_comment, notification.getUser().getUsername()));
            } else if (notification.isUserCommented() || notification.isItemCommented()) {
                addActionItem(actionButtons, R.string.reply_in_comments, getString(R.string.reply_in_comments));
            }

            addActionItem(actionButtons, R.string.message_user, getString(R.string.message_user, notification.getUser().getUsername()));
        } else if (notification.isItemPopular()) {
            // go to popularwall
            addActionByResId(actionButtons, R.string.feeds_go_to_popularwall);
        } else if(notification.isShoutoutGiven()){
            addActionItem(actionButtons, R.string.message_user, getString(R.string.message_user, notification.getUser().getUsername()));
        }

        getSession().getDialogs().showButtonDialog(actionButtons, null, null, true);
    }

    /**
     * Uses the resource's own text as the button label, and the resource id as the action id.
     */
    private void addActionByResId(List<DialogButton> actions, int resId) {
        if (resId > 0) {
            addActionItem(actions, resId, getString(resId));
        }
    }


    /**
     * The string resource id doubles as the action id that the button's Runnable passes to
     * toDataIndex. A null list, a null label or a non-positive id adds nothing. Every button uses
     * the inactive dialog button layout.
     */
    private void addActionItem(List<DialogButton> actions, final int actionId, String text) {
        if (actions != null && actionId > 0 && text != null) {
            actions.add(new DialogButton(text, new Runnable() {
                @Override
                public void run() {
                    toDataIndex(actionId);
                }
            }, Integer.valueOf(R.layout.sz_dialog_inactive_button)));
        }
    }

    /**
     * Performs the action chosen in the dialog. It reads the notification field when the button is
     * pressed, so it acts on the notification last stored by onItemClick.
     */
    private void toDataIndex(int dataIndex) {
        switch (dataIndex) {
            case R.string.feeds_go_to_popularwall:
                Intent popularWallIntent = new Intent(activity, PopularWallTiles.class);
                popularWallIntent.putExtra(getAppPackage() + "purpose", "purposeNotification");
                getSession().launch(popularWallIntent);
                break;
            case R.string.feeds_go_to_user_profile:
                Intent userProfileIntent = new Intent();
                userProfileIntent.setClass(activity, UserProfile.class);
                userProfileIntent.putExtra(getAppPackage() + "userId", notification.getUser().getUserId());
                getSession().launch(userProfileIntent);
                break;
            case R.string.feeds_go_to_item:
                Intent itemDetailIntent = new Intent(activity, StreamDetailGallery.class);
                StreamDetailGallery.pendingItems.clear();
                StreamDetailGallery.pendingItems.add(notification.getItem());
                itemDetailIntent.putExtra(getAppPackage() + "hasMore", false);
                getSession().launch(itemDetailIntent);
                break;
            case R.string.reply_in_comments:
            case R.string.post_comment:
                getSession().postComment(notification.getUser(), notification.getItem(), "purposePostCommentToUserInItem", getUserNames());
                break;
            case R.string.message_user:
                getSession().messageUser(notification.getUser());
                break;
            case R.string.see_conversations:
                openConversation(viewHolder, notification);
                break;
            case R.string.message_group:
                getSession().messageGroup(notification.getGroup(), getUserNames(), null);
                break;
            case R.string.see_group_conversations:
                openConversation(viewHolder, notification);
                break;
            case R.string.reply_in_group:
                getSession().messageGroup(notification.getGroup(), getUserNames(), notification.getUser());
                break;
            // Accept either joins the group through the invite id or approves the follow request.
            // Either way the row is removed, the list refreshed and a confirmation shown. The
            // group name is still read from the removed notification, which the field keeps
            // holding.
            case R.string.accept:
                if (notification.isGroupInvite()) {
                    getSession().acceptGroupInvite(notification.getInviteId(), (ActionTarget) null);
                    removeItem(notification);
                    refreshData();
                    String text = getString(R.string.group_invitation_accepted, notification.getGroup().getName());
                    Dialogs.showMessage(activity, text);
                } else {
                    GroupApi.respondToFollowRequest(notification.getUser().getUserId(), true, null, null);
                    removeItem(notification);
                    refreshData();
                    String text = getString(R.string.user_following_you, notification.getUser().getUsername());
                    Dialogs.showMessage(activity, text);
                }
                break;
            // Ignore declines the invite or the follow request, then removes the row and
            // refreshes. No message is shown.
            case R.string.ignore:
                if (notification.isGroupInvite()) {
                    GroupApi.declineGroupInvite(notification.getInviteId());
                    removeItem(notification);
                    refreshData();
                } else {
                    GroupApi.respondToFollowRequest(notification.getUser().getUserId(), false, null, null);
                    removeItem(notification);
                    refreshData();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Removes every direct-message row from the given user. The loop runs backwards so removals do
     * not shift the indexes still to be visited. Blank ids are ignored, and the list refreshes
     * once and only if a row was removed.
     */
    private void findViewByTag(String userId) {
        if (!StringUtil.isBlank(userId)) {
            boolean committedChange = false;

            for (int i = getItemCount() - 1; i >= 0; i--) {
                Object object = getItemAt(i);

                if (object != null && object instanceof FeedDesc) {
                    FeedDesc notification = (FeedDesc) object;
                    if (notification.isUserMessaged() && notification.getUser().getUserId().equals(userId)) {
                        removeItem(notification);
                        committedChange = true;
                    }
                }
            }

            if (committedChange) {
                refreshData();
            }
        }
    }

    /**
     * Same backward pass as findViewByTag, but it matches direct or group messages by message id.
     */
    private void removeMessagesById(String messageId) {
        if (!StringUtil.isBlank(messageId)) {
            boolean committedChange = false;

            for (int i = getItemCount() - 1; i >= 0; i--) {
                Object object = getItemAt(i);

                if (object != null && object instanceof FeedDesc) {
                    FeedDesc notification = (FeedDesc) object;
                    if ((notification.isUserMessaged() || notification.isGroupMessage())) {
                        if (notification.getMessageId().equals(messageId)) {
                            removeItem(notification);
                            committedChange = true;
                        }
                    }
                }
            }

            if (committedChange) {
                refreshData();
            }
        }
    }

    @Override
    public String[] getReceiverActions() {
        // The two broadcast actions this list listens for: a deleted conversation and a deleted
        // user message.
        return new String[]{"com.welsazo.android.streamzoo.conversations.deleted", "com.welsazo.android.streamzoo.usermessage.deleted"};
    }

    /**
     * A deleted conversation carries the other user's id, and a deleted message carries its
     * message id. Both extras keys start with the app's package prefix. Intents without extras are
     * ignored.
     */
    @Override
    public void onUploadBroadcast(Context context, Intent intent) {
        if(intent != null){
            if(intent.getAction().equals("com.welsazo.android.streamzoo.conversations.deleted")) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    findViewByTag(bundle.getString(AppState.getPackagePrefix() + "userId"));
                }
            } else if(intent.getAction().equals("com.welsazo.android.streamzoo.usermessage.deleted")) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    removeMessagesById(bundle.getString(AppState.getPackagePrefix() + "messageId"));
                }
            }
        }
    }

    /**
     * Caches one row's child views so findViewById runs once per view. Any of them may be null if
     * the row layout lacks that id, which is why bindItem checks most of them.
     */
    static class ViewHolder {
        ClickableSpanTextView topText;
        TextView timeStamp;
        ImageView userIcon;
        View feedIconView;
        ImageView feedIcon;
        Button actionIcon;
        ClickableSpanTextView feedText;
        View actionIconView;

        public ViewHolder(View v) {
            topText = (ClickableSpanTextView) v.findViewById(R.id.topText);
            timeStamp = (TextView) v.findViewById(R.id.timeStamp);
            userIcon = (ImageView) v.findViewById(R.id.userIcon);
            feedIconView = v.findViewById(R.id.feedIconView);
            feedIcon = (ImageView) v.findViewById(R.id.feedIcon);
            actionIcon = (Button) v.findViewById(R.id.actionIcon);
            actionIconView = v.findViewById(R.id.actionIconView);
            feedText = (ClickableSpanTextView) v.findViewById(R.id.feedText);
        }


        /**
         * Returns the holder stored on the view, creating and storing it on first use under the
         * R.id.viewHolder key.
         */
        public static ViewHolder from(View v) {
            ViewHolder h = (ViewHolder) v.getTag(R.id.viewHolder);
            if (h == null) {
                h = new ViewHolder(v);
                v.setTag(R.id.viewHolder, h);
            }
            return h;
        }
    }

}
