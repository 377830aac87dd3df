/*
 * Checks where the sliding panel layout places a two-part panel in its collapsed, expanded and
 * hidden states, and how much height the content view gets in each. The layout is 400 by 1000. The
 * panel's first child is 100 tall, and the test expects only that part to show when collapsed.
 * Each state change is followed by a fresh measure and layout, and positions are read from that
 * pass. It also checks that the transient dragging state is refused as a target.
 */
package com.galrera.motiv.playback.slidinguppanelview;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlidingUpPanelLayoutTest {

    /**
     * Both dimensions are exact, so every pass measures the layout at the same 400 by 1000 size.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 1000);
    }

    @Test
    public void panelShowsItsHeaderCollapsedCoversExpandedAndLeavesHidden() {
        Context context = RuntimeEnvironment.getApplication();
        SlidingUpPanelLayout layout = new SlidingUpPanelLayout(context);
        View content = new FrameLayout(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // A 100 px header and a 500 px body stacked vertically; the header height decides the
        // collapsed position.
        panel.addView(new View(context), new LinearLayout.LayoutParams(400, 100));
        panel.addView(new View(context), new LinearLayout.LayoutParams(400, 500));
        layout.addView(content, new SlidingUpPanelLayout.LayoutParams(400, 1000));
        layout.addView(panel, new SlidingUpPanelLayout.LayoutParams(400, 1000));

        layout(layout);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, layout.getPanelState());
        // Collapsed, the panel top is 1000 - 100 = 900, and the content is cut to the 900 px above
        // it.
        assertEquals(900, panel.getTop());
        assertEquals(900, content.getHeight());

        layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        layout(layout);
        // Expanded, the panel covers the whole layout from the top.
        assertEquals(0, panel.getTop());

        layout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        layout(layout);
        // Hidden, the panel sits entirely below the bottom edge and the content gets the full 1000
        // px again.
        assertEquals(1000, panel.getTop());
        assertEquals(1000, content.getHeight());

        try {
            // Dragging can only be reached by the panel moving, so asking for it directly must
            // throw IllegalArgumentException.
            layout.setPanelState(SlidingUpPanelLayout.PanelState.DRAGGING);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
