package com.veldarex.lastgrab.customControls;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {
    public interface CenteredListener {
        void itemWasCentered();
    }

    private boolean mAutoSet = true;

    private CenteredListener mCentered;

    /**
     * @param recyclerView : the recycler view
     * @param newState : is scrolling the recycler view in tape
     * serach the item that saw the center result and handle the action after that
     */
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof CarouselLayoutManager) {
            final CarouselLayoutManager lm = (CarouselLayoutManager) layoutManager;
            // The flag is false only after a drag or fling has been seen. The first IDLE after
            // that scrolls the nearest item to the centre once, then sets the flag back.
            if (!mAutoSet && newState == RecyclerView.SCROLL_STATE_IDLE) {
                final int scrollNeeded = lm.getOffsetCenterView();
                if (lm.getOrientation() == OrientationHelper.HORIZONTAL) {
                    recyclerView.smoothScrollBy(scrollNeeded, 0);
                    // mCentered must be set before the user scrolls, or this throws
                    // NullPointerException. It is called as the snap starts, not when it ends.
                    mCentered.itemWasCentered();
                } else {
                    recyclerView.smoothScrollBy(0, scrollNeeded);
                    mCentered.itemWasCentered();
                }

                mAutoSet = true;
            }
            // This runs after the IDLE check, so a drag or settle always re-arms the snap for the
            // next IDLE.
            if (RecyclerView.SCROLL_STATE_DRAGGING == newState ||
                RecyclerView.SCROLL_STATE_SETTLING == newState) {
                mAutoSet = false;
            }
        } else {
            // Under any other layout manager the flag stays true and no snapping happens.
            mAutoSet = true;
        }


    }

    /**
     * @param centered : listener notified when an item has been centered
     * assign the listener called after the list centers an item
     */
    public void setCenteredListener (CenteredListener centered) {
        mCentered = centered;
    }

}
