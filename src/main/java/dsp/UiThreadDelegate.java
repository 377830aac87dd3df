/*
 * Wraps a DspListener so every callback reaches it on the Activity's UI thread. Each method packs
 * its arguments into a Runnable and hands it to Activity.runOnUiThread. That call runs the
 * Runnable at once when already on the UI thread and otherwise posts it to that thread's queue. A
 * callback made from a background thread therefore returns before the wrapped listener has run.
 * equals and hashCode depend only on the wrapped listener, so two wrappers around the same
 * listener act as one in hash-based collections.
 */
package dsp;

import android.app.Activity;
import dsp.AppServices.AlcMode;
import dsp.AppServices.BoostLevel;
import dsp.AppServices.CompressorMode;
import dsp.AppServices.EqBandType;
import dsp.AppServices.EqMode;
import dsp.AppServices.HpfFrequency;
import dsp.AppServices.StereoMode;
import dsp.AppServices.StereoWidth;
import dsp.AppServices.Switch2;

public class UiThreadDelegate implements DspListener {
    /**
     * Supplies runOnUiThread; it is not part of equals or hashCode, so wrappers bound to different
     * activities but the same listener compare equal.
     */
    public final Activity activity;
    /**
     * Receives every forwarded callback; it must be non-null, because equals and hashCode call
     * methods on it.
     */
    public final DspListener delegate;

    /**
     * Neither argument is checked here: a null activity fails on the first callback, and a null
     * delegate fails in equals, in hashCode or inside the posted Runnable.
     */
    public UiThreadDelegate(Activity activity, DspListener delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public void onConnected() {
        // Runnables posted from one background thread run in the order they were posted, but a
        // call made on the UI thread runs immediately, ahead of any still in the queue.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onConnected();
            }
        });
    }

    @Override
    public void onDisconnected() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An exception thrown by the delegate surfaces on the UI thread inside run(), not
                // in the thread that called onDisconnected.
                delegate.onDisconnected();
            }
        });
    }

    @Override
    public void onDspBooted() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onDspBooted();
            }
        });
    }

    @Override
    public void onCompressorModeChanged(final CompressorMode value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onCompressorModeChanged(value);
            }
        });
    }

    @Override
    public void onSm7EqChanged(final EqMode value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onSm7EqChanged(value);
            }
        });
    }

    @Override
    public void onBoostLevelChanged(final BoostLevel value) {
        // Each call posts its own Runnable with no merging, so two quick changes reach the
        // delegate as two separate callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onBoostLevelChanged(value);
            }
        });
    }

    @Override
    public void onStereoModeChanged(final StereoMode value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onStereoModeChanged(value);
            }
        });
    }

    @Override
    public void onDimmingChanged(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onDimmingChanged(value);
            }
        });
    }

    @Override
    public void onHpfFrequencyChanged(final HpfFrequency value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onHpfFrequencyChanged(value);
            }
        });
    }

    @Override
    public void onDspVersionChanged(final String value) {
        // The String reference is captured as it is, so a null version is forwarded as null.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onDspVersionChanged(value);
            }
        });
    }

    @Override
    public void onFwVersionChanged(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onFwVersionChanged(value);
            }
        });
    }

    @Override
    public void onSerialNumberChanged(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onSerialNumberChanged(value);
            }
        });
    }

    @Override
    public void onPkgVersionChanged(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onPkgVersionChanged(value);
            }
        });
    }

    @Override
    public void onDspModeChanged(final int value) {
        // The int is captured by value; for example mode 3 is delivered as 3, whatever the caller
        // does before the Runnable runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onDspModeChanged(value);
            }
        });
    }

    @Override
    public void onMeteringChanged(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onMeteringChanged(value);
            }
        });
    }

    @Override
    public void onStereoWidthChanged(final StereoWidth value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onStereoWidthChanged(value);
            }
        });
    }

    @Override
    public void onLimiterChanged(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onLimiterChanged(value);
            }
        });
    }

    @Override
    public void onLockChanged(final Switch2 value) {
        // Switch2 values, including UNKNOWN, pass through unchanged; the wrapper never filters or
        // converts them.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onLockChanged(value);
            }
        });
    }

    @Override
    public void onBypassChanged(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onBypassChanged(value);
            }
        });
    }

    @Override
    public void onAlcModeChanged(final AlcMode value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onAlcModeChanged(value);
            }
        });
    }

    @Override
    public void onEqBandChanged(final int index, final EqBandType type) {
        // Index and type are captured together, so the delegate gets the pair from one call.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onEqBandChanged(index, type);
            }
        });
    }

    @Override
    public void onStereoSwapChanged(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onStereoSwapChanged(value);
            }
        });
    }

    @Override
    public void onDeesserChanged(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onDeesserChanged(value);
            }
        });
    }

    @Override
    public void onBassTamerChanged(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onBassTamerChanged(value);
            }
        });
    }

    @Override
    public void onSapSerialNumberChanged(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onSapSerialNumberChanged(value);
            }
        });
    }

    @Override
    public void onInterfaceIdChanged(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onInterfaceIdChanged(value);
            }
        });
    }

    @Override
    public void onGainChanged(final float value) {
        // The float is copied into the Runnable at call time, so rapid gain updates each reach the
        // delegate in turn with their own value.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onGainChanged(value);
            }
        });
    }

    @Override
    public void onVolumeChanged(final float value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onVolumeChanged(value);
            }
        });
    }

    @Override
    public void onCompressorEnabledChanged(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onCompressorEnabledChanged(value);
            }
        });
    }

    @Override
    public boolean equals(Object obj) {
        // True only for another UiThreadDelegate whose wrapped listener equals this one's; the
        // activity is ignored, and comparing with a bare listener gives false.
        return
                obj instanceof UiThreadDelegate
                        && delegate.equals(((UiThreadDelegate) obj).delegate);
    }

    @Override
    public int hashCode() {
        // Uses the wrapped listener's hash so it stays consistent with equals.
        return delegate.hashCode();
    }

    @Override
    public void onMonitorMixChanged(final int value) {
        // Declared after equals and hashCode but forwarded the same way as every other callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onMonitorMixChanged(value);
            }
        });
    }
}
