// Stand-in for the multitouch controller library (a single-file drag/pinch/rotate helper that no
// registry here serves as a jar). The code names it under several spellings; this is the one class.
// Per gesture it asks the target once for the object under the finger, anchors at the object's
// position, then on every move sets a new position: translation follows the pointers' centre, scale
// the pinch distance, scaleX/scaleY the pointers' horizontal/vertical spans, angle their rotation.
package ext.touch.multitouch.controller;

import android.view.MotionEvent;

public class TouchController<T extends TouchController.TouchTarget> {
    /** Spans below this many pixels count as this much, so tiny spans do not blow up the scale. */
    private static final float MIN_SPAN = 30f;

    private final T target;
    private final TouchPosition start = new TouchPosition();
    private final TouchPosition current = new TouchPosition();
    private Object dragged;
    private float startMidX, startMidY, startDistance, startSpanX, startSpanY, startAngle;

    public TouchController(T target) {
        this.target = target;
    }

    /** The byte argument is unused. */
    public TouchController(T target, byte unused) {
        this(target);
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            dragged = target.getDraggableObject();
            if (dragged != null) {
                anchor(event, -1);
                target.onPointerUpdate(new PointerState(true));
            }
            return true;
        }
        if (dragged == null) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                anchor(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                anchor(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                move(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                target.onPointerUpdate(new PointerState(false));
                break;
        }
        return true;
    }

    /** Takes the object's position and the pointers (less the one lifted, if any) as the start. */
    private void anchor(MotionEvent event, int liftedIndex) {
        target.getPosition(dragged, start);
        float[] p = pointers(event, liftedIndex);
        startMidX = p[0];
        startMidY = p[1];
        startSpanX = p[2];
        startSpanY = p[3];
        startDistance = p[4];
        startAngle = p[5];
    }

    private void move(MotionEvent event) {
        float[] p = pointers(event, -1);
        float x = start.getX() + p[0] - startMidX;
        float y = start.getY() + p[1] - startMidY;
        float scale = start.getScale();
        float scaleX = start.getScaleX();
        float scaleY = start.getScaleY();
        float angle = start.getAngle();
        if (event.getPointerCount() >= 2) {
            scale *= Math.max(p[4], MIN_SPAN) / Math.max(startDistance, MIN_SPAN);
            scaleX *= Math.max(p[2], MIN_SPAN) / Math.max(startSpanX, MIN_SPAN);
            scaleY *= Math.max(p[3], MIN_SPAN) / Math.max(startSpanY, MIN_SPAN);
            angle += p[5] - startAngle;
        }
        current.set(x, y, scale, scaleX, scaleY, angle);
        target.setPosition(dragged, current);
    }

    /** Centre x, y, span x, span y, distance and angle (radians) of the first two pointers still down. */
    private static float[] pointers(MotionEvent event, int skipIndex) {
        float[] xs = new float[2];
        float[] ys = new float[2];
        int n = 0;
        for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
            if (i != skipIndex) {
                xs[n] = event.getX(i);
                ys[n] = event.getY(i);
                n++;
            }
        }
        if (n < 2) {
            return new float[] {xs[0], ys[0], 0, 0, 0, 0};
        }
        float dx = xs[1] - xs[0];
        float dy = ys[1] - ys[0];
        return new float[] {(xs[0] + xs[1]) / 2, (ys[0] + ys[1]) / 2, Math.abs(dx), Math.abs(dy),
                (float) Math.sqrt(dx * dx + dy * dy), (float) Math.atan2(dy, dx)};
    }

    /** What the controller moves. */
    public interface TouchTarget {
        /** The object under the pointer at the start of a gesture, or null for none. */
        Object getDraggableObject();

        /** Called when a gesture on an object starts (down) and ends (up or cancel). */
        void onPointerUpdate(PointerState state);

        void getPosition(Object object, TouchPosition position);

        /** Returns whether the new position was taken. */
        boolean setPosition(Object object, TouchPosition position);
    }

    public static class PointerState {
        private final boolean down;

        PointerState(boolean down) {
            this.down = down;
        }

        public boolean isDown() {
            return down;
        }
    }

    /** Position x, y, uniform scale, per-axis scales and angle in radians. */
    public static class TouchPosition {
        private float x, y, scale = 1, scaleX = 1, scaleY = 1, angle;

        public void set(float x, float y, float scale, float scaleX, float scaleY, float angle) {
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getScale() {
            return scale;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }
    }
}
