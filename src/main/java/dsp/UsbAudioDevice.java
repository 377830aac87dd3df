/*
 * Device that reports a fixed DSP version, derives its firmware version from the first USB
 * configuration's max power, and names inputs 2 and 3 itself.
 */
package dsp;

import android.hardware.usb.UsbDevice;
import dsp.AdvancedParamsBase.Command;

public class UsbAudioDevice extends BaseDevice {
    @Override
    public Command buildDspVersionQuery() {
        dspVersion = "1.0.0.1";
        notifyDspVersion();
        return null;
    }

    @Override
    public Command buildFwVersionQuery() {
        UsbDevice device = usbDevice;
        if (device.getConfigurationCount() > 0) {
            fwVersion =
                    device.getConfiguration(0).getMaxPower() / 100 == 1
                            ? "1.0.5.0"
                            : "1.0.3.0";

            notifyFwVersion();
        }
        return null;
    }

    @Override
    public String getInputName(int inputId) {
        if (inputId == 3) {
            return "Flat";
        } else if (inputId == 2) {
            return "Acoustic";
        } else {
            return super.getInputName(inputId);
        }
    }
}
