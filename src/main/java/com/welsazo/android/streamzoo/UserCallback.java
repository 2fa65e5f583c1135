package com.welsazo.android.streamzoo;

/**
 * Answer to a user fetch made for the comments screen; the screen keeps one but makes no such
 * request, so nothing is done with a reply.
 */
final class UserCallback extends JsonCallback {
    private ItemComments comments;

    UserCallback(ItemComments comments) {
        this.comments = comments;
    }
}
