// Stand-in for the Sony Ericsson zoom tutorial library (com.sonyericsson.zoom), which the code calls partly
// under obfuscated names; no registry here serves it. A small real pan and zoom of one image.
// h: the zoom control. It owns a ZoomState and zooms/pans it, keeping the image on screen.
package com.sonyericsson.zoom;

public class h {
    private static final float MAX_ZOOM = 16f;
    private final ZoomState state = new ZoomState();
    private AspectQuotient aspectQuotient = new AspectQuotient();

    /** The zoom state. */
    public ZoomState a() {
        return state;
    }

    /** Sets the aspect quotient of the view being zoomed. */
    public void a(AspectQuotient aspectQuotient) {
        this.aspectQuotient = aspectQuotient;
    }

    /** Zooms by factor, keeping the point at view fractions (x, y) still. */
    void zoom(float factor, float x, float y) {
        float oldFracX = fracX(state.getZoom());
        float oldFracY = fracY(state.getZoom());
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, state.getZoom() * factor));
        state.e(zoom);
        state.c(state.getPanX() + (x - .5f) * (oldFracX - fracX(zoom)));
        state.d(state.getPanY() + (y - .5f) * (oldFracY - fracY(zoom)));
        limitPan();
    }

    /** Pans by a finger move of (dx, dy) view fractions. */
    void pan(float dx, float dy) {
        state.c(state.getPanX() - dx * fracX(state.getZoom()));
        state.d(state.getPanY() - dy * fracY(state.getZoom()));
        limitPan();
    }

    void reset() {
        state.e(1f);
        state.c(.5f);
        state.d(.5f);
    }

    /** The part of the image's width (height) that the view shows. */
    private float fracX(float zoom) {
        return Math.max(1f, 1f / aspectQuotient.get()) / zoom;
    }

    private float fracY(float zoom) {
        return Math.max(1f, aspectQuotient.get()) / zoom;
    }

    private void limitPan() {
        state.c(limit(state.getPanX(), fracX(state.getZoom())));
        state.d(limit(state.getPanY(), fracY(state.getZoom())));
    }

    private static float limit(float pan, float frac) {
        return frac >= 1f ? .5f : Math.max(frac / 2, Math.min(1 - frac / 2, pan));
    }
}
