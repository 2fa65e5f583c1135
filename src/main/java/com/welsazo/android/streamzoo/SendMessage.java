/*
 * Activity where the user writes one text and sends it as a direct message, a reply, an item
 * comment, a comment addressed to a user in an item, or a group message. The purpose string in the
 * launch extras chooses the flow. onCreate reads the extras and closes the screen when a needed
 * recipient or item is missing. It then sets the title, the submit label and any "@name " prefix
 * for that purpose. The submit button trims and length-checks the text into comment before
 * submitMessage picks the API call by purpose, and either a reply or an error closes the screen.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONObject;

/**
 * Provides the view and controller for the comment and user message editing.  This activity handles
 * the following flows:
 * <ul>
 * <li>posting a message to another user</li>
 * <li>replying to another user's message</li>
 * <li>posting a comment on an item</li>
 * <li>posting a comment addressed to a user in an item</li>
 * </ul>
 */
public class SendMessage extends VLSBaseActivity {
    private Activity activity = this;
    private InputMethodManager inputMethodManager;
    /**
     * Editor for the text. Its insertText serves the @ and # buttons, and its trimmed contents are
     * copied into comment on submit.
     */
    private AtHashMultiAutoCompleteTextView messageField;
    private String username;
    private String userId;
    /**
     * Trimmed text captured by the submit click handler. submitMessage sends this value, so it
     * must be set before that method runs.
     */
    String comment;
    /**
     * Purpose string from the extras. The is...Purpose methods compare it with fixed values, and a
     * null or unmatched value fits none of them.
     */
    private String purpose;
    private UserDesc user;
    private ItemDesc currItem;
    private GroupDesc group;
    /**
     * Starts empty, but when extras exist without a replyToMsgId key, Bundle.getString replaces it
     * with null. It is passed unchanged to ServerApi.messageUser.
     */
    private String replyToMsgId = "";

