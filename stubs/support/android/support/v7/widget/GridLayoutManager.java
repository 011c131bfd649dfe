// Stand-in for the Android support library's GridLayoutManager (not served by any registry
// reachable here): keeps the span count and asks its RecyclerView for a new layout when it changes.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // The real one rejects counts below 1.
        this.spanCount = spanCount;
        requestLayout();
    }

    public int getSpanCount() {
        return spanCount;
    }
}
