package com.norverex.cintakusatuaryasatria;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose column count is recomputed from the RecyclerView's width on tablets; elsewhere it
 * keeps the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    // the count asked for, kept as the minimum for every recomputation
    protected final int minimumColumnCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int minimumColumnCount) {
        super(context, minimumColumnCount);
        this.minimumColumnCount = minimumColumnCount;
    }

    /**
     * Returns minSpanCount when detached, before the width is known, or on non-tablets. On tablets
     * it tries minSpanCount to minSpanCount+8 and keeps the count whose cell width is nearest
     * screenWidth/minSpanCount; minSpanCount must be positive there. Example: screen 1200, min 2
     * gives a target of 600. With a width of 1800, 2 columns give 900 (delta 300), 3 give 600
     * (delta 0) and 4 give 450 (delta 150, rising), so the loop stops and 3 is returned.
     */
    protected final int computeSpanCount(final int minSpanCount) {
        final int computedSpanCount;
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            computedSpanCount = minSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // postpone computing span count until width of recycler is known, it will
            // adjust the number of columns accordingly
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalcListener(recyclerView));
            // return the minimum span count for now
            computedSpanCount = minSpanCount;
        } else {
            final Context context = recyclerView.getContext();
            if (DisplayUtils.isTablet(context)) {
                final int recyclerWidth = recyclerView.getWidth();
                int deltaMin = Integer.MAX_VALUE;
                // substitute the actual number of columns for the minimum span count
                // and return the value that matches the closest the average number of columns
                // for the current device's display characteristics
                int bestSpanCount = minSpanCount;
                int previousDelta = deltaMin;
                int targetCellWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;

                for (int offset = 0; offset < 9; offset++) {
                    int candidateSpanCount = minSpanCount + offset;
                    // calculates the average number of pixels of each cell in each row of the grid
                    final int cellWidth = recyclerWidth / candidateSpanCount;
                    // determine the delta between the ideal grid cell pixel count and
                    // the actual grid cell pixel count of the current grid
                    final int delta = Math.abs(cellWidth - targetCellWidth);
                    // Deltas shrink and then grow as columns are added, so the loop stops at the
                    // first rise past the previous delta.
                    if (delta < deltaMin) {
                        bestSpanCount = candidateSpanCount;
                        deltaMin = delta;
                    } else if (delta > previousDelta) {
                        // only the first encounter of the minimum delta is
                        // of interest to us
                        break;
                    }
                    previousDelta = delta;
                }
                computedSpanCount = bestSpanCount;
            } else {
                computedSpanCount = minSpanCount;
            }
        }
        return computedSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // keep only a weak reference to the attached RecyclerView
        recyclerRef = new WeakReference<>(recyclerView);
        // Recomputed on every attach from the requested minimum, so a reattach keeps the count.
        setSpanCount(computeSpanCount(minimumColumnCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so the detached view is not held and computeSpanCount falls back to the minimum.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A one-shot listener: it holds the RecyclerView strongly only until the first layout pass
     * reports a width.
     */
    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanRecalcListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(minimumColumnCount));
        }
    }
}
