package com.google.android.gms.maps;

import android.graphics.Point;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps (a renderer that needs Google Play services, which this machine does
 * not have). Draws nothing, but keeps the markers and the camera of its MapView, projects with
 * them, and answers taps on the view: a tap near a marker's position is a marker click, any other
 * tap a map click.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    /**
     * How far from a marker's position, in dp, a tap still hits it.
     */
    private static final int TAP_REACH_DP = 24;

    private final MapView mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private int mNextMarkerId;
    private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap(MapView view) {
        mView = view;
    }

    /**
     * Nothing is drawn, so the map type changes nothing.
     */
    public void setMapType(int type) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /**
     * No info window is drawn here, so there is none to click.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Moves the camera at once (there is no animation to watch) and reports the new position.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update.resolve(width(), height(), density());
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    public Projection getProjection() {
        return new Projection(mCamera, width(), height(), density());
    }

    /**
     * A tap at point of the map view. The top-most (last added) marker within reach gets it;
     * unless its listener consumes it, the map centres on the marker as the real one does.
     */
    void onTap(Point point) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point at = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(at.x - point.x, at.y - point.y) <= TAP_REACH_DP * density()) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(marker.getPosition()).zoom(mCamera.zoom).build()));
                }
                return;
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    // Before the view is laid out the map takes the size of the screen.
    private int width() {
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        return mView.getWidth() > 0 ? mView.getWidth() : metrics.widthPixels;
    }

    private int height() {
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        return mView.getHeight() > 0 ? mView.getHeight() : metrics.heightPixels;
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
