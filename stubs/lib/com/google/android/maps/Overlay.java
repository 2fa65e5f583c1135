// Stand-in for Google Maps v1 (Google APIs add-on maps.jar), which no registry here serves as a jar.
// Something drawn over the map; MapView calls the four-argument draw for each overlay.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the overlay wants to be drawn again (animation). */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }
}
