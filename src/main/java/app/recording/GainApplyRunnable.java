/*
 * Deferred task that sets the shared audio device's gain to the captured value, then redraws the
 * fragment's slider and labels from that same value.
 */
package app.recording;

import app.motiv.callbacks.AudioDeviceManager;

public class GainApplyRunnable implements Runnable {
    public final MicGainFragment fragment;
    public final float gain;

    public GainApplyRunnable(MicGainFragment micGainFragment, float f) {
        this.fragment = micGainFragment;
        this.gain = f;
    }

    @Override // java.lang.Runnable
    public void run() {
        AudioDeviceManager.INSTANCE.device.setGain(this.gain);
        this.fragment.updateGainDisplay(this.gain);
    }
}
