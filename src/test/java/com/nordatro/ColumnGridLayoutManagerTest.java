/*
 * Checks that ColumnGridLayoutManager keeps its constructor minimum as span count until the
 * RecyclerView's first layout, then sets it once from the view's width, and recomputes from the
 * minimum when the view is attached again. Both tests run on a 1080x1920 dp mdpi configuration,
 * where a dp is one pixel.
 */
package com.nordatro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void spanCountFollowsTheViewWidthOnceAndOnlyAfterTheFirstLayout() {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layout);
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Before any layout pass the span count is still the minimum of 2 given to the
        // constructor.
        assertEquals(2, layout.getSpanCount());

        // Idling the main looper runs the pending layout, so the width is known: 1600 px gives 3
        // columns and 3200 px gives 6.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, view.getWidth());
        assertEquals(3, layout.getSpanCount());

        // The listener removed itself: a wider layout, which would give 6 columns, changes nothing.
        view.getLayoutParams().width = 3200;
        view.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3200, view.getWidth());
        assertEquals(3, layout.getSpanCount());

        // Attached again, it widens from the minimum of 2, not from 3: 6 columns for 3200 px.
        activity.setContentView(view, view.getLayoutParams());
        assertEquals(6, layout.getSpanCount());
    }

    @Test
    public void withoutARecyclerViewTheMinimumIsKept() {
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 4);
        // With no RecyclerView to measure, calculateSpanCount(4) returns its argument and the span
        // count stays 4.
        assertEquals(4, layout.calculateSpanCount(4));
        assertEquals(4, layout.getSpanCount());
    }
}
