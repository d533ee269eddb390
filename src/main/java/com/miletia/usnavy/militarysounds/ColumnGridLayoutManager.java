/*
 * Grid layout manager that adapts its column count to the RecyclerView's measured width.
 * setSpanCount records the caller's base count. When the manager is attached to a window, or once
 * a pending layout pass reports a nonzero width, computeSpanCount derives the real count from that
 * width and from DisplayUtils. That count is applied through the superclass setter, so the
 * recorded base stays unchanged. The view is held weakly and cleared on detach, so while detached
 * the computation falls back to the base count.
 */
package com.miletia.usnavy.militarysounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Null until attached, and reset to null on detach. computeSpanCount returns the base count
     * whenever this is empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Base count as last passed to setSpanCount, used as the starting point of every
     * recomputation.
     */
    protected int spanCount;

    /**
     * One-shot layout listener that retries the computation once the view has been measured.
     */
    protected final class WidthReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public WidthReadyListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener is removed before recomputing, so it fires once. If the width is still
            // zero, computeSpanCount registers a fresh listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The computed count is set past the override, so spanCount stays the asked base.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The result is never below spanCount and at most spanCount + 8. A zero width defers the work
     * to a WidthReadyListener and returns the base for now.
     */
    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return result;
        }
        int recyclerViewWidth = recyclerView.getWidth();
        if (recyclerViewWidth == 0) {
            // Width not known yet; recompute once the view has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new WidthReadyListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        boolean multiColumns = DisplayUtils.usesMultipleColumns(context);
        if (multiColumns) {
            // Example: base 2 and grid width 600 give itemWidth 300. For a view 1000 wide, 2
            // columns give 500 (diff 200), 3 give 333 (diff 33), 4 give 250 (diff 50 > 33, stop),
            // so the result is 3.
            int itemWidth = DisplayUtils.getGridWidth(context) / spanCount;
            int columnCount = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // Pick the column count whose column width is closest to the item width.
            for (int i = 0; i < 9; i++, columnCount++) {
                int columnWidth = recyclerViewWidth / columnCount;
                int diff = Math.abs(columnWidth - itemWidth);
                // Ties keep the smaller count. The loop stops as soon as the difference grows,
                // because widths only shrink as columns are added.
                if (diff < minDiff) {
                    minDiff = diff;
                    result = columnCount;
                }
                else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
        }
        else {
            result = spanCount;
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference must be stored before computing, or computeSpanCount would see no view and
        // return the base.
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Only external calls pass through here. Computed counts bypass this override, so the base
        // is never overwritten by them.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
