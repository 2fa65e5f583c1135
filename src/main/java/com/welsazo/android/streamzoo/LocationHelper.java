/*
 * Tracks device location through Android's LocationManager. One LocationTracker is registered, as
 * soon as the object is built, with each of the network and GPS providers that is enabled. The
 * static latitude and longitude are shared by every instance. While a value is still 0.0, its
 * getter falls back to the last known location from the registered providers, network before GPS.
 * stopListening and startListening pause and resume updates.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.welsazo.android.api.Logger;

public final class LocationHelper {
    private LocationManager lm;
    /**
     * Zero minimum time and distance ask the providers for every update they produce.
     */
    private static long minTime = 0;
    private static float minDistance = 0;

    private boolean networkEnabled = false;
    private boolean gpsEnabled = false;

    static Double latitude = 0.0;
    static Double longitude = 0.0;

    Location lastLocation = null;

    /**
     * Set only when at least one provider was registered, so a later startListening retries if
     * none was enabled before.
     */
    private boolean listening = false;

    private LocationListener tracker = new LocationTracker(this);

    public LocationHelper(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startListening();
    }

    public final void startListening() {
        if (!listening) {
            try {
                if (lm != null) {
                    if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, tracker);
                        networkEnabled = true;
                        listening = true;
                    }
                }

                if (lm != null) {
                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, tracker);
                        gpsEnabled = true;
                        listening = true;
                    }
                }
            } catch (Exception err) {
                // Errors such as a SecurityException for missing location permission are logged; a
                // provider registered before the error stays registered.
                Logger.logError(err.toString());
            }
        }
    }


    public final void stopListening() {
        try {
            if (lm != null) {
                lm.removeUpdates(tracker);
                listening = false;
            }
        } catch (Exception err) {
            Logger.logError(err.toString());
        }
    }


    public final Double getLatitude() {
        if (latitude == 0.0) {
            // The fallback is fetched once and kept in lastLocation, so later calls reuse it until
            // the static value becomes nonzero.
            if (lastLocation == null) {
                lastLocation = findLastLocation();
            }
            if (lastLocation != null) {
                return lastLocation.getLatitude();
            }
        }
        return latitude;
    }


    public final Double getLongitude() {
        if (longitude == 0.0) {
            if (lastLocation == null) {
                lastLocation = findLastLocation();
            }
            if (lastLocation != null) {
                return lastLocation.getLongitude();
            }
        }
        return longitude;
    }


    /**
     * Asks only the providers that startListening found enabled; returns null when neither was or
     * neither has a fix, and ignores errors.
     */
    private Location findLastLocation() {
        Location location = null;

        try {
            if (networkEnabled) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (location == null && gpsEnabled) {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception err) {
        }
        return location;
    }

    /**
     * 0.0 marks "no fix yet", so a point exactly on the equator or prime meridian reads as
     * missing.
     */
    public static boolean hasCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }
}
