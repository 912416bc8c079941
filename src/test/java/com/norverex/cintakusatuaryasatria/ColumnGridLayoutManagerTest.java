/*
 * Checks under Robolectric how ColumnGridLayoutManager sets its span count from the screen
 * configuration. Each test puts an 1800 px grid that asks for 2 columns inside a real activity,
 * then reads the resulting count. On an xlarge 1200 dp screen the count becomes 3, and it stays 3
 * after the grid is detached and attached again. On a normal-size screen the requested 2 is kept.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    // a RecyclerView 1800 px wide, given the manager before it is attached and has a width
    private static RecyclerView layOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1800, 600));
        activity.setContentView(frame);
        // Runs the queued main-thread work so that measure and layout take place; the width check
        // below confirms that layout has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, recyclerView.getWidth());
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    /**
     * At mdpi one dp is one px, so the 1800 px grid covers 1.5 widths of the 1200 dp screen, and 3
     * columns are expected where 2 were requested.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void tabletTakesTheColumnCountNearestItsScreenShare() {
        RecyclerView recyclerView = layOut();
        assertEquals(3, spanCount(recyclerView));
        // a tab or fragment switch detaches the grid and attaches it again
        FrameLayout frame = (FrameLayout) recyclerView.getParent();
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1800, 600));
        // Lets the re-attached grid lay out again, and the count read afterwards must be
        // unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spanCount(recyclerView));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void phoneKeepsTheRequestedCount() {
        assertEquals(2, spanCount(layOut()));
    }
}
