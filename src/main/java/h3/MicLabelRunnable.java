/*
 * Sets the owner's mic name label: a USB audio device shows its product name, otherwise one of two
 * string resources is chosen by the headset monitor's builtInMicActive flag.
 */
package h3;

import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;
import com.galrera.motiv.usbaudiolib.AudioDevice;

import app.motiv.callbacks.AudioDeviceManager;

public class MicLabelRunnable implements Runnable {

    public final AdvancedSettingsFragment owner;

    public MicLabelRunnable(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        final AudioDevice device = AudioDeviceManager.INSTANCE.device;
        if (device != null && device.isUsb()) {

            String micName = device.getProductName();
            owner.setMicName(micName);
        } else {
            // Without resources no string can be looked up, so the label is left as it is.
            if (owner.resources == null)
                return;
            String micName;
            if (owner.headsetMonitor.builtInMicActive)
                micName = owner.resources.getString(R.string.txt_external_mic_label);
            else
                micName = owner.resources.getString(R.string.txt_builtin_mic_label);

            owner.setMicName(micName);
        }
    }
}
