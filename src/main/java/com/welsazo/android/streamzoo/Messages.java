/*
 * Shows a message thread as sent and received entries and opens SendMessage to reply. onCreate
 * checks the login and recipient, then sets up the adapter and the reply button. onResume calls
 * setAutoLoad, which fetches the current page as group messages or as user messages, anchored on a
 * message already in the list. parseItem turns JSON into MessageDesc, acceptItem keeps only user
 * messages, and decorateItemView places each one on the sent or received side by comparing its
 * sender with myUserId. A successful reply returns with request code 10 and restarts paging.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.common.adapter.ItemAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.MessageDesc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Conversation with one user, given by the toUserId and toUserName extras, or with a group's
 * members, given by the toGroup extra.
 */
public class Messages extends VLSBaseListActivity {

    private List<Integer> itemIds = new ArrayList<Integer>();
    private List<String> itemKeys = new ArrayList<String>();

    /**
     * Recipient of a one-to-one thread, read only where group is null.
     */
    String toUserId;
    String toUserName;
    /**
     * When set, the thread belongs to the group, and its fetch, header title and reply target all
     * come from it.
     */
    GroupDesc group;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.messages);
        super.onCreate(savedInstanceState);
        // The screen needs a logged-in user and both recipient extras or a group. Otherwise it closes, and
        // the return stops the rest of setup.
        if (!AppState.isLoggedIn()) {
            finish();
            return;
        }

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extra keys are the package name with the field name appended directly, with no
            // separator.
            toUserId = extras.getString(getPackageName() + "toUserId");
            toUserName = extras.getString(getPackageName() + "toUserName");
            group = extras.getParcelable(getPackageName() + "toGroup");
        }
        if (group == null && (StringUtil.isBlank(toUserId) || StringUtil.isBlank(toUserName))) {
            finish();
            return;
        }

        releaseHelper();
        // The header shows the group name, or the user name with an @ prefix.
        getHelper().setHeaderTitle(group != null ? group.getName() : "@" + toUserName);

        adapter = new ItemAdapter(this, R.layout.messagelistitem, R.layout.emptylist);
        setListAdapter(adapter);
        getListView().setCacheColorHint(Color.TRANSPARENT);

        enablePrepend();

        final Button addComment = (Button) findViewById(R.id.addCommentBtn);
        if (addComment != null) {
            addComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    final Intent i = new Intent(Messages.this, SendMessage.class);
                    if (group != null) {
                        i.putExtra(getPackageName() + "purpose", "purposeMessageGroup");
                        i.putExtra(getPackageName() + "group", group);
                    } else {
                        i.putExtra(getPackageName() + "purpose", "purPoseSendMessage");
                        i.putExtra(getPackageName() + "userId", toUserId);
                        i.putExtra(getPackageName() + "username", toUserName);
                    }
                    // Request code 10 is the one onActivityResult checks to reload the thread; the
                    // purpose extra and the recipient extras differ between the group and user
                    // cases.
                    startActivityForResult(i, 10);
                }
            });
        }

        ImageView currentUserAvatar = (ImageView) findViewById(R.id.addUserIcon);
        if (currentUserAvatar != null && AppState.isLoggedIn()) {
            ImageLoader imageLoader = ImageLoader.getInstance(this);
            imageLoader.load(AppState.getCurrentUser().getAvatarUrl(), this, currentUserAvatar, R.drawable.default_thumb_avatar);
        }

    }

    /**
     * Receives the results of both fetch paths; the group path wraps it in an ApiRequest first.
     */
    private ApiCallback messagesCallback = new UiThreadCallback(new MessagesCallback(this));

    private String myUserId;

    @Override
    public void onResume() {
        super.onResume();
        setAutoLoad(autoLoad);
        // decorateItemView compares each sender against this id to choose the sent or received
        // side.
        myUserId = AppState.getUserId();
    }

    @Override
    public void onPause() {
        super.onPause();
        itemKeys.clear();
        itemIds.clear();
    }

    @Override
    public final boolean acceptItem(Object item) {
        // True only for a MessageDesc whose isUserMessage holds; null and other types are
        // rejected.
        return item != null && item instanceof MessageDesc && ((MessageDesc) item).isUserMessage();
    }

    @Override
    public final void setAutoLoad(boolean purgeCache) {
        if (isDataReady()) {
            stopHelper();
            String itemId = null;
            // The anchor id comes from the list's first entry, or from the second when the first
            // is not a MessageDesc. For example, a non-message entry followed by message A sends
            // A's id, while a list holding one non-message sends null.
            if (adapter != null && adapter.getCount() > 0) {
                Object item = adapter.getItem(0);
                if (item == null || !(item instanceof MessageDesc)) {
                    if (adapter.getCount() > 1) {
                        // first entry is not a message, take the id from the next one
                        item = adapter.getItem(1);
                    }
                }
                if (item instanceof MessageDesc) {
                    itemId = ((MessageDesc) item).getMessageId();
                }
            }
            // Group threads go through GroupApi with the group key; one-to-one threads go through
            // ServerApi with toUserId.
            if (group != null) {
                GroupApi.getGroupMessages(group.getGroupKey(), getCurrentPage(), itemId, new ApiRequest(messagesCallback), purgeCache);
            } else {
                ServerApi.fetchUserMessages(toUserId, getCurrentPage(), itemId, messagesCallback, purgeCache);
            }
        }
        super.setAutoLoad(purgeCache);
    }

    @Override
    protected final Object parseItem(JSONObject j) {
        // A null object yields null rather than an empty message.
        return j == null ? null : new MessageDesc(j);
    }

    @Override
    public final View decorateItemView(View v, Object item, int position) {

        //show the message text and time on the sent or received side
        if (item != null && item instanceof MessageDesc) {
            MessageDesc desc = (MessageDesc) item;
            // The tag holds the last bound message id; a match returns the view untouched.
            if (desc.getId().equals(v.getTag())) {
                return v;
            }
            // Tagged before the type check, so a message without a user type or comment is marked
            // as bound and returned as it was.
            v.setTag(desc.getId());
            if (!desc.hasUserMessageType() || desc.getComment() == null) {
                return v;
            }
            // All four fields are cleared and hidden first, since a recycled view may still show
            // the other side's text; only one side is shown again below.
            TextView sentText = (TextView) v.findViewById(R.id.sentText);
            if (sentText != null) {
                sentText.setText("");
                sentText.setVisibility(View.GONE);
            }
            TextView receivedText = (TextView) v.findViewById(R.id.receivedText);
            if (receivedText != null) {
                receivedText.setText("");
                receivedText.setVisibility(View.GONE);
            }
            TextView sentTimeStamp = (TextView) v.findViewById(R.id.sentTimeStamp);
            if (sentTimeStamp != null) {
                sentTimeStamp.setText("");
                sentTimeStamp.setVisibility(View.GONE);
            }
            TextView receivedTimeStamp = (TextView) v.findViewById(R.id.receivedTimeStamp);
            if (receivedTimeStamp != null) {
                receivedTimeStamp.setText("");
                receivedTimeStamp.setVisibility(View.GONE);
            }
            // Messages from myUserId go on the sent side and all others on the received side; both
            // sides show the comment text and a relative time from DateUtil.
            if (desc.isFromUser(myUserId)) {
                if (sentText != null) {
                    sentText.setVisibility(View.VISIBLE);
                    sentText.setText(desc.getComment().getCommentText());
                }
                if (sentTimeStamp != null) {
                    sentTimeStamp.setVisibility(View.VISIBLE);
                    sentTimeStamp.setText(DateUtil.formatRelativeTime(desc.getMessageTime()));
                }
            } else {
                if (receivedText != null) {
                    receivedText.setVisibility(View.VISIBLE);
                    receivedText.setText(desc.getComment().getCommentText());
                }
                if (receivedTimeStamp != null) {
                    receivedTimeStamp.setVisibility(View.VISIBLE);
                    receivedTimeStamp.setText(DateUtil.formatRelativeTime(desc.getMessageTime()));
                }
            }
        }
        // Reached for items that are not MessageDesc and for newly bound user messages, but not
        // when an early return above fires.
        v.setClickable(false);

        return v;
    }

    // fills the view shown for an empty list
    @Override
    public final View bindEmptyView(View convertView) {
        // A null convertView is returned as null, with nothing filled in.
        if (convertView != null) {
            ImageView image = (ImageView) convertView.findViewById(R.id.emptyListImage);
            if (image != null) {
                image.setImageResource(R.drawable.empty_icon_msgs);
            }
            TextView topText = (TextView) convertView.findViewById(R.id.topText);
            if (topText != null) {
                topText.setText(R.string.messages_empty_title);
            }
            TextView bottomText = (TextView) convertView.findViewById(R.id.bottomText);
            if (bottomText != null) {
                bottomText.setText(R.string.messages_empty_desc);
            }
        }
        return convertView;
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from SendMessage with code 10 reloads: autoLoad is cleared and
        // paging restarts before refreshHelper. Every other result goes to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            Logger.debug("got result");
            autoLoad = false;
            resetPaging();
            refreshHelper();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
