package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps (a renderer that needs Google Play services, which this machine does
 * not have): a camera move, either to a position or to fit bounds in the map's size when it is
 * applied.
 */
public final class CameraUpdate {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The camera this move ends at on a map of width x height pixels. Bounds are centred, at the
     * largest zoom whose Web-Mercator span of them fits inside the padding on both axes.
     */
    CameraPosition resolve(int width, int height, float density) {
        if (mPosition != null) {
            return mPosition;
        }
        double west = Projection.worldX(mBounds.southwest.longitude);
        double spanX = Projection.worldX(mBounds.northeast.longitude) - west;
        double north = Projection.worldY(mBounds.northeast.latitude);
        double spanY = Projection.worldY(mBounds.southwest.latitude) - north;

        double tile = Projection.TILE_SIZE * density;
        double zoomX = Math.log(Math.max(1, width - 2 * mPadding) / (spanX * tile)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height - 2 * mPadding) / (spanY * tile)) / Math.log(2);
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));

        LatLng centre = Projection.toLatLng(west + spanX / 2, north + spanY / 2);
        return new CameraPosition.Builder().target(centre).zoom(zoom).build();
    }
}
