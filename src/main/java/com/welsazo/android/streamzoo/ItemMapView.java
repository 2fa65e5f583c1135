/*
 * Shows one item's location on a map with a single marker, reading the item from the currItem
 * extra.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.ItemDesc;

import java.util.List;

public class ItemMapView extends VLSBaseMapActivity {

    private GeoPoint itemPoint;
    private ItemDesc item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itemmapview);
        Bundle extras = super.restoreExtras(savedInstanceState);
        if (extras != null) {
            item = (ItemDesc) extras.getParcelable("currItem");
        }
        if (item == null || item.getLatitude() == 0 || item.getLongitude() == 0) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        disableMenu();
        ImageLoader imageLoader = ImageLoader.getInstance(this);
        ItemViewBinder.bindItemView(this, imageLoader, item);
        // GeoPoint takes integer microdegrees, so 37.5 degrees becomes 37500000; the cast
        // truncates anything finer than one microdegree.
        itemPoint = new GeoPoint((int) (item.getLatitude() * 1E6), (int) (item.getLongitude() * 1E6));
        mapController.animateTo(itemPoint);
        mapController.setZoom(10);
        MarkerOverlay markerOverlay = new MarkerOverlay(itemPoint);
        List<Overlay> list = mapView.getOverlays();
        // Clearing first leaves exactly one marker each time onStart runs again.
        list.clear();
        list.add(markerOverlay);
        // Redraws the map so the new overlay appears.
        mapView.invalidate();
    }


}
