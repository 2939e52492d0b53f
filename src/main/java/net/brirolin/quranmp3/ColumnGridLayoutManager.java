package net.brirolin.quranmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Grid layout manager that adapts its span count to the RecyclerView width on tablets.
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /** The count given to the constructor; every recompute starts from it, not from its last result. */
    protected final int defaultSpanCount;
    /**
     * A weak reference keeps the layout manager from holding a detached RecyclerView in memory.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    /**
     * Example on a tablet: screen 1200 px and default 3 give a target of 400 px. For a 2000 px
     * view, 3 columns give a delta of 266, 4 give 100, 5 give 0, and 6 give 67. The delta has
     * risen, so the loop stops and returns 5.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        // Pick the column count whose width is closest to the screen width divided by defaultSpanCount.

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // Not laid out yet: recompute once the layout is done.
        if (recyclerView.getWidth() == 0) {
            // The listener removes itself on its first callback, so it recomputes only once.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (ThemeUtils.isTablet(context)) {

            int bestSpanCount = defaultSpanCount;
            // Starting at MAX_VALUE makes the first candidate always win.
            int prev_deltaWidth = Integer.MAX_VALUE;
            int min_deltaWidth = prev_deltaWidth;

            // Try up to nine column counts, starting at defaultSpanCount.
            int minCols = defaultSpanCount;
            // The search starts at the given count, so the result is never below it.
            int maxColsPlus1 = minCols + 9;

            int recyclerViewWidth = recyclerView.getWidth();
            int columnWidthPixels = ThemeUtils.getScreenWidth(context) / defaultSpanCount;
            for (int i = minCols; i < maxColsPlus1; i ++) {
                int deltaWidth = Math.abs(recyclerViewWidth / i - columnWidthPixels);
                if (deltaWidth < min_deltaWidth) {
                    min_deltaWidth = deltaWidth;
                    bestSpanCount = i;
                } else {
                    // The difference is growing again, so the best count has been passed.
                    if (deltaWidth > prev_deltaWidth) {
                        break;
                    }
                }

                prev_deltaWidth = deltaWidth;
            }

            return bestSpanCount;
        }

        recyclerView.getWidth();

        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered here as the current count.
        this.spanCount = spanCount;
    }

    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public RecyclerLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // Before API 16 only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
        }

    }
}
