package meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeterFragmentTest {

    @Test
    public void levelsMoveTheBarsAndAFullScalePeakLightsTheOverload() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        activity.setContentView(root, new FrameLayout.LayoutParams(400, 100));
        MeterFragment meter = new MeterFragment();
        activity.getSupportFragmentManager().beginTransaction().add(root.getId(), meter).commitNow();
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 100);

        // Mono: half scale (-6 dB) fills about nine tenths of the bar; the light stays off.
        meter.onLevels(1, new float[]{0.5f, 0f});
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, meter.monoContainer.getVisibility());
        meter.onLevels(1, new float[]{0.5f, 0f});
        int max = meter.monoBar.getMax();
        assertTrue(max > 0);
        assertEquals(0.9f, meter.monoBar.getProgress() / (float) max, 0.01f);
        assertFalse(meter.monoOverload.overloaded);
        meter.onLevels(1, new float[]{1.0f, 0f});
        assertTrue(meter.monoOverload.overloaded);

        // Stereo: each channel drives its own bar, and a negative first level silences both.
        meter.onLevels(2, new float[]{1.0f, 0.001f});
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, meter.stereoContainer.getVisibility());
        assertEquals(View.GONE, meter.monoContainer.getVisibility());
        meter.onLevels(2, new float[]{1.0f, 0.001f});
        assertTrue(meter.leftOverload.overloaded);
        assertFalse(meter.rightOverload.overloaded);
        assertTrue(meter.leftBar.getProgress() > meter.rightBar.getProgress());
        meter.onLevels(2, new float[]{-1f, 1.0f});
        assertFalse(meter.rightOverload.overloaded);
    }
}
