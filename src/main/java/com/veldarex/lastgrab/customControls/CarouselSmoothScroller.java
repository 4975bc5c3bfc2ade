package com.veldarex.lastgrab.customControls;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.view.View;

public abstract class CarouselSmoothScroller extends LinearSmoothScroller {

    /**
     * Constructor
     * @param context: how an activity uses the aspects of the app, like creating views
     */
    protected CarouselSmoothScroller(Context context) {
        super(context);
    }

    /**
     * @param view : for each current view
     * @param snapPreference
     *@return the offset for current view
     */
    @Override
    public int calculateDyToMakeVisible(View view, int snapPreference) {
        // The cast assumes the attached layout manager is a CarouselLayoutManager; any other type
        // throws ClassCastException, and a detached scroller gets null and returns 0.
        final CarouselLayoutManager layoutManager = (CarouselLayoutManager) getLayoutManager();
        // Movement is only asked for along the axis the carousel scrolls. The amount comes from
        // the carousel's own offset, so snapPreference has no effect.
        return layoutManager == null || !layoutManager.canScrollVertically() ? 0 : layoutManager
            .getOffsetForCurrentView(view);
    }

    /**
     * @param view : for each current view
     * @param snapPreference
     *@return the offset for current view
     */
    @Override
    public int calculateDxToMakeVisible(View view, int snapPreference) {
        final CarouselLayoutManager layoutManager = (CarouselLayoutManager) getLayoutManager();
        return layoutManager == null || !layoutManager.canScrollHorizontally() ? 0
            : layoutManager.getOffsetForCurrentView(view);
    }

}
