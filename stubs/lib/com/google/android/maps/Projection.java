// Stand-in for Google Maps v1 (Google APIs add-on maps.jar), which no registry here serves as a jar.
// Maps a GeoPoint to view pixels (Web Mercator, 256-pixel tiles) around the MapView's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        double worldSize = 256.0 * Math.pow(2, mapView.getZoomLevel());
        GeoPoint centre = mapView.getMapCenter();
        out.x = (int) Math.round((worldX(in) - worldX(centre)) * worldSize) + mapView.getWidth() / 2;
        out.y = (int) Math.round((worldY(in) - worldY(centre)) * worldSize) + mapView.getHeight() / 2;
        return out;
    }

    private static double worldX(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0;
    }

    private static double worldY(GeoPoint p) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
