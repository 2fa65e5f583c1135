package com.welsazo.android.streamzoo;

import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.welsazo.android.common.util.DateUtil;

import org.json.JSONArray;

/**
 * The description field editor.  Offers completions for hashtags
 * and mentions.
 */
public class AtHashMultiAutoCompleteTextView extends
		MultiAutoCompleteTextView {

	/** Auto-completion display adapter. */
	private ArrayAdapter<String> adapter;

	/** Hashtag suggestions. */
	JSONArray hashtags = null;
	/** Mention suggestions. */
	JSONArray mentions = null;
	/** Recent hashtags, used instead of hashtags when set. */
	JSONArray recentHashtags = null;
	/** Recent mentions, used instead of mentions when set. */
	JSONArray recentMentions = null;

	/** Callback for the fetch of names the current user follows. */
	private ApiCallback mentionsCallback = new UiThreadCallback(new MentionsCallback(this));
	/** Callback for the stream hints fetch. */
	private ApiCallback tagsCallback = new UiThreadCallback(new TagsCallback(this));

	public AtHashMultiAutoCompleteTextView(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AtHashMultiAutoCompleteTextView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Threshold 1 shows suggestions after one typed character of a token. Every instance,
	 * including one inflated from layout XML, starts both fetches below.
	 */
	private void init() {
		setThreshold(1);
		setTokenizer(new WordTokenizer());
		adapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_list_item);
		setAdapter(adapter);

		//Fetch users current user is following.
		ServerApi.fetchUserFollowingNames(AppState.getUserId(), mentionsCallback);
		//Fetch stream hints for the current time.
		ServerApi.fetchStreamHints(100, null, null,
				DateUtil.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss z"),
				tagsCallback);
	}

	/**
	 * Insert text with regard to cursor position.
	 *
	 * @param content Text to insert.
	 */
	public void insertText(final String content) {
		int start = getSelectionStart();
		int end = getSelectionEnd();

		// Replaces the selection, or inserts at the cursor when nothing is selected; min/max
		// handles backward selections.
		getText().replace(Math.min(start, end), Math.max(start, end),
				content, 0, content.length());
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Splits text into space-separated tokens.
	 */
	public static final class WordTokenizer implements MultiAutoCompleteTextView.Tokenizer {

		@Override
		public int findTokenStart(final CharSequence text, final int cursor) {
			int i = cursor;

			// Walks back to just after the previous space, then skips spaces: for "hi #ca" with
			// the cursor at 6 the start is 3, the '#'.
			while (i > 0 && text.charAt(i - 1) != ' ') {
				i--;
			}
			while (i < cursor && text.charAt(i) == ' ') {
				i++;
			}

			return i;
		}

		@Override
		public int findTokenEnd(final CharSequence text, final int cursor) {
			int i = cursor;
			int len = text.length();

			// A token ends at the next space or at the end of the text.
			while (i < len) {
				if (text.charAt(i) == ' ') {
					return i;
				} else {
					i++;
				}
			}

			return len;
		}

		@Override
		public CharSequence terminateToken(final CharSequence text) {
			int i = text.length();

			while (i > 0 && text.charAt(i - 1) == ' ') {
				i--;
			}
			if (i > 0 && text.charAt(i - 1) == ' ') {
				return text;
			} else {
				// A single space is appended so the next word starts a new token. Spans are copied
				// so the completion keeps its styling.
				if (text instanceof Spanned) {
					SpannableString sp = new SpannableString(text + " ");
					TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
							Object.class, sp, 0);
					return sp;
				} else {
					return text + " ";
				}
			}
		}
	}

	/**
	 * Update list of suggested hash tags and mentions that the user may
	 * append to the description.
	 */
	public final void refreshSuggestions() {
		//Reset suggestions adapter.
		adapter.clear();

		JSONArray usersFollowing;
		// A recent list replaces the full list whenever it is non-null, even if it is empty.
		// Mentions are added before hashtags.
		if (recentMentions != null) {
			usersFollowing = recentMentions;
		} else {
			usersFollowing = mentions;
		}
		if (usersFollowing != null) {
			for (int i = 0, len = usersFollowing.length(); i < len; i++) {
				adapter.add("@" + usersFollowing.optString(i));
			}
		}

		JSONArray hash;
		if (recentHashtags != null) {
			hash = recentHashtags;
		} else {
			hash = hashtags;
		}
		if (hash != null) {
			for (int i = 0, len = hash.length(); i < len; i++) {
				adapter.add("#" + hash.optString(i));
			}
		}
		adapter.notifyDataSetChanged();
	}
}
