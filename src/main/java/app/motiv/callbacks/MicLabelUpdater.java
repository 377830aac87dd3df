/*
 * Computes the microphone label for a DeviceFragment from the current AudioDeviceManager device
 * and sets it when run.
 */
package app.motiv.callbacks;

import android.content.Context;

import app.core.MediaStoreUtils;
import com.galrera.motiv.DeviceFragment;
import com.galrera.motiv.R;
import com.galrera.motiv.usbaudiolib.AudioDevice;

public class MicLabelUpdater implements Runnable {
    public final DeviceFragment activity;

    public MicLabelUpdater(DeviceFragment activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String mic_name;
        AudioDevice audio_device = AudioDeviceManager.INSTANCE.device;
        // A missing or non-USB device gets a string resource chosen by
        // headsetMonitor.builtInMicActive; true selects the external-mic label.
        if (audio_device == null || !audio_device.isUsb()) {
            if (this.activity.headsetMonitor.builtInMicActive) {
                mic_name = this.activity.app.getResources().getString(R.string.txt_external_mic_label);
            } else {
                mic_name = this.activity.app.getResources().getString(R.string.txt_builtin_mic_label);
            }
        } else {
            mic_name = audio_device.getProductName();
        }
        // getContext returns null once the fragment is detached, which skips the formatting below.
        // Formatting also needs a device and the hidden flag to be set.
        Context show_content_dir = this.activity.getContext();
        if (this.activity.hidden && audio_device != null && show_content_dir != null) {
            mic_name = MediaStoreUtils.formatDeviceName(show_content_dir, mic_name, audio_device.getProductName());
        }
        this.activity.setMicName(mic_name);
    }
}
