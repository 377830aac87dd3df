/*
 * Checks that a row swiped left by less than half its delete area springs back, while a longer
 * swipe opens it by exactly the reveal width. It then checks that a tap on an open row only closes
 * it and a tap on a closed row reaches the click listener. The row is inflated from the real
 * list-row layout and laid out by hand at 1000 px wide. The helpers feed it single-finger events
 * along a fixed y.
 */
package com.galrera.motiv.edit.view.swipereveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.galrera.motiv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeRevealLayoutTest {

    /**
     * Every event uses y = 10 and the same down and event time, so only the x position changes
     * between the events of a gesture.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs the main looper 300 ms ahead after each event, so that work the layout posts there
        // is done before the next event or assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * A drag is down, a move to the midpoint, a move to the target and an up at the target, so the
     * layout sees an intermediate move before the release.
     */
    private static void swipe(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, (from + to) / 2);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void swipePastHalfTheDeleteAreaOpensTheRowAndATapClosesIt() {
        // Inflated without a parent, so nothing measures it; the test measures and lays it out
        // itself below.
        SwipeRevealLayout row = (SwipeRevealLayout) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.marker_list_row, null);
        final List<View> clicks = new ArrayList<>();
        row.setClickListener(new SwipeRevealLayout.ClickListener() {
            @Override
            public void onClick(View view) {
                clicks.add(view);
            }
        });
        // The width is fixed at 1000 and the height is left unspecified, so the row takes the
        // height its content asks for.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 1000, row.getMeasuredHeight());
        float reveal = row.getRevealWidth();
        assertTrue(reveal > 0);
        // The delete area sits at the end, under the row.
        assertEquals(1000, row.secondaryView.getRight());

        // For example, with a reveal width of 300, the first drag goes from 900 to 800 and leaves
        // the row at 0. The second goes to 700 and opens it to -300.
        swipe(row, 900, 900 - reveal / 3);
        assertEquals(0, row.mainView.getTranslationX(), 0.5f);
        swipe(row, 900, 900 - reveal * 2 / 3);
        assertEquals(-reveal, row.mainView.getTranslationX(), 0.5f);

        // A tap on an open row closes it; on a closed row it goes to the listener.
        touch(row, MotionEvent.ACTION_DOWN, 100);
        touch(row, MotionEvent.ACTION_UP, 100);
        assertEquals(0, row.mainView.getTranslationX(), 0.5f);
        assertTrue(clicks.isEmpty());
        // The row is closed again, so this tap is passed on and recorded once.
        touch(row, MotionEvent.ACTION_DOWN, 100);
        touch(row, MotionEvent.ACTION_UP, 100);
        assertEquals(1, clicks.size());
    }
}
