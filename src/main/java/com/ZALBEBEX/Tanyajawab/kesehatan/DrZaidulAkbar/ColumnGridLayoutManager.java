/*
 * A GridLayoutManager that, when ThemeUtils enables auto columns, swaps the requested span count
 * for the one whose column width on the actual RecyclerView width comes closest to the column
 * width the request gives on a reference width. The requested count is kept in spanCount, and the
 * computed count goes straight to the superclass through applySpanCount, so it never overwrites
 * the request. The count is worked out when the manager is attached; if the view has no width yet,
 * a one-shot global layout listener works it out again after layout.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Removes itself before recalculating, so it runs once per layout that it waits for.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            View view = recyclerView;
            // Below API 16, only the deprecated removal method exists.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            applySpanCount(calculateSpanCount(spanCount));
        }
    }
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: reference width 1080 and requested 2 give desired 540; on width 1600, candidate 2
     * gives 800 (delta 260), 3 gives 533 (delta 7), 4 gives 400 (delta 140 > 7), so it returns 3.
     */
    protected final int calculateSpanCount(int requested) {
        RecyclerView r = recyclerRef.get();
        if (r == null) {
            return requested;
        }
        if (r.getWidth() == 0) {
            // measure again once the view has been laid out
            r.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(r));
            return requested;
        }
        Context c = r.getContext();
        if (ThemeUtils.isAutoColumnsEnabled(c)) {
            int w = r.getWidth();
            int GRID_COLUMN_SPAN_COUNT_MAXIMUM = 9;
            // column width the requested span count gives on the reference width
            int desired = ThemeUtils.getReferenceGridWidth(c) / requested;
            int target = requested;
            int bestDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            int i = 0;
            // pick the span count whose column width comes closest to the desired one
            while (i < GRID_COLUMN_SPAN_COUNT_MAXIMUM) {
                int candidate = requested + i;
                int actualSize = w / candidate;
                int delta = Math.abs(actualSize - desired);
                if (delta < bestDelta) {
                    target = candidate;
                    bestDelta = delta;
                } else if (delta > previousDelta) {
                    return target;
                }
                i++;
                previousDelta = delta;
            }
            return target;
        }
        r.getWidth();
        return requested;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        applySpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        this.spanCount = count;
    }

    private void applySpanCount(int count) {
        super.setSpanCount(count);
    }
}
