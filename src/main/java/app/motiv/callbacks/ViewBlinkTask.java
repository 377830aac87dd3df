/*
 * Toggles a DeviceFragment's recording progress icon between visible and invisible on each run, so
 * repeated runs make it blink.
 */
package app.motiv.callbacks;

import android.view.View;

import com.galrera.motiv.DeviceFragment;

public class ViewBlinkTask implements Runnable {
    public final DeviceFragment fragment;

    public ViewBlinkTask(DeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Each run flips the icon while keeping its layout space.
        if (this.fragment.recordingProgressIcon.getVisibility() == View.VISIBLE) {
            this.fragment.recordingProgressIcon.setVisibility(View.INVISIBLE);
        } else {
            this.fragment.recordingProgressIcon.setVisibility(View.VISIBLE);
        }
    }
}
