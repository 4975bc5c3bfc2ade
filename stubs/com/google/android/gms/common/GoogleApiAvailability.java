package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services, which this machine does not have. The stand-ins of the
 * services the app uses (maps, push token) are always there, so they count as available.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
