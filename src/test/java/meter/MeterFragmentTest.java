package meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.galrera.motiv.MotivShellTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import app.main.MainTabsFragment;
import app.recording.RecordingFragment;

/**
 * The record tab's meter, on the record screen, as the meter's frame loop feeds it levels.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterFragmentTest {
    private final MotivShellTest shell = new MotivShellTest();

    @After
    public void tearDown() {
        shell.tearDown();
    }

    /** One frame: the meter's level poll, the layout, then what was posted to run after it. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void levelsMoveTheBarsAndAFullScalePeakLightsTheOverload() throws Exception {
        // Frames wait for the clock, so the meter's frame loop only runs in frame().
        ShadowChoreographer.setPaused(true);
        shell.bindServices();
        MainTabsFragment tabs = shell.startFromSplash().recordFragment;
        tabs.selectTab(1);
        frame();
        RecordingFragment record = tabs.playbackFragment;
        MeterFragment meter = record.meterView;

        // Mono: half scale (-6 dB) fills about nine tenths of the bar; the light stays off.
        record.onLevels(1, new float[]{0.5f, 0f});
        frame();
        assertEquals(View.VISIBLE, meter.monoContainer.getVisibility());
        record.onLevels(1, new float[]{0.5f, 0f});
        int max = meter.monoBar.getMax();
        assertTrue(max > 0);
        assertEquals(0.9f, meter.monoBar.getProgress() / (float) max, 0.01f);
        assertFalse(meter.monoOverload.overloaded);
        record.onLevels(1, new float[]{1.0f, 0f});
        assertTrue(meter.monoOverload.overloaded);

        // Stereo: each channel drives its own bar, and a negative first level silences both.
        record.onLevels(2, new float[]{1.0f, 0.001f});
        assertEquals(View.VISIBLE, meter.stereoContainer.getVisibility());
        assertEquals(View.GONE, meter.monoContainer.getVisibility());
        // The frame's poll of the mono built-in device shows the mono bar again before the layout,
        // so the stereo bars are laid out here; after the frame they take those widths as max.
        View root = meter.rootView.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        frame();
        record.onLevels(2, new float[]{1.0f, 0.001f});
        assertTrue(meter.leftBar.getMax() > 0);
        assertTrue(meter.leftOverload.overloaded);
        assertFalse(meter.rightOverload.overloaded);
        assertTrue(meter.leftBar.getProgress() > meter.rightBar.getProgress());
        record.onLevels(2, new float[]{-1f, 1.0f});
        assertFalse(meter.rightOverload.overloaded);
    }
}
