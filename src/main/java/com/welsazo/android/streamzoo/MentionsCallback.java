package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Fills the @ suggestions of the text view with the usernames the current user follows.
 */
final class MentionsCallback extends JsonCallback {
    private AtHashMultiAutoCompleteTextView view;

    MentionsCallback(AtHashMultiAutoCompleteTextView view) {
        this.view = view;
    }

    @Override
    public void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
        if (response != null) {
            view.mentions = response.optJSONArray("names");
            view.refreshSuggestions();
        }
    }
}
