package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps (a renderer that needs Google Play services, which this machine does
 * not have): converts between positions and map pixels with the Web-Mercator projection. The
 * world is TILE_SIZE dp wide at zoom 0 and doubles with each zoom level; the camera's target sits
 * at the centre of the map.
 */
public final class Projection {
    static final int TILE_SIZE = 256;

    private final double mWorldSize;
    private final double mCentreX;
    private final double mCentreY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWorldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
        mCentreX = worldX(camera.target.longitude);
        mCentreY = worldY(camera.target.latitude);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        double x = (worldX(location.longitude) - mCentreX) * mWorldSize + mWidth / 2.0;
        double y = (worldY(location.latitude) - mCentreY) * mWorldSize + mHeight / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        return toLatLng(mCentreX + (point.x - mWidth / 2.0) / mWorldSize,
                mCentreY + (point.y - mHeight / 2.0) / mWorldSize);
    }

    /**
     * Longitude as a fraction of the world's width, 0 at -180 degrees.
     */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude as a fraction of the world's height, 0 at the top (about 85 degrees north).
     */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng toLatLng(double worldX, double worldY) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
        return new LatLng(latitude, worldX * 360 - 180);
    }
}
