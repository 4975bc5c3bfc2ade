package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Maps (a renderer that needs Google Play services, which this machine does
 * not have): a marker image, as a drawable resource or a bitmap.
 */
public final class BitmapDescriptor {
    final int mResourceId;
    final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }
}
