/*
 * Shows an item's comment count as a button and opens that item's comment screen when tapped.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.welsazo.android.streamzoo.model.ItemDesc;

/**
 * A comment button.
 */
public class CommentButton extends Button {

	/** Number of comments on the item. */
	private int commentCount = 0;

	public CommentButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param item The item represented by this button.
	 */
	public final void setItem(final ItemDesc item) {
		// A null item leaves the previous count and click listener in place; the listener starts
		// ItemComments from whichever activity is current, passing the item under the key
		// currItem.
		if (item != null) {
			commentCount = item.getNumComments();
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent next = new Intent(AppState.getCurrentActivity(), ItemComments.class);
					next.putExtra("currItem", item);
					AppState.getCurrentActivity().startActivity(next);
				}
			});
		}
	}

	@Override
	public void onDraw(final Canvas canvas) {
		// Background, style and count text are reapplied on every draw, so a count set by setItem
		// appears on the next redraw.
		setBackgroundResource(R.drawable.comment_state);
		setTextAppearance(getContext(), R.style.bigActionStyle);
		setText("" + commentCount);

		super.onDraw(canvas);
	}
}
