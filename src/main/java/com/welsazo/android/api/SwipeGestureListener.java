package com.welsazo.android.api;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Subclasses override only the directional callbacks they need. Each default returns false, so the
 * gesture is reported as not consumed.
 */
public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeUp() {
        return false;
    }

    public boolean onSwipeDown() {
        return false;
    }

    public boolean onScrollUp() {
        return false;
    }

    public boolean onScrollDown() {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A swipe needs more than 50 pixels of travel along one axis at over 500 pixels per
            // second on that axis. Horizontal is tested first, so a fast diagonal fling of 80 px
            // left and 80 px up reports onSwipeLeft.
            if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 500) {
                return onSwipeLeft();
            }
            if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 500) {
                return onSwipeRight();
            }
            if (e1.getY() - e2.getY() > 50 && Math.abs(velocityY) > 500) {
                return onSwipeUp();
            }
            if (e2.getY() - e1.getY() > 50 && Math.abs(velocityY) > 500) {
                return onSwipeDown();
            }
        } catch (Exception ignored) {
        }
        // Also reached when an exception is thrown while reading the events, since those are
        // swallowed.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Steps of more than 25 pixels vertically are ignored. distanceY is the previous position
        // minus the new one, so a negative value means the finger moved down.
        if (Math.abs(distanceY) > 25) return false;
        if (distanceY < 0) return onScrollDown();
        if (distanceY > 0) return onScrollUp();
        return false;
    }
}
