/*
 * A USB device whose gain reads and writes go to the wrapped device instead of the app-level gain
 * settings used by UsbAudioDevice. Channel scanning and all other behaviour are inherited.
 */
package app.motiv.callbacks;

import android.hardware.usb.UsbDevice;

import com.galrera.motiv.usbaudiolib.AudioDevice;

public class FixedGainUsbAudioDevice extends UsbAudioDevice {
    public FixedGainUsbAudioDevice(AudioDevice device, UsbDevice usb_device) {
        super(device, usb_device);
    }

    @Override
    public float getGain() {
        return this.delegate.getGain();
    }

    @Override
    public float getMaxGain() {
        return this.delegate.getMaxGain();
    }

    @Override
    public float getMinGain() {
        return this.delegate.getMinGain();
    }

    @Override
    public boolean setGain(float gain) {
        // The delegate's result is dropped, so the call always reports success.
        this.delegate.setGain(gain);
        return true;
    }
}
