package com.welsazo.android.streamzoo;

import org.json.JSONObject;

/**
 * Fills the # suggestions of the text view with the hashtags from the stream hints.
 */
final class TagsCallback extends JsonCallback {
    private AtHashMultiAutoCompleteTextView view;

    TagsCallback(AtHashMultiAutoCompleteTextView view) {
        this.view = view;
    }

    @Override
    public void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
        if (response != null) {
            view.hashtags = response.optJSONArray("hashtags");
            view.refreshSuggestions();
        }
    }
}
