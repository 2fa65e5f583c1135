// Stand-in for the Sony Ericsson zoom tutorial library (com.sonyericsson.zoom), which the code calls partly
// under obfuscated names; no registry here serves it. A small real pan and zoom of one image.
// b: the touch listener that drives an h: one finger pans, two fingers pinch-zoom, a(View) toggles zoom.
package com.sonyericsson.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class b implements View.OnTouchListener {
    private h control;
    private float lastX;
    private float lastY;
    private float lastDistance;

    public b(Context context) {
    }

    /** Sets the zoom control to drive. */
    public void a(h control) {
        this.control = control;
    }

    /** Double tap: back to fit when zoomed, else zoom in twice on the centre. */
    public void a(View view) {
        if (control.a().getZoom() > 1f) {
            control.reset();
        } else {
            control.zoom(2f, .5f, .5f);
        }
        control.a().notifyObservers();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (control == null || v.getWidth() == 0 || v.getHeight() == 0) {
            return false;
        }
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int up = event.getActionIndex();
                int keep = up == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    if (lastDistance > 0 && distance > 0) {
                        float midX = (event.getX(0) + event.getX(1)) / 2;
                        float midY = (event.getY(0) + event.getY(1)) / 2;
                        control.zoom(distance / lastDistance, midX / v.getWidth(), midY / v.getHeight());
                    }
                    lastDistance = distance;
                } else {
                    control.pan((event.getX() - lastX) / v.getWidth(), (event.getY() - lastY) / v.getHeight());
                    lastX = event.getX();
                    lastY = event.getY();
                }
                control.a().notifyObservers();
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
