package com.nordatro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that widens its span count to the RecyclerView width, using the given span
 * count as the minimum.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * No initializer, so the value stored when the super constructor calls the overridden
     * setSpanCount is kept.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context,
                                   int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        // Keep a weak reference to this RecyclerView.
        this.recyclerViewRef = new WeakReference<>(view);

        // The span count given to setSpanCount serves as the minimum, so the result is never below
        // it; the widened count is not stored as a new minimum.
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Release the weak reference to this RecyclerView.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int minSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }

        // Width 0 means the view has not been laid out yet. A listener recomputes the count after
        // the first layout, and until then the minimum is used.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return minSpanCount;
        }

        // The column width is derived from the screen width ({@link DisplayUtils#getScreenWidth(Context)})
        // divided by minSpanCount. The span count is then chosen so that the columns of the
        // RecyclerView come closest to that width.
        // The screen width may be different from the RecyclerView width as the screen may
        // contain a navigation menu.

        Context context = recyclerView.getContext();
        if (DisplayUtils.hasDisplayMetrics(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            // Target column width. For a 1080 px screen and a minimum of 2, the target is 540 px.
            final int spanCountWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;

            int spanCountColumns;
            int deltaColumns;
            int bestSpanCount = minSpanCount;
            int bestDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;

            // Try up to nine span counts starting at minSpanCount, stopping once the difference grows:
            for (int dSpanCount = 0; dSpanCount < 9; dSpanCount++) {
                spanCountColumns = minSpanCount + dSpanCount;
                // Example with a 1600 px RecyclerView and a 540 px target: 2 columns give a delta
                // of 260, 3 give 7, and 4 give 140. The loop stops at 4 because the delta grew,
                // and 3 is returned.
                deltaColumns = Math.abs(recyclerViewWidth / spanCountColumns - spanCountWidth);
                if (deltaColumns < bestDelta) {
                    bestDelta = deltaColumns;
                    bestSpanCount = spanCountColumns;
                } else if (deltaColumns > lastDelta) {
                    break;
                }
                lastDelta = deltaColumns;
            }

            return bestSpanCount;
        } else {
            return minSpanCount;
        }
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove this listener once the first layout has happened:
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // This forces the RecyclerView to get a layout, again:
            ColumnGridLayoutManager.super.setSpanCount(
                    ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
