// Stand-in for the Sony Ericsson zoom tutorial library (com.sonyericsson.zoom), which the code calls partly
// under obfuscated names; no registry here serves it. A small real pan and zoom of one image.
// ZoomState: the shared pan (centre of the view as a fraction of the image, 0..1) and zoom (1 = fit).
// The code reaches it only through h.a(); c/d/e are the setters it calls. Observers are the views.
package com.sonyericsson.zoom;

import java.util.Observable;

public class ZoomState extends Observable {
    private float panX = .5f;
    private float panY = .5f;
    private float zoom = 1f;

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public float getZoom() {
        return zoom;
    }

    /** Sets the horizontal pan. */
    public void c(float panX) {
        if (panX != this.panX) {
            this.panX = panX;
            setChanged();
        }
    }

    /** Sets the vertical pan. */
    public void d(float panY) {
        if (panY != this.panY) {
            this.panY = panY;
            setChanged();
        }
    }

    /** Sets the zoom. */
    public void e(float zoom) {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            setChanged();
        }
    }
}
