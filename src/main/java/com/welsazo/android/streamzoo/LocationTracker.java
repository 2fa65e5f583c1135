/*
 * Keeps the latest fix from the location service. Each non-null update writes latitude and
 * longitude into LocationHelper's static fields and stores the Location on the given helper
 * instance; provider events are ignored.
 */
package com.welsazo.android.streamzoo;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationTracker implements LocationListener {
	
	private LocationHelper tracker;
	
	LocationTracker(LocationHelper tracker) {
		this.tracker = tracker;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (location != null){
			LocationHelper.latitude = location.getLatitude();
			LocationHelper.longitude = location.getLongitude();
		    tracker.lastLocation = location;
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
