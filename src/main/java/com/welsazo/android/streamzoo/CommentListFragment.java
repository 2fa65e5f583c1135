/*
 * Lists the comments of one item and offers actions on each comment. parseItem turns JSON into
 * CommentDesc rows, and bindItem draws them while collecting user names for later replies. Tapping
 * a row stores it as selectedComment and opens an options dialog, whose buttons go through
 * toDataIndex to reply, message or delete. Deleting runs a shared request whose callback removes
 * the comment and refreshes the list. setItem must be called before reply or delete, since both
 * read item.
 */
package com.welsazo.android.streamzoo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.helpers.SpanTextHelper;
import com.welsazo.android.api.Dialogs.DialogButton;
import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.views.ClickableSpanTextView;
import com.welsazo.android.streamzoo.model.CommentDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommentListFragment extends VlsListFragment {

    private ItemDesc item;

    /**
     * Set by onItemClick and read by showOptions, toDataIndex and the delete callback. showOptions
     * throws NullPointerException when it is null.
     */
    private CommentDesc selectedComment = null;

    /**
     * Built once with the fragment and reused for every delete. A non-null response removes the
     * selected comment and refreshes, but only while position lies within the item count. Progress
     * is hidden whatever the response.
     */
    private ActionTarget callback = new ApiRequest(new ApiCallback() {
        @Override
        public void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
            if ((response != null) && (selectedComment != null) && (position >= 0) && (position < getItemCount())) {
                CommentListFragment.this.removeItem(selectedComment);
                refreshData();
            }
            getSession().hideProgress();
        }
    });

    private int position;

    /**
     * This constructor sets no adapter. Only the activity constructor installs the comment row
     * layout and the empty-list layout.
     */
    public CommentListFragment() {
        super();
    }

    public CommentListFragment(VLSBaseFragmentActivity activity) {
        super(activity);
        setAdapter(new ItemAdapter<Object>(activity, R.layout.commentslistitem, R.layout.emptylist));
    }

    public void setItem(ItemDesc desc) {
        item = desc;
    }

    @Override
    public Object parseItem(JSONObject jo) {
        return CommentDesc.fromJson(jo);
    }

    @Override
    public View bindItem(View itemView, Object item, int position) {

        if ((item != null) && (item instanceof CommentDesc)) {
            final CommentDesc comment = (CommentDesc)item;
            // The row's tag holds the id of the comment it shows, so a recycled view already bound
            // to the same comment is left untouched. Names are collected only when a row is
            // actually rebound.
            if (!comment.getCommentId().equals(itemView.getTag())) {
                itemView.setTag(comment.getCommentId());
                TextView topText = (TextView)itemView.findViewById(R.id.toptext);
                ClickableSpanTextView lowerText = (ClickableSpanTextView)itemView.findViewById(R.id.bottomtext);
                ImageView userIcon = (ImageView)itemView.findViewById(R.id.icon);
                TextView lowestText = (TextView)itemView.findViewById(R.id.timestamp);
                if (userIcon != null) {
                    loadAvatar(comment.getUser().getAvatarUrl(),userIcon);
                    userIcon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            getSession().openUserProfile(comment.getUser());
                        }
                    });
                }
                if (lowerText != null) {
                    SpanTextHelper.applyLinkedText(lowerText,comment.getCommentText(),comment.getUserMentions(),comment.getTags());
                }
                if (topText != null) {
                    topText.setText(comment.getUser().getUsername());
                }
                if (lowestText != null) {
                    lowestText.setText(DateUtil.formatRelativeTime(comment.getCommentTime()));
                }
                // The author and the mentioned users are gathered for getUserNames, which the
                // reply action passes to showPostComment.
                addUserName(comment.getUser().getUsername());
                addUsers(comment.getUserMentions());

            }
        }

        return itemView;
    }

    @Override
    public void onItemClick(View view, int position, Object item) {
        if ((item != null) && (item instanceof CommentDesc)) {
            selectedComment = (CommentDesc)item;
            showOptions();
        }
    }

    public void showOptions() {

        List<DialogButton> buttons = new ArrayList<DialogButton>(3);

        buttons.add(new DialogButton(getString(R.string.reply_in_comments),new Runnable() {
            public void run() {
                toDataIndex(R.string.reply_in_comments);
            }
        }, R.layout.sz_dialog_inactive_button));

        // Reply is always offered, Message only for a messageable author and Delete only for a
        // deletable comment, so the dialog has one to three buttons.
        if (selectedComment.getUser().isMessageable()) {
            buttons.add(new DialogButton(getString(R.string.message_user, selectedComment.getUser().getUsername()),new Runnable() {
                public void run() {
                    toDataIndex(R.string.message_user);
                }
            }, R.layout.sz_dialog_inactive_button));
        }

        if (selectedComment.isDeletable()) {
            buttons.add(new DialogButton(getString(R.string.delete),new Runnable() {
                public void run() {
                    toDataIndex(R.string.delete);
                }
            }, R.layout.sz_dialog_inactive_button));
        }

        getSession().getDialogs().showButtonDialog(buttons, null, null, true);
    }

    /**
     * The chosen button's string resource id selects the action, and an id without a case does
     * nothing.
     */
    private void toDataIndex(int dataIndex) {
        switch(dataIndex) {
            case R.string.reply_in_comments:
                getSession().showPostComment(selectedComment.getUser(),item, "purposePostCommentToUserInItem", getUserNames());
                getStreamActivity().refreshContent();
                getStreamActivity().setAnimateFragments(false);
                break;
            case R.string.delete:
                // Progress shown here is hidden in the shared callback's onResponse.
                getSession().showProgress(0);
                GroupApi.deleteComment(selectedComment.getCommentId(), item.getItemId(), callback);
                break;
            case R.string.message_user:
                getSession().messageUser(selectedComment.getUser());
                break;
            case R.string.feeds_go_to_user_profile:
                getSession().openUserProfile(selectedComment.getUser());
                break;
        }
    }

}