    @Override
    public void onCreate(Bundle bundle) {
        setContentView(R.layout.sendmessage);
        super.onCreate(bundle);
        Bundle extras = ensureExtras(bundle);
        if (extras != null) {
            // Every key here is prefixed with the package name, so callers must build the same
            // prefixed keys.
            purpose = extras.getString(getPackageName() + "purpose");
            userId = extras.getString(getPackageName() + "userId");
            username = extras.getString(getPackageName() + "username");
            user = extras.getParcelable(getPackageName() + "user");
            currItem = extras.getParcelable(getPackageName() + "currItem");
            group = extras.getParcelable(getPackageName() + "group");
            replyToMsgId = extras.getString(getPackageName() + "replyToMsgId");
        }
        // Sending or replying needs at least one way to name the recipient: a parcelled user, a
        // non-blank userId or a non-blank username. With none of them the screen closes before any
        // view is set up.
        if (isSendMessagePurpose() || isReplyMessagePurpose()) {
            if (user == null && StringUtil.isBlank(userId) && StringUtil.isBlank(username)) {
                finish();
                return;
            }
        }
        // A parcelled user takes precedence: its username and id overwrite any separately passed
        // values.
        if (user != null) {
            username = user.getUsername();
            userId = user.getUserId();
        }
        // Addressing a user inside an item needs the item, since its id is what addComment posts
        // to.
        if (isPostCommentToUserPurpose() && currItem == null) {
            finish();
            return;
        }

        messageField = (AtHashMultiAutoCompleteTextView) findViewById(R.id.messageField);
        if (messageField == null) {
            finish();
            return;
        }

        // Multi-line text with sentence capitalisation and autocorrect. setRawInputType changes
        // the keyboard type without changing how the field displays its text.
        messageField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(messageField, 0);
        // Both comment purposes get the add_comment title; messages, replies and group messages
        // keep send_message.
        int pageTitleResource = R.string.send_message;
        if (isPostCommentToUserPurpose() || isPostCommentPurpose()) {
            pageTitleResource = R.string.add_comment;
        }
        // Submit label by purpose: send by default (group messages included), reply for replies,
        // post for either comment purpose.
        int submitButtonString = R.string.send;
        if (isReplyMessagePurpose()) {
            submitButtonString = R.string.reply;
        }
        if (isPostCommentToUserPurpose() || isPostCommentPurpose()) {
            submitButtonString = R.string.post;
        }
        // Prefills the addressee so the user types after it. For username zoo the field starts as
        // "@zoo " with a trailing space; a null username leaves it empty.
        if ((isPostCommentToUserPurpose() || isMessageGroupPurpose()) && username != null) {
            messageField.setText("@" + username + " ");
        }

        TextView pageTitle = (TextView) findViewById(R.id.pageHeader);
        if (pageTitle != null) {
            pageTitle.setText(pageTitleResource);
        }

        getHelper().hideCameraButton();
        getHelper().hideHomeIcon();

        View menuButton = getHelper().showNextButton(submitButtonString);
        if (menuButton != null) {
            final SendMessage self = this;
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Text that is empty or longer than AppConfig.getMaxCommentSize() after
                    // trimming is refused.
                    comment = messageField.getText().toString().trim();
                    // Valid lengths are 1 to getMaxCommentSize inclusive, counted after trimming.
                    // If that size is 500, a 500-character text is sent, while a 501-character or
                    // all-space text only shows the toast and keeps the screen open.
                    if (comment.length() == 0 || comment.length() > AppConfig.getMaxCommentSize()) {
                        self.getString(R.string.need_valid_comment, AppConfig.getMaxCommentSize());
                        Toast.makeText(getBaseContext(), getString(R.string.need_valid_comment, AppConfig.getMaxCommentSize()), Toast.LENGTH_LONG).show();
                    } else {
                        // Enters the sending mode and hides the keyboard before the request
                        // starts. The callback in submitMessage ends this with
                        // NavigationHelper.dismissProgress on both success and error.
                        applyLayoutMode(R.string.sending);
                        inputMethodManager.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
                        submitMessage();
                    }
                }
            });
        }

        View cancelButton = getHelper().showCancelButton(R.string.cancel);
        if (cancelButton != null) {
            final SendMessage self = this;
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputMethodManager.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
                    // Only a plain item comment reports RESULT_CANCELED explicitly; the other
                    // purposes finish without setting a result here.
                    if (self.isPostCommentPurpose()) {
                        self.setResult(Activity.RESULT_CANCELED);
                    }
                    finish();
                }
            });
        }

        // The @ and # buttons add their symbol through the field's own insertText, which may
        // trigger its suggestions.
        Button atSymbol = (Button) findViewById(R.id.atSymbol);
        if (atSymbol != null) {
            atSymbol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageField.insertText("@");
                }
            });
        }

        Button hashSymbol = (Button) findViewById(R.id.hashSymbol);
        if (hashSymbol != null) {
            hashSymbol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageField.insertText("#");
                }
            });
        }
    }

    private boolean isSendMessagePurpose() {
        return "purPoseSendMessage".equals(purpose);
    }

    private boolean isReplyMessagePurpose() {
        return "purposeReplyMessage".equals(purpose);
    }

    private boolean isPostCommentToUserPurpose() {
        return "purposePostCommentToUserInItem".equals(purpose);
    }

    private boolean isPostCommentPurpose() {
        return "purposePostCommentInItem".equals(purpose);
    }

    /** A message to a group's members (ActivityDelegate.messageGroup), perhaps answering one of them. */
    private boolean isMessageGroupPurpose() {
        return "purposeMessageGroup".equals(purpose);
    }

    /**
     * Submits the current message to whatever API it is supposed to go to.
     */
    public final void submitMessage() {
        // Success needs a non-null JSON object. The toast text depends on whether the purpose is a
        // message or a comment, then RESULT_OK is set and the screen closes.
        UiThreadCallback apiCallback = new UiThreadCallback(new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, boolean fromCache, boolean cacheIsStale) {
                try {
                    if (json != null) {
                        NavigationHelper.dismissProgress();
                        if (isSendMessagePurpose() || isReplyMessagePurpose() || isMessageGroupPurpose()) {
                            Toast.makeText(SendMessage.this, R.string.message_send_successfully, Toast.LENGTH_LONG).show();
                        } else if (isPostCommentToUserPurpose() || isPostCommentPurpose()) {
                            Toast.makeText(SendMessage.this, R.string.comment_posted_successfully, Toast.LENGTH_LONG).show();
                        }
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    // An exception while handling a reply goes down the same onError path, with
                    // status 0 and the exception's message.
                    onError(e, 0, e.getMessage());
                }
            }

            @Override
            public void onError(Throwable throwable, int statusCode, String errorMessage) {
                NavigationHelper.dismissProgress();
                // The error dialog is built on AppState.getContext() rather than this activity,
                // which finishes right after. Plain item comments also report RESULT_CANCELED.
                Dialogs.createDialog(AppState.getContext(), android.R.drawable.ic_dialog_alert, errorMessage, null).show();
                if (isPostCommentPurpose()) {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }
        });

        // Routes by purpose. Direct messages and replies go to the user id together with the reply
        // id. Both comment purposes post to the current item's id. Group messages go through
        // GroupApi wrapped in an ApiRequest. A purpose matching none of these sends nothing.
        if (isSendMessagePurpose() || isReplyMessagePurpose()) {
            ServerApi.messageUser(userId, comment, replyToMsgId, apiCallback);
        } else if (isPostCommentToUserPurpose() || isPostCommentPurpose()) {
            ServerApi.addComment(currItem.getItemId(), comment, apiCallback);
        } else if (isMessageGroupPurpose()) {
            GroupApi.messageGroup(group.getGroupKey(), comment, new ApiRequest(apiCallback));
        }
    }
}
