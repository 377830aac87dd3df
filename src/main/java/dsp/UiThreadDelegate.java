package dsp;

import android.app.Activity;
import dsp.DspParams.AlcMode;
import dsp.DspParams.BoostLevel;
import dsp.DspParams.CompressorMode;
import dsp.DspParams.EqBandType;
import dsp.DspParams.EqMode;
import dsp.DspParams.HpfFrequency;
import dsp.DspParams.StereoMode;
import dsp.DspParams.StereoWidth;
import dsp.DspParams.Switch2;

/**
 * Wraps a DspListener so every callback runs on the activity's UI thread, and the delegate can
 * touch views whichever thread reports device events. Each method only forwards its arguments.
 * They are final so the Runnable can capture them.
 */
public class UiThreadDelegate implements DspListener {
    /**
     * The activity whose UI thread receives the callbacks; the wrapper keeps a reference to it for
     * as long as the wrapper lives.
     */
    public final Activity activity;
    /**
     * Receives every callback; through this wrapper its methods always run on the activity's UI
     * thread.
     */
    public final DspListener delegate;

    public UiThreadDelegate(Activity activity, DspListener delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public void onConnected() {
        // Called from a background thread, runOnUiThread posts the Runnable, so the delegate runs
        // after this method returns, and posts from one thread keep their order. Called on the UI
        // thread, it runs at once.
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
                delegate.onDisconnected();
            }
        });
    }

    @Override
    public void onBootComplete() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onBootComplete();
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
    public void onEqModeChanged(final EqMode value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onEqModeChanged(value);
            }
        });
    }

    @Override
    public void onBoostLevelChanged(final BoostLevel value) {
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
    public void onHpfEnabledChanged(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onHpfEnabledChanged(value);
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
    public void onDspVersionReceived(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onDspVersionReceived(value);
            }
        });
    }

    @Override
    public void onFwVersionReceived(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onFwVersionReceived(value);
            }
        });
    }

    @Override
    public void onSerialNumberReceived(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onSerialNumberReceived(value);
            }
        });
    }

    @Override
    public void onPkgVersionReceived(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onPkgVersionReceived(value);
            }
        });
    }

    @Override
    public void onDspModeSelected(final int value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onDspModeSelected(value);
            }
        });
    }

    @Override
    public void onStereoWidthEnabled(final Switch2 value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onStereoWidthEnabled(value);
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

    /**
     * Every report posts its own Runnable; none are merged or dropped, so frequent reports all
     * queue up on the UI thread.
     */
    @Override
    public void onMeteringReceived(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onMeteringReceived(value);
            }
        });
    }

    @Override
    public void onMessageReceived(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onMessageReceived(value);
            }
        });
    }

    /**
     * The float is captured when the call is made, so the delegate gets that value even if later
     * calls follow before it runs.
     */
    @Override
    public void onGainChanged(final float value) {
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

    /**
     * Equality looks only at the wrapped listener, not the activity, so a fresh wrapper around the
     * same listener equals an existing one. A null or any other type gives false.
     */
    @Override
    public boolean equals(Object obj) {
        return
                obj instanceof UiThreadDelegate
                        && delegate.equals(((UiThreadDelegate) obj).delegate);
    }

    @Override
    public void onInputSelected(final int value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.onInputSelected(value);
            }
        });
    }
}
