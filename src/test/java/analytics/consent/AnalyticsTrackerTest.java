/*
 * Checks two behaviours of the analytics layer under Robolectric. Logging an event trims the
 * caller's parameter map in place to its first ten keys in sorted order. Initializing the manager
 * with consent given puts the shared real tracker back after a no-op one was swapped in.
 */
package analytics.consent;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsTrackerTest {

    @Test
    public void anEventKeepsItsFirstTenParametersInKeyOrder() {
        TreeMap<String, String> params = new TreeMap<>();
        // Keys go in from p11 down to p00, and the TreeMap sorts them, so twelve entries exist
        // before the call and the two that must go are p10 and p11.
        for (int i = 11; i >= 0; i--) {
            params.put(String.format("p%02d", i), "v");
        }
        new AnalyticsTracker().logEventWithParams("Recording Options", params);
        assertEquals(10, params.size());
        assertEquals("p00", params.firstKey());
        assertEquals("p09", params.lastKey());
    }

    @Test
    public void optingInAgainPutsTheRealTrackerBack() {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsManager.initialize(context, false);
        // Opting out swaps in the no-op tracker; the next initialize undoes it.
        AnalyticsManager.tracker = new NoOpAnalyticsTracker();
        AnalyticsManager.initialize(context, true);
        assertSame(AnalyticsTracker.instance, AnalyticsManager.tracker);
        assertTrue(AnalyticsManager.initialized);
    }
}
