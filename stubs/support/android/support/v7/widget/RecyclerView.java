// Stand-in for the Android support library's RecyclerView (not served by any registry reachable
// here): a ViewGroup that holds a layout manager and tells it when the view is attached to and
// detached from a window. It has no adapter and lays out no children.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    private LayoutManager layoutManager;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        // Unlike the real one, the old manager is not detached, and a manager already set on
        // another view is not rejected.
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
            if (isAttachedToWindow()) {
                layout.onAttachedToWindow(this);
            }
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public static abstract class LayoutManager {

        RecyclerView recyclerView;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        public void requestLayout() {
            if (recyclerView != null) {
                recyclerView.requestLayout();
            }
        }
    }

    public final class Recycler {
    }
}
