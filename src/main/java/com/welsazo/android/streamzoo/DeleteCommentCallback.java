package com.welsazo.android.streamzoo;

import android.widget.Toast;

import org.json.JSONObject;

/**
 * Answer to a comment delete: hides the "deleting" progress and reloads the comments from the
 * first page; on failure the server's message is shown.
 */
final class DeleteCommentCallback extends JsonCallback {
    private ItemComments comments;

    DeleteCommentCallback(ItemComments comments) {
        this.comments = comments;
    }

    @Override
    public void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
        NavigationHelper.dismissProgress();
        comments.resetPaging();
        comments.refreshHelper();
        comments.setAutoLoad(false);
    }

    @Override
    public void onFailure(Throwable error, int statusCode, String message) {
        NavigationHelper.dismissProgress();
        Toast.makeText(comments, message, Toast.LENGTH_LONG).show();
    }
}
