package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps (a renderer that needs Google Play services, which this machine does
 * not have): a position in degrees, latitude kept within [-90, 90] and longitude within
 * [-180, 180).
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
