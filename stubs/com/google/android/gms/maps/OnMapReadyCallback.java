package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps (a renderer that needs Google Play services, which this machine does
 * not have): receives the map of a MapView once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
