/*
 * Wraps one message JSON whose text and author live in a nested comment object. The type code and
 * comment are read lazily and cached. getSender, canDelete and isDisplayable all go through
 * getComment, so a message without a "comment" object has no sender, cannot be deleted and is not
 * displayable.
 */
package com.welsazo.android.streamzoo.model;

import java.util.Date;

import org.json.JSONObject;

import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.util.StringUtil;

public final class MessageDesc {
    private JSONObject json;

    private CommentDesc comment = null;
    private ItemDesc item = null;
    private String messageType = null;
    private Date messageTime = null;
    private String cachedId = null;

    /**
     * Public, unlike the other descriptors' constructors; it does not check for null, but fromJson
     * does.
     */
    public MessageDesc(JSONObject json) {
        this.json = json;
    }

    public final String getId() {
        if (this.cachedId != null) {
            return this.cachedId;
        } else {
            cachedId = String.valueOf(json.toString().hashCode());
            return cachedId;
        }
    }

    public final String getMessageId() {
        return json.optString("messageId");
    }

    public final Date getMessageTime() {
        if (messageTime == null) {
            messageTime = DateUtil.parseDate(json.optString("messageTime"));
        }
        return messageTime;
    }

    /**
     * Both this and hasUserMessageType test the code "umsg".
     */
    public final boolean isUserMessage() {
        return "umsg".equals(getMessageType());
    }

    public final boolean hasUserMessageType() {
        return "umsg".equals(getMessageType());
    }

    /**
     * Cached even when the key is absent, since optString then yields "".
     */
    private String getMessageType() {
        if (this.messageType == null)
            messageType = json.optString("messageType");
        return messageType;
    }

    /**
     * Null when there is no "comment" object, and then looked up again on each call.
     */
    public final CommentDesc getComment() {
        if (comment == null) {
            JSONObject commentJson = json.optJSONObject("comment");
            if (commentJson != null)
                comment = CommentDesc.fromJson(commentJson);
        }
        return comment;
    }

    public static MessageDesc fromJson(JSONObject json) {
        return json == null ? null : new MessageDesc(json);
    }

    /** A user message (also one within a group) that has a comment to show. */
    public final boolean isDisplayable() {
        return isUserMessage() && getComment() != null;
    }

    public final boolean canReply() {
        return json.optBoolean("canReply");
    }

    public final boolean canDelete() {
        return getComment() != null && getComment().isDeletable();
    }

    /** The user who wrote the message (the comment's user). */
    public final UserDesc getSender() {
        return getComment() == null ? null : getComment().getUser();
    }

    /**
     * False for a blank id; otherwise compares exactly with "fromUserId", which reads "" when
     * absent.
     */
    public final boolean isFromUser(String userId) {
        if (StringUtil.isBlank(userId)) {
            return false;
        }
        return userId.equals(json.optString("fromUserId"));
    }
}
