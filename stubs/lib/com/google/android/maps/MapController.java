// Stand-in for Google Maps v1 (Google APIs add-on maps.jar), which no registry here serves as a jar.
// Moves the centre and sets the zoom of its MapView (no animation).
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }
}
