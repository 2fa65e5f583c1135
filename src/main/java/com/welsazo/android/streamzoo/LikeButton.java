/*
 * Shows an item's like count and liked state and toggles the like on click. bind copies the count
 * and state from an ItemDesc. It then installs a click handler that sends the new state to
 * likeItem and flips the ItemDesc and the button at once. If the request fails, the callback flips
 * both back and shows the error text. onDraw reapplies background, style, text and selection from
 * the two fields before each draw.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welsazo.android.streamzoo.model.ItemDesc;

import org.json.JSONObject;

public class LikeButton extends Button {

    private int likeCount = 0;
    private boolean liked = false;

    /**
     * Only a real change moves the count: liking adds one, unliking removes one, and the count
     * never goes below zero. For example, a count of 0 with liked true stays at 0 after an unlike,
     * not -1.
     */
    public final void setLiked(boolean liked) {
        if (liked != this.liked) {
            this.liked = liked;
            if (liked) {
                likeCount++;
                setSelected(true);
            } else {
                likeCount--;
                setSelected(false);
            }
            if (likeCount < 0) {
                likeCount = 0;
            }
            invalidate();
        }
    }

    public final void bind(final ItemDesc item) {
        if (item != null) {
            likeCount = item.getNumLikes();
            liked = item.isLiked();

            final LikeButton button = this;

            // A success needs no action because the state was already flipped before the request;
            // an error undoes that flip by toggling the item's current state again.
            final ApiCallback callback = new UiThreadCallback(new JsonCallback() {
                            @Override
                            public final void onResponse(JSONObject response, boolean fromCache, boolean cacheIsStale) {
                            }

                            @Override
                            public final void onError(Throwable throwable, int statusCode, String detailsMessage) {
                                if (item.isLiked()) {
                                    item.setLiked(false);
                                    button.setLiked(false);
                                } else {
                                    item.setLiked(true);
                                    button.setLiked(true);
                                }
                                Toast.makeText(AppState.getCurrentActivity(), detailsMessage, Toast.LENGTH_LONG).show();
                            }
                        });

            setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Logged-out users are sent to login through the current activity's helper
                    // instead, a cast that fails if that activity is not an AuthenticatedActivity.
                    if (AppState.isLoggedIn()) {
                        // The request carries the state the user is moving to, read before the
                        // local toggle below.
                        ServerApi.likeItem(!item.isLiked(), item.getItemId(), callback);
                        if (item.isLiked()) {
                            item.setLiked(false);
                            button.setLiked(false);
                        } else {
                            item.setLiked(true);
                            button.setLiked(true);
                        }
                    } else {
                        ((AuthenticatedActivity) AppState.getCurrentActivity()).getHelper().startLoginForResult(0);
                    }
                }
            });
        }
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LikeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Display state is rebuilt here from likeCount and liked, so setLiked only changes the
        // fields and calls invalidate.
        setBackgroundResource(R.drawable.like_state);
        setTextAppearance(getContext(), R.style.bigActionStyle);
        setText("" + likeCount);
        setSelected(liked);
        setPadding(0, 2, 0, 0);
        super.onDraw(canvas);
    }


}
