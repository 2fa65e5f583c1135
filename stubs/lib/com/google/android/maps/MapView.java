// Stand-in for Google Maps v1 (Google APIs add-on maps.jar), which no registry here serves as a jar.
// No tiles are fetched: the view keeps its centre, zoom and overlays and draws the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean builtInZoomControls;

    /**
     * The API key is ignored and no tiles are loaded, unlike Google Maps v1; only overlays are
     * drawn.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Only stores the flag, and no zoom controls appear, unlike Google Maps v1.
     */
    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    int setZoom(int level) {
        zoomLevel = Math.max(1, Math.min(21, level));
        invalidate();
        return zoomLevel;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long when = getDrawingTime();
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false, when);
        }
    }
}
