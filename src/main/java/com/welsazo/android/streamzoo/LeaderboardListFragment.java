/*
 * Binds leaderboard rows that show each user's rank, name and follower count. The parent's
 * bindItem runs first and then the rank fields are filled in. The current-user highlight is
 * recomputed on every call. The rest of the binding is skipped when the row's tag already holds
 * the user's id.
 */
package com.welsazo.android.streamzoo;

import android.view.View;
import android.widget.TextView;

import com.welsazo.android.common.adapter.ItemAdapter;
import com.welsazo.android.common.util.CountFormatter;
import com.welsazo.android.common.views.ClickableSpanTextView;
import com.welsazo.android.helpers.SpanTextHelper;
import com.welsazo.android.streamzoo.model.UserDesc;

public class LeaderboardListFragment extends UserListFragment {
	
	public LeaderboardListFragment(VLSBaseFragmentActivity hostActivity) {
		super(hostActivity);
		setAdapter(new ItemAdapter<Object>(hostActivity, R.layout.leaderboardlistitem,
				R.layout.emptylist));
	}

	@Override
	public View bindItem(View view, Object inputItem, int position) {
		if (inputItem instanceof UserDesc) {
			final UserDesc userDesc = (UserDesc) inputItem;

			final View highlightedView = view.findViewById(R.id.highlightView);
			if (highlightedView != null) {
				// This runs outside the tag check, so the highlight is corrected even when the
				// rest of the row is left as it was.
				if (AppState.isCurrentUser(userDesc.getUserId())) {
					highlightedView.setVisibility(View.VISIBLE);
				} else {
					highlightedView.setVisibility(View.INVISIBLE);
				}
			}

			view.setPadding(5, 5, 5, 5);

			// the row is only rebound when it shows a different user
			if (!userDesc.getId().equals(view.getTag())) {
				// The view returned by the parent binding replaces the incoming one, and the tag
				// is set on that returned view.
				view = super.bindItem(view, inputItem, position);
				view.setTag(userDesc.getId());
				final ClickableSpanTextView topLabel = (ClickableSpanTextView) view
						.findViewById(R.id.topText);
				final TextView bottomLabel = (TextView) view
						.findViewById(R.id.bottomText);
				final TextView counterTextView = (TextView) view
						.findViewById(R.id.counter);
				if (counterTextView != null) {
					// Rank is one-based and evaluated left to right, so position 4 becomes 4 + 1 =
					// 5 and then the string "5".
					counterTextView.setText(position + 1 + "");
				}

				if (topLabel != null) {
					SpanTextHelper.applyText(topLabel, userDesc.getUsername(),
							userDesc.getUsername());
				}

				if (bottomLabel != null) {
					bottomLabel.setText(""
							+ CountFormatter.format(userDesc.getNumFollowers()));
				}

			}
		}
		return view;

	}
}
