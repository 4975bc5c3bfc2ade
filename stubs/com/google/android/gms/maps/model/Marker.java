package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps (a renderer that needs Google Play services, which this machine does
 * not have): a marker on a map, kept in its map's list of markers until removed. Nothing is drawn,
 * so there is no info window to open.
 */
public final class Marker {
    private final String mId;
    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    /**
     * Made by GoogleMap.addMarker, which adds it to mapMarkers.
     */
    public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
        mId = id;
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    /**
     * The image the marker shows. The app never reads it back; tests see a highlight through it.
     */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void showInfoWindow() {
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
