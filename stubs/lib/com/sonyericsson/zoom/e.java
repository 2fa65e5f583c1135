// Stand-in for the Sony Ericsson zoom tutorial library (com.sonyericsson.zoom), which the code calls partly
// under obfuscated names; no registry here serves it. A small real pan and zoom of one image.
// e: a wrapper of a MotionEvent (action, position, and the position of pointer i).
package com.sonyericsson.zoom;

import android.view.MotionEvent;

public final class e {
    private final MotionEvent event;

    private e(MotionEvent event) {
        this.event = event;
    }

    /** Wraps an event. */
    public static e a(MotionEvent event) {
        return new e(event);
    }

    /** The action. */
    public int a() {
        return event.getAction();
    }

    /** x of the first pointer. */
    public float b() {
        return event.getX();
    }

    /** y of the first pointer. */
    public float c() {
        return event.getY();
    }

    /** x of pointer i; IllegalArgumentException when there is no such pointer. */
    public float a(int i) {
        check(i);
        return event.getX(i);
    }

    /** y of pointer i; IllegalArgumentException when there is no such pointer. */
    public float b(int i) {
        check(i);
        return event.getY(i);
    }

    private void check(int i) {
        if (i < 0 || i >= event.getPointerCount()) {
            throw new IllegalArgumentException("pointerIndex out of range");
        }
    }
}
