/*
 * Reports through LocationManager whether location providers are switched on. Each method queries
 * the GPS and network providers separately and counts a query that throws as disabled.
 */
package com.veldarex.lastgrab.utils;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {

    public static boolean locationServicesEnabled(Context context) {
        LocationManager lm = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        // True when at least one of the two providers is enabled.
        if(!gps_enabled && !network_enabled) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean locationServicesEnabledInHiRes(Context context) {
        LocationManager lm = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        // Only the GPS provider decides the result here, so location that runs on the network
        // provider alone counts as off.
        return gps_enabled;
    }
}
