package com.veldarex.lastgrab.customControls;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A carousel: items of the same size side by side along the orientation, the item at the scroll
 * position in the middle of the RecyclerView. After each layout the PostLayoutListener transforms
 * every child by its distance to the centre.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    /**
     * Gives the transformation of a child whose position is itemPositionToCenterDiff items away
     * from the centre (negative before it, positive after it).
     */
    public interface PostLayoutListener {
        ItemTransformation transformChild(@NonNull View child, float itemPositionToCenterDiff, int orientation);
    }

    private final int mOrientation;
    private PostLayoutListener mPostLayoutListener;

    /** Scroll position in pixels: item i is centred when it is i * mItemSize. */
    private int mScrollOffset;
    private int mItemSize;
    private int mPendingPosition = RecyclerView.NO_POSITION;

    /**
     * @param orientation : OrientationHelper.HORIZONTAL or VERTICAL
     */
    public CarouselLayoutManager(int orientation) {
        mOrientation = orientation;
        setAutoMeasureEnabled(true);
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        mPostLayoutListener = postLayoutListener;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == OrientationHelper.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == OrientationHelper.VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            mScrollOffset = 0;
            return;
        }
        // The first item gives the size of every item.
        detachAndScrapAttachedViews(recycler);
        View probe = recycler.getViewForPosition(0);
        addView(probe);
        measureChildWithMargins(probe, 0, 0);
        mItemSize = mOrientation == OrientationHelper.HORIZONTAL ? getDecoratedMeasuredWidth(probe)
                : getDecoratedMeasuredHeight(probe);
        detachAndScrapView(probe, recycler);

        if (mPendingPosition != RecyclerView.NO_POSITION) {
            mScrollOffset = mPendingPosition * mItemSize;
            mPendingPosition = RecyclerView.NO_POSITION;
        }
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, getMaxScrollOffset(state.getItemCount())));
        fill(recycler, state.getItemCount());
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        CarouselSmoothScroller scroller = new CarouselSmoothScroller(recyclerView.getContext()) {
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0 || mItemSize == 0) {
            return null;
        }
        float direction = Math.signum(targetPosition * mItemSize - mScrollOffset);
        return mOrientation == OrientationHelper.HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    /**
     * @return the adapter position of the item nearest to the centre
     */
    public int getCenterItemPosition() {
        if (mItemSize == 0 || getItemCount() == 0) {
            return 0;
        }
        return Math.min(Math.round((float) mScrollOffset / mItemSize), getItemCount() - 1);
    }

    /**
     * @return the scroll (dx or dy) that brings the item nearest to the centre exactly there
     */
    public int getOffsetCenterView() {
        return getCenterItemPosition() * mItemSize - mScrollOffset;
    }

    /**
     * @param view : a child of the carousel
     * @return how far the view must move to be centred (the opposite of the scroll needed)
     */
    public int getOffsetForCurrentView(@NonNull View view) {
        return mScrollOffset - getPosition(view) * mItemSize;
    }

    private int getMaxScrollOffset(int itemCount) {
        return Math.max(0, (itemCount - 1) * mItemSize);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || mItemSize == 0 || delta == 0) {
            return 0;
        }
        int newOffset = Math.max(0, Math.min(mScrollOffset + delta, getMaxScrollOffset(state.getItemCount())));
        int consumed = newOffset - mScrollOffset;
        mScrollOffset = newOffset;
        fill(recycler, state.getItemCount());
        return consumed;
    }

    /**
     * Lays out the items that can be seen around the centre and recycles the others.
     */
    private void fill(RecyclerView.Recycler recycler, int itemCount) {
        detachAndScrapAttachedViews(recycler);
        if (mItemSize == 0) {
            return;
        }
        boolean horizontal = mOrientation == OrientationHelper.HORIZONTAL;
        int center = horizontal ? (getPaddingLeft() + getWidth() - getPaddingRight()) / 2
                : (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
        int halfCount = center / mItemSize + 1;
        int centerPosition = mScrollOffset / mItemSize;
        int first = Math.max(0, centerPosition - halfCount);
        int last = Math.min(itemCount - 1, centerPosition + halfCount + 1);

        for (int position = first; position <= last; position++) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            int itemCenter = center + position * mItemSize - mScrollOffset;
            if (horizontal) {
                int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
                layoutDecorated(child, itemCenter - width / 2, top, itemCenter - width / 2 + width, top + height);
            } else {
                int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
                layoutDecorated(child, left, itemCenter - height / 2, left + width, itemCenter - height / 2 + height);
            }
            transformChild(child, (float) (position * mItemSize - mScrollOffset) / mItemSize);
        }

        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    private void transformChild(View child, float itemPositionToCenterDiff) {
        if (mPostLayoutListener == null) {
            return;
        }
        ItemTransformation transformation = mPostLayoutListener.transformChild(child, itemPositionToCenterDiff,
                mOrientation);
        child.setScaleX(transformation.mScaleX);
        child.setScaleY(transformation.mScaleY);
        child.setTranslationX(transformation.mTranslationX);
        child.setTranslationY(transformation.mTranslationY);
    }
}
