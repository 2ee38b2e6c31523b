/*
 * Reads the device's last known latitude and longitude as decimal text. It takes the GPS fix first
 * and the network fix when GPS has none. It returns "" when there is no context, no fix, or the
 * location permission is refused.
 */
package com.fenmevia.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.fenmevia.common.ActivityConfigurer;

/**
 * The device's last known location, as text; "" when there is none or it may not be read.
 */
public class GeoLocation {

    public static String getLatitude() {
        Location location = lastKnownLocation();
        return location == null ? "" : String.valueOf(location.getLatitude());
    }

    public static String getLongitude() {
        Location location = lastKnownLocation();
        return location == null ? "" : String.valueOf(location.getLongitude());
    }

    private static Location lastKnownLocation() {
        // Without a context, no location can be asked for, so the caller gets "".
        Context context = ActivityConfigurer.getContext();
        if (context == null) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network provider is asked only when GPS has no last fix.
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
