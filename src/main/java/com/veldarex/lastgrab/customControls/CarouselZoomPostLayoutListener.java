package com.veldarex.lastgrab.customControls;

import android.support.annotation.NonNull;
import android.support.v7.widget.OrientationHelper;
import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    /**
     * @param view : the view that want to make it's transformation
     * @param itemPositionToCenterDiff : difference in position with the center element in list
     * @param orientation : orientation
     * @return initializing itemTransformation: new object
     * Customized transformation
     */
    @Override
    public ItemTransformation transformChild(@NonNull View view, float itemPositionToCenterDiff,
                                             int orientation) {

            // The scale is 1.0 at the centre and shrinks toward 0 with distance. For a diff of 0,
            // atan(1) = π/4, which gives 2 * (1 - 0.5) = 1.0. For a diff of 1, atan(2) ≈ 1.107,
            // which gives about 0.59.
            float scale = (float) (2.0 * (1.0 - 2.0 * StrictMath.atan(Math.abs(itemPositionToCenterDiff) + 1.0) / Math.PI));
            float dX = 0;
            float dY = 0;
            if (OrientationHelper.VERTICAL == orientation) {
                // Shifts the shrunken item by half the height it lost, in the direction of the
                // diff's sign. The centred item (diff 0) does not move.
                dY = view.getMeasuredHeight() * (1 - scale) / 2;
                dY *= Math.signum(itemPositionToCenterDiff);
            } else {
                dX = view.getMeasuredWidth() * (1 - scale) / 2;
                dX *= Math.signum(itemPositionToCenterDiff);
            }

            return new ItemTransformation(scale, scale, dX, dY);
    }

}
